/*
 * Subclasses call updateService from their save. The request runs on a new background thread, and
 * its result comes back through BaseFragment.runOnUiThread to onServiceUpdated. Subclasses
 * override onServiceUpdated to persist values and then call super, which either closes the screen
 * or shows the error.
 */
package org.belrito.iris.fragments;

import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * Base of the settings screens that change one of the user's services on the XSI server. The
 * request runs off the UI thread; onServiceUpdated gets its outcome on the UI thread.
 */
public abstract class CallSettingsFragment extends EditableSettingsFragment {

    private static final String TAG = "CallSettingsFragment";

    /**
     * Sends the new setting of the service with the given id.
     */
    protected void updateService(final int serviceId, final ServiceSetting setting) {
        // Each call starts a new thread, and nothing stops two requests from running at once.
        new Thread(() -> {
            String errorMessage = null;
            try {
                XsiSessionManager sessionManager = XsiSessionManager.getInstance();
                // The session and its request manager are fetched on the background thread, at the
                // time of sending.
                sessionManager.getXsiRequestManager(sessionManager.getLoginInfo()).updateService(serviceId, setting);
            } catch (XsiException e) {
                Logger.error(TAG, "Unable to update service " + serviceId, e);
                // Only XsiException is caught. An empty message becomes "" rather than null,
                // because null is what signals success.
                errorMessage = TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage();
            }
            final String result = errorMessage;
            // If the screen has detached by now, BaseFragment.runOnUiThread drops the result and
            // onServiceUpdated never runs.
            runOnUiThread(() -> onServiceUpdated(result));
        }).start();
    }

    /**
     * A null message means the service was updated; the screen then closes. Otherwise the message
     * (or a general error) is shown and the screen stays open.
     */
    protected void onServiceUpdated(String errorMessage) {
        if (errorMessage == null) {
            onSaved();
        } else if (getContext() != null) {
            Toast.makeText(getContext(), TextUtils.isEmpty(errorMessage) ? getString(R.string.unable_to_process)
                    : errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
