/*
 * Edits one BroadWorks Anywhere location and keeps the stored list of numbers in step with the
 * server. The number to edit comes from the "telephonenumber" argument, or is absent when adding.
 * save checks that a number was typed and sends it, with the switch state, through updateService;
 * only on success does onServiceUpdated rewrite the stored list, which AnyWhereListFragment reads
 * back with getLocations.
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

import java.util.List;

import org.belrito.iris.util.PreferenceUtil;

/**
 * One BroadWorks Anywhere location: its number (given as "telephonenumber" when an existing one
 * is edited) and whether it rings. Saving sends it to the server and keeps it in the saved list.
 */
public class AnyWhereLocationFragment extends CallSettingsFragment {

    /**
     * Shared with AnyWhereListFragment; the value is the numbers joined with newlines.
     */
    static final String KEY_LOCATIONS = "anywhere_locations";

    private EditText numberText;
    private CompoundButton activeSwitch;
    private String originalNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anywhere_location, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.anywhere_location), null, null, null, null);
        // Without arguments this stays null: the field starts empty and the screen adds a new
        // number.
        originalNumber = getArguments() != null ? getArguments().getString("telephonenumber") : null;
        numberText = view.findViewById(R.id.anywhereLocationNumber);
        activeSwitch = view.findViewById(R.id.anywhereLocationActive);
        numberText.setText(originalNumber);
        // Always starts on, even when editing a number.
        activeSwitch.setChecked(true);
    }

    @Override
    protected void save() {
        String number = numberText.getText().toString().trim();
        // A blank number shows a message and sends nothing.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(getContext(), R.string.number_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the same service id as the on/off screen.
        updateService(AnyWhereFragment.ANYWHERE_SERVICE_ID, new ServiceSetting(activeSwitch.isChecked(), number, false, -1));
    }

    @Override
    protected void onServiceUpdated(String errorMessage) {
        if (errorMessage == null && numberText != null) {
            // An edited number replaces the one it was opened with.
            List<String> locations = AnyWhereListFragment.getLocations();
            // When adding, originalNumber is null and nothing is removed.
            locations.remove(originalNumber);
            String number = numberText.getText().toString().trim();
            // Skips a number already stored; for example [111, 222] opened with 111 and saved as
            // 222 becomes [222], not [222, 222]. An edited number moves to the end of the list.
            if (!locations.contains(number)) {
                locations.add(number);
            }
            // Joined with the same newline that getLocations splits on.
            PreferenceUtil.setUserString(KEY_LOCATIONS, TextUtils.join("\n", locations));
        }
        super.onServiceUpdated(errorMessage);
    }
}
