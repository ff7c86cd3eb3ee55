/*
 * Shows a picker limited to MIN_RINGS..MAX_RINGS, starting at the count last saved for this
 * service id. save sends that count through updateService. The count is stored in preferences only
 * after the server accepts it.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.bt.btcloudvoice.R;

import org.belrito.iris.util.PreferenceUtil;

/**
 * The number of rings before the forwarding given as "call_fwd_id" takes a call. The forwarding
 * keeps the on/off state last saved on CallForwardFragment.
 */
public class CallForwardRingFragment extends CallSettingsFragment {

    public static final String TAG = "CallForwardRingFragment";

    private static final String KEY_RINGS = "call_fwd_rings_";
    /**
     * The picker range is 2 to 20; DEFAULT_RINGS, 3, is used when no count has been saved.
     */
    private static final int MIN_RINGS = 2;
    private static final int MAX_RINGS = 20;
    private static final int DEFAULT_RINGS = 3;

    private int callFwdId;
    private NumberPicker ringsPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_forward_ring, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.number_of_rings), null, null, null, null);
        // Without arguments the id is 0, so the keys end in "0".
        callFwdId = getArguments() != null ? getArguments().getInt("call_fwd_id") : 0;
        ringsPicker = view.findViewById(R.id.callForwardRingCount);
        ringsPicker.setMinValue(MIN_RINGS);
        ringsPicker.setMaxValue(MAX_RINGS);
        ringsPicker.setValue(PreferenceUtil.getUserInt(KEY_RINGS + callFwdId, DEFAULT_RINGS));
    }

    @Override
    protected void save() {
        // Resends the on/off state last saved on the forwarding screen, so changing the ring count
        // leaves forwarding on or off as it was. The number is sent as null.
        boolean active = PreferenceUtil.getUserBoolean(CallForwardFragment.KEY_ACTIVE + callFwdId, false);
        updateService(callFwdId, new ServiceSetting(active, null, false, ringsPicker.getValue()));
    }

    @Override
    protected void onServiceUpdated(String errorMessage) {
        if (errorMessage == null && ringsPicker != null) {
            // Saved only on success, and before the base class closes the screen.
            PreferenceUtil.setUserInt(KEY_RINGS + callFwdId, ringsPicker.getValue());
        }
        super.onServiceUpdated(errorMessage);
    }
}
