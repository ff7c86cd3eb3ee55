/*
 * Bridges SIP client reports to the call controller and keeps the video-view binding. Reports
 * arrive through the package-private on* methods and become CallController calls, and recording
 * state is cleared when a call ends. addVideoViewsAspectRatio binds views to the current call and
 * remembers its id. stopVideoViewsAspectRatio or an ended call releases that binding. Remote video
 * changes go to the one registered listener.
 */
package com.belrito.android.common.sip;

import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.recording.CallRecordingManager;
import com.belrito.android.logging.Logger;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;

/**
 * The SIP side of the module: owns the VoIPManager, takes the SIP clients' reports (through
 * PrimaryVoipHandler and OneTimeVoipHandler) and hands the current call's video views to the
 * line.
 */
public class SipCallManager {

    private static final String TAG = "SipCallManager";

    private final VoIPManager voipManager = new VoIPManager();
    private VideoViewsAspectRatioListener aspectRatioListener;
    /**
     * Id of the call whose views were set, -1 when none; stop only clears views while this is set.
     */
    private int videoViewsCallId = -1;

    public VoIPManager getVoIPManager() {
        return voipManager;
    }

    public void addVideoViewsAspectRatioListener(VideoViewsAspectRatioListener listener) {
        // Replaces any earlier listener, since only one is kept.
        aspectRatioListener = listener;
    }

    /**
     * Detaches the video views from the call they were given to and forgets the listener.
     */
    public void stopVideoViewsAspectRatio() {
        aspectRatioListener = null;
        if (videoViewsCallId != -1) {
            voipManager.clearVideoViews(videoViewsCallId);
            videoViewsCallId = -1;
        }
    }

    /**
     * Gives the views to the current call; remote taps go to remoteClickListener.
     */
    public void addVideoViewsAspectRatio(RelativeLayout localView, RelativeLayout remoteView,
            View.OnClickListener remoteClickListener) {
        Call call = CallController.getInstance().getCurrentCall();
        if (call == null) {
            return;
        }
        // Stored before the views are set, so stopVideoViewsAspectRatio can clear them later.
        videoViewsCallId = call.getId();
        voipManager.setVideoViews(call.getId(), localView, remoteView, remoteClickListener);
    }

    // Reports from the SIP clients, on the VoIPManager looper thread

    void onConnectionStateChanged(int state, boolean oneTime) {
        Logger.d(TAG, "connection state " + state + (oneTime ? " (one-time)" : ""));
        // Only the registered client's reconnecting state reports true; any other state, or the
        // one-time client, reports false.
        CallController.getInstance().onConnectionStateChanged(state == IVoIPClient.STATE_RECONNECTING && !oneTime);
    }

    void onIncomingCall(int callId, String remoteUri, String remoteName, boolean video) {
        CallController.getInstance().onIncomingCall(callId, remoteUri, remoteName, video);
    }

    void onCallStateChanged(int callId, int state) {
        CallController controller = CallController.getInstance();
        switch (state) {
            case IVoIPCall.STATE_CALLING:
            // Calling and incoming need no action here.
            case IVoIPCall.STATE_INCOMING:
                break;
            case IVoIPCall.STATE_ACTIVE:
                controller.onCallActive(callId);
                break;
            case IVoIPCall.STATE_HELD:
                controller.onCallHeld(callId, false);
                break;
            case IVoIPCall.STATE_REMOTE_HELD:
                controller.onCallHeld(callId, true);
                break;
            case IVoIPCall.STATE_ENDED:
                // The views of an ended call are forgotten, so a later stop won't try to clear
                // them for a call that no longer exists.
                if (callId == videoViewsCallId) {
                    videoViewsCallId = -1;
                }
                // Recording is marked stopped before the controller handles the end, so isActive
                // already reads false when the controller reacts.
                CallRecordingManager.getInstance().onRecordingStateChanged(callId, IVoIPCall.RECORDING_STOPPED);
                controller.onCallEnded(callId);
                break;
            default:
                Logger.d(TAG, "call " + callId + " unknown state " + state);
                break;
        }
    }

    /**
     * Video from the far end starts and stops with the call's video.
     */
    void onCallMediaChanged(int callId, boolean video) {
        CallController controller = CallController.getInstance();
        controller.onCallMediaChanged(callId, video);
        Call current = controller.getCurrentCall();
        // Copied to a local so that a stop on another thread between the check and the call can't
        // leave it null.
        VideoViewsAspectRatioListener listener = aspectRatioListener;
        // A media change of a call other than the current one updates the controller but not the
        // listener.
        if (listener != null && current != null && current.getId() == callId) {
            if (video) {
                listener.onRemoteVideoStarted();
            } else {
                listener.onRemoteVideoStopped();
            }
        }
    }

    void onVideoUpgradeRequested(final int callId) {
        CallController.getInstance().onVideoUpgradeRequested(callId, new VideoUpgradeListener() {
            @Override
            public void onAccepted() {
                // callId is captured, so the answer goes to the call that asked even if another
                // call becomes current meanwhile.
                voipManager.acceptVideoInvite(callId);
            }

            @Override
            public void onDeclined() {
                voipManager.rejectVideoInvite(callId);
            }
        });
    }

    void onCallRecordingStateChanged(int callId, int state) {
        // The state is stored first, so anything reacting to the change notice reads the new
        // recording state.
        CallRecordingManager.getInstance().onRecordingStateChanged(callId, state);
        CallController.getInstance().notifyCallsChanged(null, false);
    }
}
