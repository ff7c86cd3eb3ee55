// Stand-in for the SIP phone stack's client (a device; no registry serves it). It carries no
// media and opens no network connection: the line signs in when asked and the far end of an
// outgoing call answers as soon as it rings.
package com.belrito.voipclient;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client behind IVoIPClient. Call ids keep counting across restarts through the storage.
 */
final class VoIPClient implements IVoIPClient {

    private static final String TAG = "VoIPClient";
    private static final String KEY_LAST_CALL_ID = "lastCallId";

    final IVoIPDelegate delegate;
    private final IExternalStorage storage;
    private final boolean pushEnabled;
    private final Map<Integer, VoIPCall> calls = new ConcurrentHashMap<>();
    private BSVoIPConfig config;
    private int connectionState = STATE_DISCONNECTED;
    private boolean released;
    private int reglessInvites;
    private String lmAuthToken;
    private boolean startVideoCallMuted;
    private boolean nextCallIsEcho;
    private boolean callsOnWiFiOnly;

    VoIPClient(BSVoIPConfig config, boolean pushEnabled, IVoIPDelegate delegate, IExternalStorage storage) {
        this.config = config;
        this.pushEnabled = pushEnabled;
        this.delegate = delegate;
        this.storage = storage;
    }

    @Override
    public synchronized boolean signIn() {
        if (released) {
            return false;
        }
        if (connectionState != STATE_CONNECTED) {
            setConnectionState(STATE_CONNECTING);
            setConnectionState(STATE_CONNECTED);
        }
        return true;
    }

    @Override
    public synchronized boolean signOut() {
        if (released) {
            return false;
        }
        endAllCalls();
        setConnectionState(STATE_DISCONNECTED);
        return true;
    }

    @Override
    public synchronized void release() {
        if (!released) {
            endAllCalls();
            setConnectionState(STATE_DISCONNECTED);
            released = true;
        }
    }

    @Override
    public synchronized int getConnectionState() {
        return connectionState;
    }

    @Override
    public synchronized void updateConfig(BSVoIPConfig config) {
        this.config = config;
    }

    @Override
    public synchronized String getFACNumber(String name) {
        return config.getFacNumber(name);
    }

    @Override
    public synchronized void setReglessInvites(int mode) {
        reglessInvites = mode;
    }

    @Override
    public IUri createUri(String uri) {
        return TextUtils.isEmpty(uri) ? null : new SipUri(uri);
    }

    @Override
    public synchronized IVoIPCall startCallWithUri(String uri, int media) {
        if (connectionState != STATE_CONNECTED || TextUtils.isEmpty(uri)) {
            return null;
        }
        VoIPCall call = newCall(nextCallIsEcho ? "sip:echo" : new SipUri(uri).toString(), media == 1);
        nextCallIsEcho = false;
        ring(call);
        return call;
    }

    @Override
    public synchronized IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video) {
        if (connectionState != STATE_CONNECTED) {
            return null;
        }
        VoIPCall conference = newCall("sip:conference", video);
        if (call != null) {
            conference.addParticipantToConferenceWithCalls(new IVoIPCall[]{call});
        }
        conference.addParticipantToConferenceWithUris(uris);
        ring(conference);
        return conference;
    }

    @Override
    public synchronized IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] others,
            boolean video) {
        if (connectionState != STATE_CONNECTED) {
            return null;
        }
        VoIPCall conference = newCall("sip:conference", video);
        if (call != null) {
            conference.addParticipantToConferenceWithCalls(new IVoIPCall[]{call});
        }
        conference.addParticipantToConferenceWithCalls(others);
        ring(conference);
        return conference;
    }

    @Override
    public IVoIPCall getCall(int callId) {
        return calls.get(callId);
    }

    @Override
    public synchronized boolean handlePushNotification(HashMap<String, String> data) {
        if (!pushEnabled || released || data == null) {
            return false;
        }
        String number = data.get("callingNumber");
        if ("NewCall".equals(data.get("type")) && !TextUtils.isEmpty(number)) {
            VoIPCall call = newCall(new SipUri(number).toString(), false);
            call.setState(VoIPCall.STATE_INCOMING);
            delegate.onIncomingCall(call.getCallId(), call.remoteUri, data.get("sender"), false);
            return true;
        }
        if ("CallUpd".equals(data.get("type")) && !TextUtils.isEmpty(number)) {
            VoIPCall call = findCall(new SipUri(number).toString());
            if (call == null) {
                return false;
            }
            if ("released".equals(data.get("state"))) {
                call.setState(VoIPCall.STATE_ENDED);
            } else if ("true".equals(data.get("video"))) {
                call.requestUpgrade();
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void setLMAuthToken(String token) {
        lmAuthToken = token;
    }

    @Override
    public synchronized void setStartVideoCallMuted(boolean muted) {
        startVideoCallMuted = muted;
    }

    @Override
    public synchronized void setNextCallIsEcho(boolean echo) {
        nextCallIsEcho = echo;
    }

    /**
     * Kept for the next client that carries media; this one opens no network connection to
     * restrict.
     */
    @Override
    public synchronized void setCallsOnWiFiOnly(boolean wifiOnly) {
        callsOnWiFiOnly = wifiOnly;
    }

    /**
     * There is no video to draw, so refreshing hooks each call's remote view up to its click
     * listener again.
     */
    @Override
    public synchronized void refreshRenderers() {
        for (VoIPCall call : calls.values()) {
            call.attachRemoteView();
        }
    }

    @Override
    public synchronized void forceUpdateNetworkState() {
        delegate.onConnectionStateChanged(connectionState);
    }

    /**
     * Not synchronized on the client, so a call ending under its own lock never waits for it.
     */
    void removeCall(VoIPCall call) {
        calls.remove(call.getCallId());
    }

    private VoIPCall newCall(String remoteUri, boolean video) {
        int id = 1;
        String last = storage != null ? storage.getValue(KEY_LAST_CALL_ID) : null;
        if (!TextUtils.isEmpty(last)) {
            id = Integer.parseInt(last) + 1;
        }
        if (storage != null) {
            storage.setValue(KEY_LAST_CALL_ID, String.valueOf(id));
        }
        VoIPCall call = new VoIPCall(this, id, remoteUri, video);
        call.videoMuted = video && startVideoCallMuted;
        calls.put(id, call);
        Log.d(TAG, "call " + id + " to " + remoteUri + (lmAuthToken != null ? " (LM token)" : "")
                + " regless " + reglessInvites + " wifiOnly " + callsOnWiFiOnly);
        return call;
    }

    /**
     * An outgoing call rings and is answered at once by the far end.
     */
    private void ring(VoIPCall call) {
        call.setState(VoIPCall.STATE_CALLING);
        call.setState(VoIPCall.STATE_ACTIVE);
    }

    private VoIPCall findCall(String remoteUri) {
        for (VoIPCall call : calls.values()) {
            if (call.remoteUri.equals(remoteUri)) {
                return call;
            }
        }
        return null;
    }

    private void endAllCalls() {
        List<VoIPCall> all = new ArrayList<>(calls.values());
        for (VoIPCall call : all) {
            call.setState(VoIPCall.STATE_ENDED);
        }
    }

    private void setConnectionState(int state) {
        connectionState = state;
        delegate.onConnectionStateChanged(state);
    }
}
