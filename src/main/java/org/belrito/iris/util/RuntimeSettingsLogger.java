/*
 * Writes five info lines under one tag: app name and version, device and locale, user name, tablet
 * and dark mode, then messaging, presence, SCF and SDK level. Every value is read at the moment of
 * the call.
 */
package org.belrito.iris.util;

import android.os.Build;

import com.belrito.android.logging.Logger;

import java.util.Locale;

/**
 * Writes the settings the app runs with to the log once at start-up, for support.
 */
public final class RuntimeSettingsLogger {

    private static final String TAG = "RuntimeSettings";

    private RuntimeSettingsLogger() {
    }

    public static void log(String appName) {
        Logger.info(TAG, "App: " + appName + " " + AppUtils.getAppVersion());
        Logger.info(TAG, "Device: " + AppUtils.getDeviceInfo() + ", locale " + Locale.getDefault());
        Logger.info(TAG, "User: " + PreferenceUtil.getUserName());
        Logger.info(TAG, "Tablet: " + AppUtils.isTablet() + ", dark mode: "
                + PreferenceUtil.getBooleanValue("key_dark_mode", false));
        Logger.info(TAG, "Messaging: " + AppUtils.isMessagingEnabled() + ", presence: " + AppUtils.isPresenceEnabled()
                + ", SCF: " + AppUtils.isScfEnabled() + ", SDK " + Build.VERSION.SDK_INT);
    }
}
