// Stand-in for com.belrito.voipclient.IVoIPHandler of the SIP phone stack (a device; no registry
// serves it).
package com.belrito.voipclient;

/**
 * What the app registers with an IVoIPDelegate to hear the client's reports, delivered on the
 * delegate's looper. Connection states are IVoIPClient.STATE_*, call states IVoIPCall.STATE_*,
 * recording states IVoIPCall.RECORDING_*.
 */
public interface IVoIPHandler {

    void onConnectionStateChanged(int state);

    void onIncomingCall(int callId, String remoteUri, String remoteName, boolean video);

    void onCallStateChanged(int callId, int state);

    void onCallMediaChanged(int callId, boolean video);

    void onVideoUpgradeRequested(int callId);

    void onCallRecordingStateChanged(int callId, int state);
}
