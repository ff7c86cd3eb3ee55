/*
 * Reuses every forwarding method of PrimaryVoipHandler except two. Connection changes are passed
 * with oneTime true, which SipCallManager turns into no reconnecting, and incoming calls are
 * dropped.
 */
package com.belrito.android.common.sip;

/**
 * Takes the reports of the registration-less client. Its calls are outgoing only, and its
 * connection never puts a call into handover; its calls report as the registered client's do.
 */
class OneTimeVoipHandler extends PrimaryVoipHandler {

    @Override
    public void onConnectionStateChanged(int state) {
        manager().onConnectionStateChanged(state, true);
    }

    @Override
    public void onIncomingCall(int callId, String remoteUri, String remoteName, boolean video) {
        // A client without registration is never called.
    }
}
