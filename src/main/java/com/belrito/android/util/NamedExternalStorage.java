/*
 * Both interface methods go through getPreferences, which resolves the file once and caches it.
 * That lookup needs CallController.getInstance() to hold a context already, so the first getValue
 * or setValue must come after the context is set.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IExternalStorage;

/**
 * Key/value storage for one SIP client, kept in its own preferences file named after the client.
 * The file is opened on first use, since instances are made before the app has a context.
 */
public class NamedExternalStorage implements IExternalStorage {

    private final String name;
    private SharedPreferences preferences;

    public NamedExternalStorage(String name) {
        this.name = name;
    }

    @Override
    public String getValue(String key) {
        // A key that was never set reads as null.
        return getPreferences().getString(key, null);
    }

    @Override
    public void setValue(String key, String value) {
        // apply writes to disk in the background, but the new value is visible to getValue at
        // once.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * Synchronized so that two threads calling first cannot both open the file. After that, the
     * cached instance is returned. Each name gets its own file, so "a" and "b" map to
     * voip_storage_a and voip_storage_b.
     */
    private synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = CallController.getInstance().getContext()
                    .getSharedPreferences("voip_storage_" + name, Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
