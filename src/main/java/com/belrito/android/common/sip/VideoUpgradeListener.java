/*
 * Two answer methods without arguments; the call they apply to is fixed when the listener is
 * created.
 */
package com.belrito.android.common.sip;

/**
 * The user's answer to the far end's request to turn a call into a video call.
 */
public interface VideoUpgradeListener {

    void onAccepted();

    void onDeclined();
}
