/*
 * Static wrappers over Dexter's permission requests. runWithLocationPermission checks fine
 * location itself and asks only when it is missing. requestPermissions and checkPermissions always
 * pass the four app permissions to Dexter. Only requestPermissions runs an action after the user
 * has answered.
 */
package org.belrito.iris.managers;

import android.Manifest;
import android.app.Activity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.single.BasePermissionListener;


import org.belrito.iris.contacts.NetworkHelper;

/**
 * Asks the user for the runtime permissions the app works with: calls need the microphone and
 * the phone, the contact list the contacts, and automatic location the device's location.
 */
public final class PermissionHelper {

    /**
     * Location is not in this list and is asked for separately, only when it is needed.
     */
    private static final String[] APP_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };

    /**
     * Private constructor; only the static methods are used.
     */
    private PermissionHelper() {
    }

    /**
     * Runs the action once the app may read the device's location, asking the user first if need
     * be; it does not run when the user refuses.
     */
    public static void runWithLocationPermission(Activity activity, Runnable action) {
        // A permission already granted runs the action at once on the caller's thread, without
        // going through Dexter.
        if (NetworkHelper.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            action.run();
            return;
        }
        Dexter.withContext(activity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new BasePermissionListener() {
                    // Only the granted callback is overridden; the base listener's other callbacks
                    // do nothing.
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        action.run();
                    }
                })
                .check();
    }

    /**
     * Asks for the app's permissions that are not granted yet, then runs the action whatever the
     * user answered.
     */
    public static void requestPermissions(Activity activity, Runnable action) {
        Dexter.withContext(activity)
                .withPermissions(APP_PERMISSIONS)
                .withListener(new BaseMultiplePermissionsListener() {
                    // Fires for any mix of granted and denied answers, so the action must check
                    // for itself what it needs.
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        action.run();
                    }
                })
                .check();
    }

    /**
     * Asks for the app's permissions that are not granted yet.
     */
    public static void checkPermissions(Activity activity) {
        // The base listener ignores the answers; requestPermissions is the one to use when
        // something must follow.
        Dexter.withContext(activity)
                .withPermissions(APP_PERMISSIONS)
                .withListener(new BaseMultiplePermissionsListener())
                .check();
    }
}
