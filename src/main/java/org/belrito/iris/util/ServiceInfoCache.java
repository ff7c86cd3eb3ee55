/*
 * Stores the services as Gson JSON under one per-user preference key and reads them back the same
 * way, so store and load must agree on the ServiceInfo shape.
 */
package org.belrito.iris.util;

import com.belrito.android.xsilibrary.core.ServiceInfo;
import com.google.gson.Gson;

/**
 * Keeps the signed-in user's XSI services in the user's preferences, so they are known before
 * the server is asked again.
 */
public final class ServiceInfoCache {

    private static final String KEY = "SERVICE_INFO";

    private ServiceInfoCache() {
    }

    /**
     * The stored services, or defaultValue when none are stored or they cannot be read.
     */
    public static ServiceInfo load(ServiceInfo defaultValue) {
        String json = PreferenceUtil.getUserString(KEY, null);
        if (json == null) {
            return defaultValue;
        }
        try {
            // Any parse failure falls back to defaultValue, but a stored JSON null comes back as
            // null rather than as defaultValue.
            return new Gson().fromJson(json, ServiceInfo.class);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void store(ServiceInfo serviceInfo) {
        PreferenceUtil.setUserString(KEY, new Gson().toJson(serviceInfo));
    }
}
