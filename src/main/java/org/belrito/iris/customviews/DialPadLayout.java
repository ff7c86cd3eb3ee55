/*
 * A LinearLayout holding a dial pad that recolours all text under it when told it is the in-call
 * pad. For every other type it leaves the colours from the layout untouched.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bt.btcloudvoice.R;

import org.belrito.iris.util.BrandingHelper;

/**
 * The frame around a dial pad, its digits field and its controls. Its type says where the pad is
 * shown: type 2 is the in-call pad, whose text takes the call screen's colour.
 */
public class DialPadLayout extends LinearLayout {

    private static final int TYPE_IN_CALL = 2;

    public DialPadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialPadType(int dialPadType) {
        if (dialPadType == TYPE_IN_CALL) {
            // The colour is applied once to the views present now; views added later keep their
            // own colour.
            setTextColor(this, BrandingHelper.resolveColor(getContext(), R.color.CallPrimaryText));
        }
    }

    /**
     * Walks the tree depth first. TextView is tested before ViewGroup, so buttons and other
     * TextView subclasses are recoloured too.
     */
    private static void setTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColor(group.getChildAt(i), color);
            }
        }
    }
}
