/*
 * Sends an in-process local broadcast with ACTION_PUSH_REGISTERED, using the call controller's
 * context. Only receivers registered with LocalBroadcastManager for that action hear it, and only
 * code in this package can trigger it.
 */
package com.belrito.android.common.push;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Tells the app, by local broadcast, that the call push registration is in place.
 */
final class PushRegistrationNotifier {

    static final String ACTION_PUSH_REGISTERED = "com.belrito.android.common.push.ACTION_PUSH_REGISTERED";

    private PushRegistrationNotifier() {
    }

    static void onRegistered() {
        LocalBroadcastManager.getInstance(CallController.getInstance().getContext())
                .sendBroadcast(new Intent(ACTION_PUSH_REGISTERED));
    }
}
