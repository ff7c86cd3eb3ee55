/*
 * Edits a number in a text field using on-screen keys and calls it, either as a new call or, for a
 * call in progress, as a transfer or an added call. Keys from the Dialpad view arrive in
 * onDialKey, which replaces the current selection with the key's character. The delete button
 * removes a selection or the character before the cursor, and a long press clears the field. dial
 * reads the arguments again at tap time and hands the choice to placeCall, which is static and
 * package-visible, so it needs only an activity.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.customviews.Dialpad;

/**
 * The dial pad. "NUMBER_TO_DIAL" fills it in, and "AUTO_DIAL" then dials it at once. Opened for
 * a call in progress, "sip_type" says what the number is for (1 a new call, 2 a transfer, 3 a
 * call to add to the conference); "type" is the kind of call (1 voice, 2 video).
 */
public class DialPadFragment extends BaseFragment implements Dialpad.OnDialKeyListener {

    public static final String TAG = "DialPadFragment";

    /**
     * dtmfKey indexes this string, so it must be 0 to 11: 0 to 9 give the digits, 10 gives '*' and
     * 11 gives '#'.
     */
    private static final String KEYS = "0123456789*#";

    private EditText digitsText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dial_pad, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle toolbarArgs = new Bundle();
        toolbarArgs.putSerializable("target", DeploymentModel.TargetType.DIAL_PAD);
        // getId is the container the fragment was placed in, so "leftMenu" is true only when the
        // dial pad sits in the menu frame.
        toolbarArgs.putBoolean("leftMenu", getId() == R.id.menu_frame);
        setupToolbar(toolbarArgs);
        setToolbarTitle(getString(R.string.dial_pad), null, null, null, null);
        digitsText = view.findViewById(R.id.dialPadDigits);
        // The keys below type the number, so the soft keyboard stays away.
        digitsText.setShowSoftInputOnFocus(false);
        ((Dialpad) view.findViewById(R.id.dialPadKeys)).setOnDialKeyListener(this);
        view.findViewById(R.id.dialPadCall).setOnClickListener(v -> dial());
        View deleteButton = view.findViewById(R.id.dialPadDelete);
        deleteButton.setOnClickListener(v -> deleteDigit());
        deleteButton.setOnLongClickListener(v -> {
            clearInput();
            return true;
        });
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Only on first creation. After a restore, the field keeps its saved text and the
        // arguments are not applied again.
        if (savedInstanceState == null && !TextUtils.isEmpty(args.getString("NUMBER_TO_DIAL"))) {
            digitsText.setText(args.getString("NUMBER_TO_DIAL"));
            // Puts the cursor at the end, so the next keys append to the filled-in number.
            digitsText.setSelection(digitsText.length());
            boolean autoDial = args.getBoolean("AUTO_DIAL", false);
            // The number is filled in and dialled only once, not again when the view returns.
            args.remove("NUMBER_TO_DIAL");
            args.remove("AUTO_DIAL");
            if (autoDial) {
                dial();
            }
        }
    }

    @Override
    public void onDialKey(int trigger, int dtmfKey) {
        // With no selection the offsets are -1, and the max clamps them to 0. min and max also
        // handle a selection dragged backwards. For example, with "12345" and 2 to 5 selected, key
        // 9 gives "129".
        int start = Math.max(digitsText.getSelectionStart(), 0);
        int end = Math.max(digitsText.getSelectionEnd(), 0);
        digitsText.getText().replace(Math.min(start, end), Math.max(start, end), String.valueOf(KEYS.charAt(dtmfKey)));
    }

    private void deleteDigit() {
        // For example, with the cursor at 3 in "1234", the '3' is deleted, leaving "124". With the
        // cursor at 0, nothing changes.
        int start = digitsText.getSelectionStart();
        int end = digitsText.getSelectionEnd();
        if (start != end) {
            digitsText.getText().delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            digitsText.getText().delete(start - 1, start);
        }
    }

    public void clearInput() {
        // Null until the view exists, so a call before that does nothing.
        if (digitsText != null) {
            digitsText.setText("");
        }
    }

    /**
     * The number of characters typed so far.
     */
    public int getEnteredLength() {
        // Returns 0 before the view exists.
        return digitsText != null ? digitsText.length() : 0;
    }

    private void dial() {
        // Trimmed, so a field holding only spaces dials nothing.
        String number = digitsText.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            return;
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A missing "sip_type" gives 0, the plain dial pad, which stays open after dialling.
        int sipType = args.getInt("sip_type", 0);
        placeCall(requireActivity(), sipType, number, args.getInt("type", 1));
        // A number picked for a call in progress is done with; the plain dial pad stays.
        if (sipType > 0) {
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * Calls the number. For a transfer (sip type 2) the call in progress is transferred to it;
     * otherwise a new call is placed, which the call screen can then merge into a conference.
     */
    static void placeCall(Activity activity, int sipType, String number, int callType) {
        // Every sip type except 2, including 0, 1 and 3, places a normal call. The call type is
        // ignored for a transfer.
        if (sipType == 2) {
            CallController.getInstance().startDirectTransfer(activity, number);
        } else {
            // A call type of zero or less falls back to 1.
            DialManager.getInstance().dialNumber(activity, number, callType > 0 ? callType : 1);
        }
    }
}
