/*
 * Callback for directory lookup results; CallController applies only the display name.
 */
package com.belrito.android.common.calls;

/**
 * Told what a directory lookup found for a call's number; any value may be null.
 */
public interface CallInfoUpdateListener {

    void onCallInfoUpdated(String displayName, String email, String company);
}
