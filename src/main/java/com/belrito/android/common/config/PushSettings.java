/*
 * Keeps the push id and the registration time as two separate preference values; each is written
 * on its own, so a reader may see one updated without the other.
 */
package com.belrito.android.common.config;

import org.belrito.iris.util.PreferenceUtil;

/**
 * The call push registration last made on the server: its push id and when it was made.
 */
public final class PushSettings {

    private static final String KEY_PUSH_ID = "callPushId";
    private static final String KEY_REGISTRATION_TIME = "callPushRegistrationTime";

    private PushSettings() {
    }

    public static String getStoredPushId() {
        // Null when no id has been stored.
        return PreferenceUtil.getStringValue(KEY_PUSH_ID, null);
    }

    /**
     * Null removes the stored id.
     */
    public static void setStoredPushId(String pushId) {
        PreferenceUtil.setStringValue(KEY_PUSH_ID, pushId);
    }

    public static long getRegistrationTime() {
        // Zero means no registration time has been stored.
        return PreferenceUtil.getLongValue(KEY_REGISTRATION_TIME, 0L);
    }

    public static void setRegistrationTime(long time) {
        PreferenceUtil.setLongValue(KEY_REGISTRATION_TIME, time);
    }
}
