/*
 * Lazily created singleton that keeps the latest sign-out reason; setReason overwrites any earlier
 * value and writes it to the debug log.
 */
package com.belrito.android.common.session;

import com.belrito.android.logging.Logger;

/**
 * Records why the user is being signed out: 1 the server refused the login, 2 the account is
 * disabled.
 */
public class SignOutTracker {

    private static SignOutTracker instance;

    /**
     * Stays 0 until a reason is set.
     */
    private int reason;

    public static synchronized SignOutTracker getInstance() {
        if (instance == null) {
            instance = new SignOutTracker();
        }
        return instance;
    }

    public void setReason(int reason) {
        this.reason = reason;
        Logger.debug("SignOutTracker", "Sign-out reason " + reason);
    }
}
