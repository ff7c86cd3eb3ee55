/*
 * Keeps the last resolved base address in a static field. resolve overwrites it from the system
 * property, or else the preference. getResolvedUrl resolves lazily while nothing is held.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Works out the messaging server's base URL. The config names no server address, so it comes
 * from the setting "ums.url": the system property of that name, or else the app preference. The
 * app's start sets it to the server it runs.
 */
public class DnsResolver {

    static final String SETTING = "ums.url";

    /**
     * volatile so that a resolve on one thread is seen by readers on others.
     */
    private static volatile String resolvedUrl;

    /**
     * The URL of the last resolve; resolves again while there is none. Empty when no server is
     * set.
     */
    public static String getResolvedUrl() {
        if (TextUtils.isEmpty(resolvedUrl)) {
            resolve(HttpManager.getInstance().getConfigDetails());
        }
        return resolvedUrl;
    }

    /**
     * Reads the setting anew. The URL always ends with "/", as Retrofit's base URL must.
     */
    public static void resolve(ConfigDetailsBean config) {
        String url = System.getProperty(SETTING);
        if (TextUtils.isEmpty(url)) {
            url = PreferenceUtil.getStringValue(SETTING, "");
        }
        // A setting without a trailing slash gets one appended. An empty setting stays empty, so
        // the next getResolvedUrl call reads the setting again.
        resolvedUrl = TextUtils.isEmpty(url) || url.endsWith("/") ? url : url + "/";
    }
}
