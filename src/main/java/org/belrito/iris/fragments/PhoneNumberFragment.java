/*
 * Dialog that collects the user's own phone number. Save trims the entry, stores it in user
 * preferences, passes it to the call settings, asks for a configuration refresh and closes. Skip
 * records a user flag and closes. The save button's enabled state follows refreshEnabled, which
 * setRefreshEnabled can change while the dialog is open. On dismissal the home screen activity is
 * marked as having a pending refresh.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.calls.CallSettings;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.UpdateManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Asks for the user's own phone number, which the calling services need. A saved number is
 * stored, handed to the calling module and the configuration is fetched again; "skip" stops the
 * question. Saving needs the network, so it is only offered while the activity allows refreshing.
 */
public class PhoneNumberFragment extends DialogFragment {

    /**
     * Starts true, so save is enabled unless setRefreshEnabled(false) is called; a value set
     * before the view exists is applied by refreshView in onViewCreated.
     */
    private boolean refreshEnabled = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog is null when this DialogFragment is shown embedded rather than as a dialog.
        if (getDialog() != null) {
            getDialog().setTitle(R.string.phone_number);
        }
        ((EditText) view.findViewById(R.id.phoneNumberText)).setText(getInitialNumber());
        view.findViewById(R.id.phoneNumberSave).setOnClickListener(v -> save(view));
        view.findViewById(R.id.phoneNumberSkip).setOnClickListener(v -> {
            // Skipping leaves any stored number unchanged.
            PreferenceUtil.setUserBoolean("phoneNumberSkipped", true);
            dismissAllowingStateLoss();
        });
        refreshView(view);
    }

    /**
     * The number the field starts with: the stored one.
     */
    protected String getInitialNumber() {
        return PreferenceUtil.getUserPhoneNumber(null);
    }

    /**
     * Brings the view up to date, as after a configuration change.
     */
    public void refreshView(View view) {
        view.findViewById(R.id.phoneNumberSave).setEnabled(refreshEnabled);
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        // Before the view exists only the field changes, and onViewCreated applies it later.
        if (getView() != null) {
            refreshView(getView());
        }
    }

    private void save(View view) {
        String number = ((EditText) view.findViewById(R.id.phoneNumberText)).getText().toString().trim();
        // A blank or whitespace-only entry is ignored and the dialog stays open.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        PreferenceUtil.setUserString("uPhoneNo", number);
        CallSettings.getInstance().setOwnPhoneNumber(number);
        UpdateManager.getInstance().refreshConfiguration();
        dismissAllowingStateLoss();
    }

    /**
     * The activity holds back its refresh while this question is up; it may go ahead now.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs however the dialog closes, after save, skip or otherwise; a subclass returning
        // false from isRefreshHeldBack leaves the activity alone.
        if (isRefreshHeldBack() && getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).setPendingRefresh(true);
        }
    }

    /**
     * Whether the activity held back its refresh for this question.
     */
    protected boolean isRefreshHeldBack() {
        // Subclasses override this to return false when their question does not hold back the
        // refresh.
        return true;
    }
}
