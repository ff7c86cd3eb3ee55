/*
 * Shows one radio button per dialing service and applies the chosen one on a background thread.
 * The index into OPTION_IDS and OPTION_KEYS is the service's number, so both arrays must keep the
 * 0 to 3 order. The current service is checked by comparing that index with CallSettings' value.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.belrito.android.common.calls.CallSettings;
import com.bt.btcloudvoice.R;

import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The dialing service for outgoing calls: call-through (0), callback (1), native (2) or VoIP (3).
 * Only the services the configuration enables are offered. A choice is applied at once, the same
 * way as the side menu's VoIP switch: stored, handed to the calling module, then sent to the
 * server with request 207.
 */
public class DialingServiceFragment extends BaseFragment {

    public static final String TAG = "DialingServiceFragment";

    /**
     * Parallel to OPTION_KEYS: entry n of each array describes service n.
     */
    private static final int[] OPTION_IDS = {
            R.id.dialingCallThrough, R.id.dialingCallback, R.id.dialingNative, R.id.dialingVoip
    };
    private static final String[] OPTION_KEYS = {
            "callthrough_options", "callback_options", "native_calling_options", "voip_options"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialing_service, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.dialing_service), null, null, null, null);
        RadioGroup options = view.findViewById(R.id.dialingOptions);
        int current = CallSettings.getInstance().getOutgoingCallOption();
        for (int option = 0; option < OPTION_IDS.length; option++) {
            RadioButton button = view.findViewById(OPTION_IDS[option]);
            // A missing preference counts as false and hides the button. The current service's
            // button is still checked even when it is hidden.
            button.setVisibility(PreferenceUtil.getUserBoolean(OPTION_KEYS[option], false) ? View.VISIBLE : View.GONE);
            // Checked before the listener is attached, so marking the current service does not
            // apply it again.
            button.setChecked(option == current);
        }
        options.setOnCheckedChangeListener((group, checkedId) -> {
            for (int option = 0; option < OPTION_IDS.length; option++) {
                // An id that matches no button, such as -1 when the group is cleared, applies
                // nothing.
                if (OPTION_IDS[option] == checkedId) {
                    applyOption(option);
                }
            }
        });
    }

    private void applyOption(final int option) {
        // Runs off the main thread because the last step sends a request to the server. The steps
        // run in this order: stored, handed to the calling module, then sent.
        new Thread(() -> {
            AppUtils.setOutgoingCallOption(option);
            CallingModuleManager.getInstance().updateCallSettings();
            BwksManager.getInstance().requestFeature(BwksManager.getInstance().getServerConfigItem(207));
        }).start();
    }
}
