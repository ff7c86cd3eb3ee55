// Stand-in for com.belrito.voipclient.IVoIPCall of the SIP phone stack (a device; no registry
// serves it).
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * One call of the client. State changes are reported through the client's delegate.
 */
public interface IVoIPCall {

    int STATE_CALLING = 1;
    int STATE_INCOMING = 2;
    int STATE_ACTIVE = 3;
    int STATE_HELD = 4;
    int STATE_REMOTE_HELD = 5;
    int STATE_ENDED = 6;

    int RECORDING_STOPPED = 0;
    int RECORDING_ACTIVE = 1;
    int RECORDING_PAUSED = 2;

    int getCallId();

    /**
     * Media 0 answers with audio, 1 with video. On a call whose far end asked for video, 1 takes
     * the upgrade and 0 keeps audio.
     */
    void acceptCall(int media);

    void rejectCall();

    void endCall();

    void holdCall(HoldResumeFinish listener);

    void resumeCall(HoldResumeFinish listener);

    void muteAudio();

    void unmuteAudio();

    void muteVideo();

    void unmuteVideo();

    void swapCamera();

    void upgradeCallToVideo();

    void downgradeCallToAudio();

    void transferCallToUri(IUri uri);

    void transferCallToCall(IVoIPCall call);

    void sendDtmfSymbol(char symbol);

    void setLocalViewHolder(RelativeLayout holder);

    void setRemoteViewHolder(RelativeLayout holder);

    void setRemoteViewClickListener(View.OnClickListener listener);

    void setRemoteViewZoomEnabled(boolean enabled);

    void startCallRecording();

    void stopCallRecording();

    void pauseCallRecording();

    void resumeCallRecording();

    /**
     * Told once a hold or resume has been carried out (true) or refused in the call's state
     * (false).
     */
    interface HoldResumeFinish {
        void onFinished(boolean success);
    }
}
