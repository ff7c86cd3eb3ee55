// Stand-in for the SIP phone stack's call (a device; no registry serves it). It carries no media:
// holders and listeners are kept and hooked up, and every change is reported through the
// client's delegate.
package com.belrito.voipclient;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The call behind IVoIPCall; any call becomes a conference once participants are added to it.
 */
final class VoIPCall implements IVoIPConferenceCall {

    private static final String TAG = "VoIPCall";
    private static final String DTMF_SYMBOLS = "0123456789*#ABCD";

    private final VoIPClient client;
    private final int callId;
    final String remoteUri;
    final List<String> participants = new ArrayList<>();
    private int state;
    private boolean video;
    boolean videoMuted;
    private boolean audioMuted;
    private boolean upgradeRequested;
    private boolean frontCamera = true;
    private int recordingState = RECORDING_STOPPED;
    private RelativeLayout localViewHolder;
    private RelativeLayout remoteViewHolder;
    private View.OnClickListener remoteViewClickListener;
    private boolean remoteViewZoomEnabled;

    VoIPCall(VoIPClient client, int callId, String remoteUri, boolean video) {
        this.client = client;
        this.callId = callId;
        this.remoteUri = remoteUri;
        this.video = video;
    }

    @Override
    public int getCallId() {
        return callId;
    }

    @Override
    public synchronized void acceptCall(int media) {
        if (state == STATE_INCOMING) {
            video = media == 1;
            setState(STATE_ACTIVE);
            if (video) {
                client.delegate.onCallMediaChanged(callId, true);
            }
        } else if (upgradeRequested) {
            upgradeRequested = false;
            if (media == 1) {
                setVideo(true);
            }
        }
    }

    @Override
    public synchronized void rejectCall() {
        if (state == STATE_INCOMING) {
            setState(STATE_ENDED);
        }
    }

    @Override
    public synchronized void endCall() {
        setState(STATE_ENDED);
    }

    @Override
    public synchronized void holdCall(HoldResumeFinish listener) {
        boolean done = state == STATE_ACTIVE;
        if (done) {
            setState(STATE_HELD);
        }
        if (listener != null) {
            listener.onFinished(done);
        }
    }

    @Override
    public synchronized void resumeCall(HoldResumeFinish listener) {
        boolean done = state == STATE_HELD;
        if (done) {
            setState(STATE_ACTIVE);
        }
        if (listener != null) {
            listener.onFinished(done);
        }
    }

    @Override
    public synchronized void muteAudio() {
        audioMuted = true;
    }

    @Override
    public synchronized void unmuteAudio() {
        audioMuted = false;
    }

    @Override
    public synchronized void muteVideo() {
        videoMuted = true;
    }

    @Override
    public synchronized void unmuteVideo() {
        videoMuted = false;
    }

    @Override
    public synchronized void swapCamera() {
        frontCamera = !frontCamera;
    }

    @Override
    public synchronized void upgradeCallToVideo() {
        if (state == STATE_ACTIVE && !video) {
            setVideo(true);
        }
    }

    @Override
    public synchronized void downgradeCallToAudio() {
        if (video) {
            setVideo(false);
        }
    }

    @Override
    public synchronized void transferCallToUri(IUri uri) {
        if (uri != null && (state == STATE_ACTIVE || state == STATE_HELD)) {
            Log.d(TAG, "call " + callId + " transferred to " + uri);
            setState(STATE_ENDED);
        }
    }

    @Override
    public synchronized void transferCallToCall(IVoIPCall call) {
        if (call instanceof VoIPCall && call != this) {
            Log.d(TAG, "call " + callId + " transferred to call " + call.getCallId());
            setState(STATE_ENDED);
            ((VoIPCall) call).setState(STATE_ENDED);
        }
    }

    @Override
    public synchronized void sendDtmfSymbol(char symbol) {
        if (state == STATE_ACTIVE && DTMF_SYMBOLS.indexOf(Character.toUpperCase(symbol)) >= 0) {
            Log.d(TAG, "call " + callId + " DTMF " + symbol);
        }
    }

    @Override
    public synchronized void setLocalViewHolder(RelativeLayout holder) {
        localViewHolder = holder;
    }

    @Override
    public synchronized void setRemoteViewHolder(RelativeLayout holder) {
        if (remoteViewHolder != null && remoteViewHolder != holder) {
            remoteViewHolder.setOnClickListener(null);
        }
        remoteViewHolder = holder;
    }

    @Override
    public synchronized void setRemoteViewClickListener(View.OnClickListener listener) {
        remoteViewClickListener = listener;
    }

    @Override
    public synchronized void setRemoteViewZoomEnabled(boolean enabled) {
        remoteViewZoomEnabled = enabled;
    }

    @Override
    public synchronized void startCallRecording() {
        if (state == STATE_ACTIVE && recordingState == RECORDING_STOPPED) {
            setRecordingState(RECORDING_ACTIVE);
        }
    }

    @Override
    public synchronized void stopCallRecording() {
        if (recordingState != RECORDING_STOPPED) {
            setRecordingState(RECORDING_STOPPED);
        }
    }

    @Override
    public synchronized void pauseCallRecording() {
        if (recordingState == RECORDING_ACTIVE) {
            setRecordingState(RECORDING_PAUSED);
        }
    }

    @Override
    public synchronized void resumeCallRecording() {
        if (recordingState == RECORDING_PAUSED) {
            setRecordingState(RECORDING_ACTIVE);
        }
    }

    /**
     * Each joining call leaves its own line and is ended.
     */
    @Override
    public synchronized void addParticipantToConferenceWithCalls(IVoIPCall[] calls) {
        for (IVoIPCall call : calls) {
            if (call instanceof VoIPCall && call != this) {
                participants.add(((VoIPCall) call).remoteUri);
                ((VoIPCall) call).setState(STATE_ENDED);
            }
        }
    }

    @Override
    public synchronized void addParticipantToConferenceWithUris(IUri[] uris) {
        for (IUri uri : uris) {
            if (uri != null) {
                participants.add(uri.toString());
            }
        }
    }

    synchronized void requestUpgrade() {
        if (state == STATE_ACTIVE && !video) {
            upgradeRequested = true;
            client.delegate.onVideoUpgradeRequested(callId);
        }
    }

    /**
     * Remote taps on the video area go to the app's listener; the local holder needs nothing
     * without a camera feed.
     */
    synchronized void attachRemoteView() {
        if (remoteViewHolder != null) {
            remoteViewHolder.setOnClickListener(remoteViewClickListener);
        }
        Log.d(TAG, "call " + callId + " renderers local " + (localViewHolder != null) + " zoom "
                + remoteViewZoomEnabled + " camera " + (frontCamera ? "front" : "back") + " muted "
                + audioMuted + "/" + videoMuted);
    }

    synchronized void setState(int newState) {
        if (state == newState || state == STATE_ENDED) {
            return;
        }
        state = newState;
        if (newState == STATE_ENDED) {
            recordingState = RECORDING_STOPPED;
            client.removeCall(this);
        }
        client.delegate.onCallStateChanged(callId, newState);
    }

    private void setVideo(boolean video) {
        this.video = video;
        client.delegate.onCallMediaChanged(callId, video);
    }

    private void setRecordingState(int recordingState) {
        this.recordingState = recordingState;
        client.delegate.onCallRecordingStateChanged(callId, recordingState);
    }
}
