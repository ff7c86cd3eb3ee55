/*
 * Fills a switch and a text field from the user's saved values for this service id. save checks
 * them and sends a ServiceSetting through updateService. Only when the server reports success are
 * the values written back to preferences, and then the base class closes the screen.
 * CallForwardRingFragment reads KEY_ACTIVE from here to resend the same on/off state.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Call forwarding of the service given as "call_fwd_id" (201 from the side menu): on or off and
 * the number calls go to. The last saved values are kept in the user's preferences and shown
 * again; the number of rings opens CallForwardRingFragment.
 */
public class CallForwardFragment extends CallSettingsFragment {

    public static final String TAG = "CallForwardFragment";

    /**
     * The service id is appended to these prefixes; id 201, for example, gives
     * "call_fwd_active_201". They are package-visible because the ring screen reads the active
     * key.
     */
    static final String KEY_ACTIVE = "call_fwd_active_";
    static final String KEY_NUMBER = "call_fwd_number_";

    private int callFwdId;
    private CompoundButton activeSwitch;
    private EditText numberText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_forward, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.call_forwarding), null, null, null, null);
        // Without arguments the id is 0, so the keys end in "0".
        callFwdId = getArguments() != null ? getArguments().getInt("call_fwd_id") : 0;
        activeSwitch = view.findViewById(R.id.callForwardActive);
        numberText = view.findViewById(R.id.callForwardNumber);
        // Off and an empty number when nothing has been saved for this id.
        activeSwitch.setChecked(PreferenceUtil.getUserBoolean(KEY_ACTIVE + callFwdId, false));
        numberText.setText(PreferenceUtil.getUserString(KEY_NUMBER + callFwdId, ""));
        // Opens the ring screen with the same service id, in the same fragment manager as this
        // screen.
        view.findViewById(R.id.callForwardRings).setOnClickListener(v ->
                ((HomeScreenActivity) requireActivity()).showCallForwardRingFragment(callFwdId, getParentFragmentManager()));
    }

    @Override
    protected void save() {
        // Trimmed first, so a field holding only spaces counts as empty.
        String number = numberText.getText().toString().trim();
        // Forwarding needs a number to forward to; switching it off does not.
        if (activeSwitch.isChecked() && TextUtils.isEmpty(number)) {
            Toast.makeText(getContext(), R.string.number_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty number is sent as null. For example, switching off with a blank field sends off
        // with a null number.
        updateService(callFwdId, new ServiceSetting(activeSwitch.isChecked(),
                TextUtils.isEmpty(number) ? null : number, false, -1));
    }

    @Override
    protected void onServiceUpdated(String errorMessage) {
        // Written only on success, so the preferences hold the last values the server accepted.
        // The null check covers a result arriving when this view was never set up.
        if (errorMessage == null && activeSwitch != null) {
            PreferenceUtil.setUserBoolean(KEY_ACTIVE + callFwdId, activeSwitch.isChecked());
            PreferenceUtil.setUserString(KEY_NUMBER + callFwdId, numberText.getText().toString().trim());
        }
        // The base class is called last, so preferences are written before the screen closes.
        super.onServiceUpdated(errorMessage);
    }
}
