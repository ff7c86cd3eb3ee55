/*
 * Two static helpers. One runs a phone action only once the CALL_PHONE permission is held, asking
 * the user through Dexter when it is not. The other checks the data saver and records the result
 * in ErrorLogManager under a single notification code. The private constructor keeps the class
 * from being instantiated.
 */
package org.belrito.iris.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bt.btcloudvoice.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import org.belrito.iris.datamodel.AppNotification;

/**
 * Permission checks and the phone's data restrictions.
 */
public final class NetworkHelper {

    /**
     * Code of the notification shown while background data is restricted.
     */
    private static final int BACKGROUND_RESTRICTED = 1036;

    private NetworkHelper() {
    }

    /**
     * True only when the permission is already granted. It never asks the user, so false means a
     * request is still needed.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the action once the app may place phone calls, asking the user first if need be; it
     * does not run when the user refuses.
     */
    public static void runWithPhonePermission(Activity activity, Runnable action) {
        // When the permission is already granted, the action runs at once on the calling thread
        // and Dexter is never involved.
        if (hasPermission(activity, Manifest.permission.CALL_PHONE)) {
            action.run();
            return;
        }
        Dexter.withContext(activity)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(new BasePermissionListener() {
                    // Only the grant callback is overridden, so a denial, permanent or not, ends
                    // without running the action.
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        action.run();
                    }
                })
                .check();
    }

    /**
     * Tells the user, in the notification log, while the phone's data saver keeps the app from
     * using data in the background (so messages and calls may arrive late).
     */
    public static void onRestrictBackgroundChanged(Activity activity) {
        // getRestrictBackgroundStatus exists from API 24 on, so older versions return before
        // reaching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Data saver applies only on metered networks, and RESTRICT_BACKGROUND_STATUS_ENABLED
        // means the restriction is on and this app is not exempted. A missing service, an
        // unmetered network or any other status takes the else path.
        if (cm != null && cm.isActiveNetworkMetered() && cm.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            ErrorLogManager.getInstance().addNotification(new AppNotification(BACKGROUND_RESTRICTED,
                    activity.getString(R.string.background_data_restricted), System.currentTimeMillis()));
        } else {
            // Both branches use BACKGROUND_RESTRICTED, so the entry added above and the state set
            // here concern the same notification code.
            ErrorLogManager.getInstance().setErrorState(BACKGROUND_RESTRICTED, true);
        }
    }
}
