/*
 * Lets the user set presence on the messaging server through HttpManager, with this fragment as
 * the Retrofit callback for every request. Saving the note, clearing the note and picking a status
 * are independent requests. All their outcomes pass to the UI thread and end in a single toast.
 * Nothing is read back from the server, so the screen does not show the current status or note on
 * opening.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.bt.btcloudvoice.R;

import org.belrito.iris.http.HttpManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's availability (opened by the "availability" link): a status (available, away, do not
 * disturb) and a free text that others see with the user's presence. Both are set on the
 * messaging server; the note can be cleared.
 */
public class FeatureFragment extends BaseFragment implements Callback<UMSResponse> {

    public static final String TAG = "FeatureFragment";

    private EditText noteText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_availability, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.availability), null, null, null, null);
        noteText = view.findViewById(R.id.availabilityNote);
        // The note is trimmed before sending; a note of only spaces goes out as an empty string.
        view.findViewById(R.id.availabilitySave).setOnClickListener(v ->
                HttpManager.getInstance().setSuperPresenceFreeText(noteText.getText().toString().trim(), this));
        view.findViewById(R.id.availabilityClear).setOnClickListener(v -> {
            // The field is emptied before the server answers, so it stays empty even if the delete
            // fails.
            noteText.setText("");
            HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeleteFreeText, this);
        });
        ((RadioGroup) view.findViewById(R.id.availabilityStatus)).setOnCheckedChangeListener((group, id) -> setStatus(id));
    }

    /**
     * Shows the picked status to others, with the priority of that status.
     */
    private void setStatus(int buttonId) {
        PresenceBean presence = new PresenceBean();
        // Each status carries its own fixed priority: -30 for away, 100 for do not disturb and -10
        // for available.
        if (buttonId == R.id.availabilityAway) {
            presence.setShow("away");
            presence.setPriority(-30);
        } else if (buttonId == R.id.availabilityDnd) {
            presence.setShow("dnd");
            presence.setPriority(100);
        } else {
            presence.setShow("available");
            presence.setPriority(-10);
        }
        HttpManager.getInstance().showSuperPresence(HttpManager.SuperPresenceType.SuperPresence, presence, this);
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
        // Success means an HTTP 2xx status only; the response body is not inspected.
        runOnUiThread(() -> showResult(response.isSuccessful() ? R.string.settings_saved : R.string.unable_to_process));
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        runOnUiThread(() -> showResult(R.string.unable_to_process));
    }

    private void showResult(int messageRes) {
        // The response can arrive after the fragment is detached; the toast is then skipped.
        if (getContext() != null) {
            Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }
}
