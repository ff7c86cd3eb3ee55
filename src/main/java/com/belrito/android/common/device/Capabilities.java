/*
 * Answers device-permission questions at the time of the call; nothing is cached, so a permission
 * the user revokes later is seen on the next call.
 */
package com.belrito.android.common.device;

import android.Manifest;

import org.belrito.iris.contacts.NetworkHelper;
import org.belrito.iris.util.AppUtils;

/**
 * What the device lets the app do.
 */
public final class Capabilities {

    private Capabilities() {
    }

    /**
     * Whether the app may read the phone's contacts, and so watch them for changes.
     */
    public static boolean hasContactsPermission() {
        return NetworkHelper.hasPermission(AppUtils.getAppContext(), Manifest.permission.READ_CONTACTS);
    }
}
