/*
 * Labels the business and personal buttons with their saved numbers and checks the stored option.
 * When the checked button changes, its index is stored in the user's preferences and passed to
 * DialManager.configureDualPersona. The index into OPTION_IDS is the value both places receive.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The number outgoing calls show: the business number (0), the user's own phone number (1) or
 * none (2). A choice is sent to the server through DialManager.configureDualPersona and kept in
 * the user's preferences.
 */
public class CallFromFragment extends BaseFragment {

    public static final String TAG = "CallFromFragment";

    private static final String KEY_CALL_FROM_OPTION = "call_from_option";
    /**
     * The order matters: a button's index is the value that is stored and sent.
     */
    private static final int[] OPTION_IDS = {R.id.callFromBusiness, R.id.callFromPersonal, R.id.callFromHidden};

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_from, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.call_from), null, null, null, null);
        // The business number is read from the user's preferences under
        // "KEY_CALL_FROM_BUSINESS_NUMBER".
        showNumber((RadioButton) view.findViewById(R.id.callFromBusiness), R.string.call_from_business,
                PreferenceUtil.getUserString("KEY_CALL_FROM_BUSINESS_NUMBER", null));
        showNumber((RadioButton) view.findViewById(R.id.callFromPersonal), R.string.call_from_personal,
                PreferenceUtil.getUserPhoneNumber(null));
        // Default 0 checks the business option when nothing has been stored yet.
        int current = PreferenceUtil.getUserInt(KEY_CALL_FROM_OPTION, 0);
        ((RadioButton) view.findViewById(OPTION_IDS[current])).setChecked(true);
        ((RadioGroup) view.findViewById(R.id.callFromOptions)).setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked id to its index. The index is stored first and then sent; ids not
            // in the array do neither.
            for (int option = 0; option < OPTION_IDS.length; option++) {
                if (OPTION_IDS[option] == checkedId) {
                    PreferenceUtil.setUserInt(KEY_CALL_FROM_OPTION, option);
                    DialManager.getInstance().configureDualPersona(requireActivity(), option);
                }
            }
        });
    }

    private void showNumber(RadioButton button, int labelRes, String number) {
        // An empty or null number shows the label alone. Otherwise the number goes on a second
        // line, so a label "Business" with "12345" reads "Business\n12345".
        button.setText(TextUtils.isEmpty(number) ? getString(labelRes) : getString(labelRes) + "\n" + number);
    }
}
