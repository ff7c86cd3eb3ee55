/*
 * Inflates the twelve keys into itself and listens for clicks on each. A click is mapped back to
 * its key value by its position in KEY_IDS and passed to the one registered listener.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bt.btcloudvoice.R;

/**
 * The twelve keys of a phone keypad. A tap on a key reports its DTMF value: 0 to 9 for the
 * digits, 10 for '*' and 11 for '#'.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

    /**
     * The trigger reported for a tap on a key.
     */
    public static final int TRIGGER_TAP = 0;

    /**
     * The index of an id is the value reported, so keyStar must stay at index 10 and keyPound at
     * 11.
     */
    private static final int[] KEY_IDS = {
            R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5,
            R.id.key6, R.id.key7, R.id.key8, R.id.key9, R.id.keyStar, R.id.keyPound
    };

    private OnDialKeyListener listener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The dialpad_keys layout must contain all twelve ids, since findViewById below is used
        // without a null check.
        LayoutInflater.from(context).inflate(R.layout.dialpad_keys, this, true);
        for (int id : KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A linear search over the twelve ids; a view not in the list is ignored.
        for (int key = 0; key < KEY_IDS.length; key++) {
            if (KEY_IDS[key] == view.getId()) {
                // With no listener the tap is still consumed and nothing is reported.
                if (listener != null) {
                    listener.onDialKey(TRIGGER_TAP, key);
                }
                return;
            }
        }
    }

    /**
     * Told each key that is pressed.
     */
    public interface OnDialKeyListener {
        void onDialKey(int trigger, int dtmfKey);
    }
}
