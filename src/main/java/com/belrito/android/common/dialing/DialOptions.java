/*
 * Reads the user's stored choice of outgoing call method; every call goes back to the stored
 * preference rather than a cached value.
 */
package com.belrito.android.common.dialing;

import org.belrito.iris.util.PreferenceUtil;

/**
 * The way outgoing calls are placed, as the user last chose it.
 */
public final class DialOptions {

    private DialOptions() {
    }

    /**
     * 0 call-through, 1 callback, 2 native, 3 VoIP; -1 when nothing has been chosen.
     */
    public static int getCurrentOption() {
        return PreferenceUtil.getUserInt("lastOutgoingCallOption", -1);
    }
}
