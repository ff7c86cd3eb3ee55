/*
 * A single no-argument callback that carries neither the call nor the reason it ended.
 */
package com.belrito.android.common.calls.controller;

/**
 * Told each time one of the calls ends.
 */
public interface EndCallListener {

    void onCallEnded();
}
