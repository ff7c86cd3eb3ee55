/*
 * Settings screen for the BroadWorks Anywhere service, built on CallSettingsFragment's save flow.
 * The switch starts from a value stored on the device, not from the server; save sends the switch
 * state through updateService, and onServiceUpdated stores the new state only when the server
 * reports no error. The locations row opens AnyWhereListFragment through HomeScreenActivity, so
 * the host must be that activity.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * BroadWorks Anywhere: turns the service on or off and opens the list of its locations.
 */
public class AnyWhereFragment extends CallSettingsFragment {

    public static final String TAG = "AnyWhereFragment";

    /**
     * The XSI service id of BroadWorks Anywhere.
     */
    static final int ANYWHERE_SERVICE_ID = 209;
    /**
     * Key of the stored on/off state, written only after a successful save.
     */
    static final String KEY_ACTIVE = "anywhere_active";

    private CompoundButton activeSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anywhere, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.broadworks_anywhere), null, null, null, null);
        activeSwitch = view.findViewById(R.id.anywhereActive);
        // Defaults to off when nothing has been saved yet.
        activeSwitch.setChecked(PreferenceUtil.getUserBoolean(KEY_ACTIVE, false));
        view.findViewById(R.id.anywhereLocations).setOnClickListener(v ->
                ((HomeScreenActivity) requireActivity()).showAnyWhereListFragment(getParentFragmentManager()));
    }

    @Override
    protected void save() {
        // The switch state is the only value taken from this screen; the other arguments are
        // fixed.
        updateService(ANYWHERE_SERVICE_ID, new ServiceSetting(activeSwitch.isChecked(), null, false, -1));
    }

    @Override
    protected void onServiceUpdated(String errorMessage) {
        // A null error means success; the stored state changes only then, so a failed save leaves
        // the old value. The null check covers a result that arrives after the view is gone.
        if (errorMessage == null && activeSwitch != null) {
            PreferenceUtil.setUserBoolean(KEY_ACTIVE, activeSwitch.isChecked());
        }
        // Called after the state is stored, whatever the result.
        super.onServiceUpdated(errorMessage);
    }
}
