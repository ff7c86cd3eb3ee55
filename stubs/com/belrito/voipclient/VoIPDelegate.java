// Stand-in for the SIP phone stack's delegate implementation (a device; no registry serves it).
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts every report to the registered handler on the looper; reports made before a handler is
 * registered are dropped.
 */
final class VoIPDelegate implements IVoIPDelegate {

    private final Handler looperHandler;
    private volatile IVoIPHandler handler;

    VoIPDelegate(Looper looper) {
        looperHandler = new Handler(looper);
    }

    @Override
    public void registerHandler(IVoIPHandler handler) {
        this.handler = handler;
    }

    private void post(Report report) {
        final IVoIPHandler target = handler;
        if (target != null) {
            looperHandler.post(() -> report.deliver(target));
        }
    }

    @Override
    public void onConnectionStateChanged(int state) {
        post(h -> h.onConnectionStateChanged(state));
    }

    @Override
    public void onIncomingCall(int callId, String remoteUri, String remoteName, boolean video) {
        post(h -> h.onIncomingCall(callId, remoteUri, remoteName, video));
    }

    @Override
    public void onCallStateChanged(int callId, int state) {
        post(h -> h.onCallStateChanged(callId, state));
    }

    @Override
    public void onCallMediaChanged(int callId, boolean video) {
        post(h -> h.onCallMediaChanged(callId, video));
    }

    @Override
    public void onVideoUpgradeRequested(int callId) {
        post(h -> h.onVideoUpgradeRequested(callId));
    }

    @Override
    public void onCallRecordingStateChanged(int callId, int state) {
        post(h -> h.onCallRecordingStateChanged(callId, state));
    }

    private interface Report {
        void deliver(IVoIPHandler handler);
    }
}
