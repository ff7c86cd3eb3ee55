/*
 * Reads the stored appearance mode, checks the radio button at that index of MODE_IDS, and listens
 * for changes on the radio group. On a change it finds the checked button's index, stores it as
 * the new mode, and reapplies the appearance to the activity. The order of MODE_IDS is what ties a
 * stored number to a button, so reordering the array changes what every saved value means.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The app's appearance: as the system (0), light (1) or dark (2). The choice is stored under
 * "key_appearance_mode" and applied at once.
 */
public class AppearanceFragment extends BaseFragment {

    public static final String TAG = "AppearanceFragment";

    /**
     * The stored mode is an index into this array: 0 is the system button, 1 light, 2 dark.
     */
    private static final int[] MODE_IDS = {R.id.appearanceSystem, R.id.appearanceLight, R.id.appearanceDark};

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appearance, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.appearance), null, null, null, null);
        // Default 0 checks the system option when no mode has been stored yet.
        int mode = PreferenceUtil.getIntValue("key_appearance_mode", 0);
        ((RadioButton) view.findViewById(MODE_IDS[mode])).setChecked(true);
        ((RadioGroup) view.findViewById(R.id.appearanceModes)).setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked id back to its index; for example, checking R.id.appearanceDark
            // stores 2. An id not in the array stores nothing and applies nothing.
            for (int option = 0; option < MODE_IDS.length; option++) {
                if (MODE_IDS[option] == checkedId) {
                    PreferenceUtil.setIntValue("key_appearance_mode", option);
                    // Runs on every change, after the new mode has been stored, so the choice
                    // takes effect without leaving the screen.
                    AppUtils.applyAppearance(requireActivity(), AppUtils.getAppearance(requireActivity()));
                }
            }
        });
    }
}
