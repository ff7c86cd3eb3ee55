/*
 * Lazily created singleton around a main-looper Handler. Messages queued on it are retries, and
 * their what code is the kind that cancelRetry removes.
 */
package com.belrito.android.common.network;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the work that is tried again once the network is back, one kind per message code.
 */
public class NetworkStateReceiver {

    private static NetworkStateReceiver instance;

    /**
     * Bound to the main looper, so retries run on the UI thread.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    public static synchronized NetworkStateReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkStateReceiver();
        }
        return instance;
    }

    /**
     * Drops the pending retries of the given kind.
     */
    public void cancelRetry(int kind) {
        retryHandler.removeMessages(kind);
    }
}
