// Stand-in for com.belrito.voipclient.IVoIPClient of the SIP phone stack (a device; no registry
// serves it).
package com.belrito.voipclient;

import java.util.HashMap;

/**
 * The SIP line: signs in and out, places and holds calls, and reports through its delegate.
 */
public interface IVoIPClient {

    int STATE_DISCONNECTED = 0;
    int STATE_CONNECTING = 1;
    int STATE_CONNECTED = 2;
    int STATE_RECONNECTING = 4;

    boolean signIn();

    boolean signOut();

    void release();

    int getConnectionState();

    void updateConfig(BSVoIPConfig config);

    String getFACNumber(String name);

    void setReglessInvites(int mode);

    IUri createUri(String uri);

    /**
     * Media 0 places an audio call, 1 a video call. Returns null while the client is not signed
     * in.
     */
    IVoIPCall startCallWithUri(String uri, int media);

    IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video);

    IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] calls, boolean video);

    IVoIPCall getCall(int callId);

    /**
     * Takes a push payload: "type" NewCall rings a call from "callingNumber"; CallUpd with
     * "state" released ends that caller's call, with "video" true asks to upgrade it. Returns
     * whether the payload was for the client.
     */
    boolean handlePushNotification(HashMap<String, String> data);

    void setLMAuthToken(String token);

    void setStartVideoCallMuted(boolean muted);

    void setNextCallIsEcho(boolean echo);

    void setCallsOnWiFiOnly(boolean wifiOnly);

    void refreshRenderers();

    void forceUpdateNetworkState();
}
