/*
 * Adapter from the SIP client's handler interface to SipCallManager: every report is forwarded
 * unchanged, and connection changes are flagged as not one-time. The manager is looked up through
 * CallController on each report rather than stored, so reports always reach the manager the
 * controller currently returns.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IVoIPHandler;

/**
 * Takes the reports of the registered SIP client.
 */
class PrimaryVoipHandler implements IVoIPHandler {

    /**
     * Package-private so that OneTimeVoipHandler shares the same lookup.
     */
    SipCallManager manager() {
        return CallController.getInstance().getSipCallManager();
    }

    @Override
    public void onConnectionStateChanged(int state) {
        manager().onConnectionStateChanged(state, false);
    }

    @Override
    public void onIncomingCall(int callId, String remoteUri, String remoteName, boolean video) {
        manager().onIncomingCall(callId, remoteUri, remoteName, video);
    }

    @Override
    public void onCallStateChanged(int callId, int state) {
        manager().onCallStateChanged(callId, state);
    }

    @Override
    public void onCallMediaChanged(int callId, boolean video) {
        manager().onCallMediaChanged(callId, video);
    }

    @Override
    public void onVideoUpgradeRequested(int callId) {
        manager().onVideoUpgradeRequested(callId);
    }

    @Override
    public void onCallRecordingStateChanged(int callId, int state) {
        manager().onCallRecordingStateChanged(callId, state);
    }
}
