/*
 * Tracks recording of the current call. Start, stop, pause and resume only send a request for the
 * current call's id. The stored state changes solely when the line reports back through
 * onRecordingStateChanged. isActive and isPaused count that state only while the recorded call is
 * still the current call.
 */
package com.belrito.android.common.recording;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IVoIPCall;

/**
 * Recording of the current call: asks the SIP line to start, stop, pause or resume it, and keeps
 * the state the line last reported.
 */
public final class CallRecordingManager {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final CallRecordingManager instance = new CallRecordingManager();

    /**
     * -1 means no call is recording; together with state it is guarded by this object's lock.
     */
    private int callId = -1;
    private int state = IVoIPCall.RECORDING_STOPPED;

    private CallRecordingManager() {
    }

    public static CallRecordingManager getInstance() {
        return instance;
    }

    /**
     * The account's recording mode: "on-demand", "always-pause-resume" or "on-demand-user-start";
     * empty without call recording.
     */
    public String recordingMode() {
        return CallController.getInstance().getUCConfiguration().getCallRecordingMode();
    }

    /**
     * Recording is offered once the current call is answered, when the account has a mode.
     */
    public boolean isRecordingEnabled() {
        Call call = CallController.getInstance().getCurrentCall();
        // No current call, an unanswered call or an empty mode string all give false.
        return call != null && call.isAccepted() && !recordingMode().isEmpty();
    }

    public synchronized boolean isActive() {
        // Example: call 5 reports recording, then call 7 becomes current; isActive is false until
        // call 5 is current again.
        return state != IVoIPCall.RECORDING_STOPPED && isCurrent();
    }

    public synchronized boolean isPaused() {
        return state == IVoIPCall.RECORDING_PAUSED && isCurrent();
    }

    public void startRecording() {
        Call call = CallController.getInstance().getCurrentCall();
        // Without a current call the request is dropped silently and the stored state stays as it
        // was.
        if (call != null) {
            CallController.getInstance().getSipCallManager().getVoIPManager().startCallRecording(call.getId());
        }
    }

    public void stopRecording() {
        Call call = CallController.getInstance().getCurrentCall();
        if (call != null) {
            CallController.getInstance().getSipCallManager().getVoIPManager().stopCallRecording(call.getId());
        }
    }

    public void pauseRecording() {
        Call call = CallController.getInstance().getCurrentCall();
        if (call != null) {
            CallController.getInstance().getSipCallManager().getVoIPManager().pauseCallRecording(call.getId());
        }
    }

    public void resumeRecording() {
        Call call = CallController.getInstance().getCurrentCall();
        if (call != null) {
            CallController.getInstance().getSipCallManager().getVoIPManager().resumeCallRecording(call.getId());
        }
    }

    /**
     * One call records at a time; a stop for another call leaves the state alone.
     */
    public synchronized void onRecordingStateChanged(int callId, int state) {
        // Example: with call 5 recording, a stop for call 7 changes nothing, while a stop for call
        // 5 resets callId to -1.
        if (state == IVoIPCall.RECORDING_STOPPED) {
            if (callId == this.callId) {
                this.callId = -1;
                this.state = state;
            }
        } else {
            // Any report other than a stop takes over, replacing whatever call was tracked before.
            this.callId = callId;
            this.state = state;
        }
    }

    private boolean isCurrent() {
        Call call = CallController.getInstance().getCurrentCall();
        return call != null && call.getId() == callId;
    }
}
