/*
 * Screen for choosing between automatic and typed location. The switch starts in the mode the
 * location manager reports. Turning it on asks the home screen activity for the location settings,
 * and the answer arrives through onLocationEnabled or onLocationRejected, which set the mode and
 * update the view. Turning it off switches to manual at once. Save sends the trimmed text to the
 * server, and a toast reports the outcome.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.events.SessionState;
import org.belrito.iris.http.HttpManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's location (opened by the "location" link). Automatic location asks the activity to
 * turn on the device's location service and then follows it; otherwise a typed location is sent
 * to the messaging server. Automatic location is not offered when the build disables it.
 */
public class SecondaryFragment extends BaseFragment implements SessionState, Callback<UMSResponse> {

    public static final String TAG = "SecondaryFragment";

    private CompoundButton automaticSwitch;
    private EditText locationText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.location), null, null, null, null);
        automaticSwitch = view.findViewById(R.id.locationAutomatic);
        locationText = view.findViewById(R.id.locationText);
        // With the build flag set the switch is disabled, though it still shows the current mode.
        automaticSwitch.setEnabled(!getResources().getBoolean(R.bool.disableGeoLocation));
        // Set before the listener is attached, so this initial state starts no request.
        showMode(GoogleApiManager.getInstance().getMode() == GoogleApiManager.LocationMode.AUTOMATIC_LOCATION);
        automaticSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Only the user's own tap acts; setChecked calls from showMode also reach this
            // listener and are ignored here.
            if (!button.isPressed()) {
                return;
            }
            // The switch already shows on, but the mode is not set until the activity answers.
            if (checked) {
                ((HomeScreenActivity) requireActivity()).requestLocationSettings(this);
            } else {
                GoogleApiManager.getInstance().setMode(GoogleApiManager.LocationMode.MANUAL_LOCATION);
                showMode(false);
            }
        });
        // The text is sent whatever the mode; an empty field is sent as an empty string.
        view.findViewById(R.id.locationSave).setOnClickListener(v -> HttpManager.getInstance()
                .setSuperPresenceLocationText(new LocationTextRequest(locationText.getText().toString().trim()), this));
    }

    private void showMode(boolean automatic) {
        automaticSwitch.setChecked(automatic);
        // The typed location is editable only in manual mode.
        locationText.setEnabled(!automatic);
    }

    @Override
    public void onLocationEnabled(boolean enabled) {
        // The mode is stored even without a view, so the next view opens in it.
        GoogleApiManager.getInstance().setMode(enabled ? GoogleApiManager.LocationMode.AUTOMATIC_LOCATION
                : GoogleApiManager.LocationMode.MANUAL_LOCATION);
        if (getView() != null) {
            showMode(enabled);
        }
    }

    @Override
    public void onLocationRejected() {
        // A rejection is handled as disabled: manual mode and the switch off.
        onLocationEnabled(false);
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
        // A non-2xx answer is reported the same way as a network failure.
        runOnUiThread(() -> showResult(response.isSuccessful() ? R.string.settings_saved : R.string.unable_to_process));
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        runOnUiThread(() -> showResult(R.string.unable_to_process));
    }

    private void showResult(int messageRes) {
        // No toast is shown once the fragment has left its activity.
        if (getContext() != null) {
            Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }
}
