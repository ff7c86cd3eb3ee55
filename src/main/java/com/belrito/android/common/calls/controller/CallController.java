/*
 * Singleton that tracks the calls reported by the SIP line and runs everything around them. SIP
 * reports such as onIncomingCall, onCallActive, onCallHeld and onCallEnded update the call map and
 * the current/background pair under the controller's lock. notifyCallsChanged then redraws the
 * call screen, updates the proximity lock and posts onCallStateChanged to the main screen. User
 * actions go the other way: they read the current call and ask VoIPManager, whose later reports
 * bring the new state back. attach supplies the screen that dialogs and the call view need, and
 * loadConfiguration starts the SIP line that the call methods drive.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.call.CallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.lookup.CallInfoProvider;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.DrawableUtils;
import com.belrito.android.xsilibrary.LoginInfo;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.Device;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.rest.Settings;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.xsicore.XsiManager;
import com.bt.btcloudvoice.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Owns the calls: the current call, at most one background call, and everything the in-call
 * screen asks of them (hold, mute, end, audio route, transfer, conference, swap, merge, park,
 * video). It starts the call screen, answers incoming calls through a dialog, and keeps the
 * account's UC configuration and XSI manager. SIP reports arrive on the VoIPManager looper;
 * listeners on the main thread are posted to it.
 */
public final class CallController {

    private static final String TAG = "CallController";
    private static final CallController instance = new CallController();

    /**
     * Posts listener callbacks, dialogs and the call timer to the main thread, since SIP reports
     * arrive on another looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every live call by SIP call id, in insertion order; a call leaves the map only in
     * onCallEnded.
     */
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    /**
     * Guarded by its own lock, not the controller's, and copied before listeners are called.
     */
    private final List<EndCallListener> endCallListeners = new ArrayList<>();
    /**
     * Ids of incoming calls the user turned down, so their end isn't counted as missed;
     * onCallEnded removes each id as it checks it.
     */
    private final Set<Integer> declinedCalls = new HashSet<>();
    private final ColorProvider colorProvider = new ColorProvider();
    private SipCallManager sipCallManager;
    private Context context;
    private Activity activity;
    private ActivityListener activityListener;
    private CallEventsListener fragmentListener;
    private CallInfoProvider callInfoProvider;
    private CallActivity callActivity;
    private UCConfiguration ucConfiguration = new UCConfiguration();
    private XsiManager xsiManager;
    private AppNotificationManager appNotificationManager;
    /**
     * currentCall is the call the screen shows and backgroundCall the one behind it;
     * backgroundCall is only ever set from a non-null currentCall, so at most two calls are
     * tracked.
     */
    private Call currentCall;
    private Call backgroundCall;
    /**
     * Id of the call waiting for a talk-first transfer, or -1; set by startCall after
     * requestSipTransfer and cleared when the transfer is sent or that call ends.
     */
    private int transferOriginId = -1;
    /**
     * Set by requestSipTransfer and consumed by the next startCall, which clears it whether or not
     * a call was current.
     */
    private boolean transferPending;
    private boolean uiResumed;
    private boolean callViewPending;
    /**
     * True between the call fragment's ON_RESUME and ON_PAUSE.
     */
    private boolean callUiVisible;
    private boolean reconnecting;
    private boolean pushRegistered;
    private boolean speakerOn;
    private int missedCallCount;
    private int unreadVoiceMailCount;
    /**
     * Number of dialogs opened through showDialogWithProximityChange; while it is above 0 the
     * proximity lock is released.
     */
    private int dialogsShowing;
    private PowerManager.WakeLock proximityLock;
    /**
     * The open incoming-call prompt and its call; incomingCallId also keeps a call whose prompt
     * couldn't be shown yet, so attach can show it later.
     */
    private CallDialog incomingCallDialog;
    private int incomingCallId = -1;

    /**
     * Ticks once a second on the main thread while there is a current call. It sends the elapsed
     * time to the call screen once the call has a start time, and it stops rescheduling itself
     * when currentCall is null; e.g. a call answered 75 s ago shows 01:15.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            Call call = currentCall;
            CallEventsListener listener = fragmentListener;
            if (call == null) {
                return;
            }
            if (listener != null && call.getStartTime() > 0) {
                listener.updateTimer(formatDuration(System.currentTimeMillis() - call.getStartTime()));
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Sees the call screen come and go; the controller never hears its DESTROYED event.
     */
    private final LifecycleEventObserver callFragmentLifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_RESUME) {
            callUiVisible = true;
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            callUiVisible = false;
        }
    };

    private CallController() {
    }

    public static CallController getInstance() {
        return instance;
    }

    // Set-up

    /**
     * The activity becomes the app's main screen for the module; its application context is kept
     * for the lifetime of the process.
     */
    public synchronized void attach(Activity activity) {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        // A screen that doesn't implement ActivityListener can still host dialogs but receives no
        // callbacks.
        this.activityListener = activity instanceof ActivityListener ? (ActivityListener) activity : null;
        // An incoming call whose prompt couldn't be shown while no screen was attached is prompted
        // now, if it is still ringing and unanswered.
        final Call ringing = incomingCallDialog == null ? getCall(incomingCallId) : null;
        if (ringing != null && ringing.isIncoming() && !ringing.isAccepted()) {
            mainHandler.post(() -> showIncomingCallDialog(ringing));
        }
    }

    public synchronized void detach(Activity activity) {
        // Only the attached screen can detach itself, so a late detach from an old activity
        // doesn't clear a newer one.
        if (this.activity == activity) {
            this.activity = null;
            this.activityListener = null;
            uiResumed = false;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        // Falls back to the app-wide context before attach has run.
        return context != null ? context : AppUtils.getAppContext();
    }

    public void setCallInfoProvider(CallInfoProvider callInfoProvider) {
        this.callInfoProvider = callInfoProvider;
    }

    public synchronized SipCallManager getSipCallManager() {
        // Created lazily under the lock, so concurrent callers share one manager.
        if (sipCallManager == null) {
            sipCallManager = new SipCallManager();
        }
        return sipCallManager;
    }

    private VoIPManager voip() {
        return getSipCallManager().getVoIPManager();
    }

    // Configuration

    public UCConfiguration getUCConfiguration() {
        return ucConfiguration;
    }

    /**
     * Reads the UC configuration from the signed-in user's calling device, then starts the SIP
     * line with it. Blocks on the network, so it runs off the main thread. Returns whether the
     * line was started.
     */
    public boolean loadConfiguration() {
        XsiSessionManager session = XsiSessionManager.getInstance();
        if (session == null || session.getLoginInfo() == null) {
            return false;
        }
        try {
            session.getXsiRequestManager(session.getLoginInfo());
            // blockingFirst holds this thread until the device list's first value arrives; an
            // error from it is thrown and lands in the catch below.
            Device device = session.observeDeviceList().blockingFirst().getValue();
            if (device == null) {
                Logger.d(TAG, "No calling device for this user");
                return false;
            }
            String configXml = session.observeServerEntry(device, null).blockingFirst().getValue();
            UCConfiguration configuration = new UCConfiguration(configXml);
            // Stored before the VoIP check, so a configuration with VoIP off still replaces the
            // old one and isAudioEnabled turns false.
            ucConfiguration = configuration;
            if (!configuration.isVoipEnabled()) {
                return false;
            }
            String uniqueId = String.valueOf(android.provider.Settings.Secure.getString(
                    getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            String linePort = device.getUsername() != null ? device.getUsername() : "";
            // A line that is already set up only gets the new configuration; on a first run the
            // line is initialized, and the load gives up if that fails.
            if (voip().isInitialized()) {
                voip().updateConfig(configXml, AppUtils.getUserAgent(), linePort, uniqueId);
            } else if (!voip().init(configXml, AppUtils.getUserAgent(), linePort, uniqueId)) {
                return false;
            }
            return voip().connectSip();
        } catch (Exception e) {
            Logger.error(TAG, "Can't load the calling configuration", e);
            return false;
        }
    }

    /**
     * Ends the calls and takes the SIP line down, forgetting the configuration.
     */
    public void shutdown() {
        // The call list is copied under the lock and hung up outside it, so the line is never
        // called while the controller's lock is held.
        List<Call> all;
        synchronized (this) {
            all = new ArrayList<>(calls.values());
        }
        for (Call call : all) {
            voip().hangupCall(call.getId());
        }
        voip().disconnectSip();
        voip().unload();
        // A default configuration makes isAudioEnabled false until loadConfiguration runs again.
        ucConfiguration = new UCConfiguration();
    }

    /**
     * The SIP line is started with a configuration that allows VoIP.
     */
    public boolean isAudioEnabled() {
        return voip().isInitialized() && ucConfiguration.isVoipEnabled();
    }

    public boolean isSipConnected() {
        return voip().isSipConnected();
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return ucConfiguration.isVideoRemoteViewZoomEnabled();
    }

    public String getFacCallPark() {
        return voip().getFacCallPark();
    }

    public String getFacCallRetrieve() {
        return voip().getFacCallRetrieve();
    }

    /**
     * A device that can place cellular calls can hand emergency numbers to the phone's dialer.
     */
    public boolean canCallEmergencyNumbers() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Tablets have no earpiece, so audio never goes to a handset.
     */
    public boolean isHandsetDisabledModel() {
        return AppUtils.isTablet();
    }

    // XSI

    public XsiRequestManager getXsiRequestManager() {
        // Null while there is no session or login; callers must check.
        XsiSessionManager session = XsiSessionManager.getInstance();
        if (session == null || session.getLoginInfo() == null) {
            return null;
        }
        return session.getXsiRequestManager(session.getLoginInfo());
    }

    /**
     * Built on first use from the signed-in user's login; null while nobody is signed in.
     */
    public synchronized XsiManager getXsiManager() {
        if (xsiManager == null) {
            XsiSessionManager session = XsiSessionManager.getInstance();
            LoginInfo loginInfo = session != null ? session.getLoginInfo() : null;
            if (loginInfo == null) {
                return null;
            }
            try {
                URL url = new URL(loginInfo.getServerRoot());
                Settings settings = new Settings();
                // The port stays in the domain only when the server root names one; e.g. a root
                // with port 8443 gives host:8443, one without a port gives just the host.
                settings.setDomain(url.getPort() != -1 ? url.getHost() + ":" + url.getPort() : url.getHost());
                settings.setUserName(loginInfo.getUserId());
                settings.setPassword(loginInfo.getPassword());
                settings.setUserAgent(AppUtils.getUserAgent());
                // TLS is used exactly when the root's scheme is https.
                settings.setSslEnabled("https".equals(url.getProtocol()));
                settings.setServiceDiscoveryType(0);
                settings.setResponseType(4);
                settings.setIgnoreSslErrors(loginInfo.isIgnoreSslErrors());
                settings.setAuthentication(2);
                settings.setRequestTimeout(20000);
                settings.setReuseConnection(true);
                xsiManager = new XsiManager(settings, loginInfo.getServerHost(), loginInfo.getUserId());
            } catch (Exception e) {
                Logger.error(TAG, "Can't create the XSI manager", e);
            }
        }
        return xsiManager;
    }

    public synchronized void clearXsiManager() {
        // The next getXsiManager call builds a new one from whoever is signed in then.
        xsiManager = null;
    }

    // Push

    /**
     * The device's FCM token.
     */
    public String getCallPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void onPNRegisterSuccesfull() {
        pushRegistered = true;
    }

    public void onPNRegisterFailed() {
        pushRegistered = false;
    }

    /**
     * With calls arriving by push, the SIP line need not stay signed in while the app is away.
     */
    public boolean isPushRegistered() {
        return pushRegistered;
    }

    public CallSettings getLastCallSettingsData() {
        return CallSettings.getInstance();
    }

    public String getCurrentUsername() {
        return PreferenceUtil.getUserName();
    }

    public synchronized AppNotificationManager getAppNotificationManager() {
        if (appNotificationManager == null) {
            appNotificationManager = new AppNotificationManager(getContext());
        }
        return appNotificationManager;
    }

    // Screens

    public void setFragmentListener(CallEventsListener fragmentListener) {
        // Null means no call screen is drawing, so redraws and timer ticks are dropped.
        this.fragmentListener = fragmentListener;
    }

    public LifecycleObserver getCallFragmentLifecycleObserver() {
        return callFragmentLifecycleObserver;
    }

    public boolean isCallUiVisible() {
        return callUiVisible;
    }

    public void setCallActivity(CallActivity callActivity) {
        // Set by CallActivity on create and cleared on destroy.
        this.callActivity = callActivity;
    }

    /**
     * The main screen is in front; a call started while it was away shows once it is back.
     */
    public void setUiResumed(boolean uiResumed) {
        this.uiResumed = uiResumed;
    }

    public boolean isCallViewPending() {
        // Pending counts only while a call exists, so a flag left over after the last call ended
        // reads false.
        return callViewPending && currentCall != null;
    }

    /**
     * Opens the call screen on the current call, or keeps it pending while the app is away.
     */
    public void showCallView() {
        Call call = currentCall;
        if (call == null) {
            callViewPending = false;
            return;
        }
        Activity host = activity;
        if (host == null || !uiResumed) {
            callViewPending = true;
            return;
        }
        callViewPending = false;
        Intent intent = new Intent(host, CallActivity.class);
        intent.putExtra("EXTRA_CALL_ID", call.getId());
        host.startActivity(intent);
    }

    public void dismissCallView() {
        CallActivity screen = callActivity;
        if (screen != null) {
            // Finishing lets CallActivity.onDestroy clear this reference.
            screen.finish();
        }
    }

    /**
     * The call screen redraws, if it is showing.
     */
    public void refreshCallView() {
        CallEventsListener listener = fragmentListener;
        if (listener != null) {
            listener.updateUI();
        }
    }

    /**
     * The call screen is ready: the call it was opened for becomes current, if it still exists.
     */
    public void fragmentViewsReady(int callId) {
        synchronized (this) {
            Call call = calls.get(callId);
            // Only a swap: when the screen was opened for what is now the background call, the two
            // change places, while an unknown id or the current call changes nothing.
            if (call != null && call != currentCall && call == backgroundCall) {
                backgroundCall = currentCall;
                currentCall = call;
            }
        }
        refreshCallView();
        // Restarts the one-second timer for the call that is now current.
        startCallTimer();
    }

    public void showDialpadTab() {
        ActivityListener listener = activityListener;
        if (listener != null) {
            mainHandler.post(listener::onShowDialpad);
        }
    }

    public void showRoomParticipants() {
        final ActivityListener listener = activityListener;
        final Call call = currentCall;
        if (listener != null && call != null) {
            // The call screen is finished before the main screen is asked, on the main thread, to
            // show the call's info.
            dismissCallView();
            mainHandler.post(() -> listener.onShowCallInfo(call));
        }
    }

    public void requestNewSipCall() {
        ActivityListener listener = activityListener;
        if (listener != null) {
            mainHandler.post(listener::requestNewSipCall);
        }
    }

    /**
     * The next call placed is the transfer target: the current call waits on hold until the
     * transfer is completed.
     */
    public void requestSipTransfer() {
        ActivityListener listener = activityListener;
        if (listener != null) {
            // Set only when a main screen exists to pick the target; startCall reads and clears
            // it.
            transferPending = true;
            mainHandler.post(listener::requestSipTransfer);
        }
    }

    public void requestSipConference() {
        ActivityListener listener = activityListener;
        if (listener != null) {
            mainHandler.post(listener::requestSipConference);
        }
    }

    /**
     * The proximity sensor is off while a dialog shows, so the screen stays on for typing.
     */
    public void showDialogWithProximityChange(CallDialog dialog) {
        // Counted before show, so updateProximity already sees the dialog and releases the lock.
        dialogsShowing++;
        updateProximity();
        dialog.show();
    }

    public void dismissDialogWithProximityChange(DialogInterface dialog) {
        dialog.dismiss();
        // The floor at 0 means an extra dismiss can't leave the count negative.
        if (dialogsShowing > 0) {
            dialogsShowing--;
        }
        updateProximity();
    }

    public void addEndCallListener(EndCallListener listener) {
        synchronized (endCallListeners) {
            // Adding the same listener twice keeps one entry, so it is told once per ended call.
            if (!endCallListeners.contains(listener)) {
                endCallListeners.add(listener);
            }
        }
    }

    public void removeEndCallListener(EndCallListener listener) {
        synchronized (endCallListeners) {
            endCallListeners.remove(listener);
        }
    }

    // Calls

    public synchronized Call getCurrentCall() {
        return currentCall;
    }

    public synchronized Call getBackgroundCall() {
        return backgroundCall;
    }

    public synchronized Call getCall(int callId) {
        return calls.get(callId);
    }

    public synchronized boolean hasCalls() {
        return !calls.isEmpty();
    }

    public synchronized boolean hasBackgroundCalls() {
        return backgroundCall != null;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    public void clearMissedCallCount() {
        missedCallCount = 0;
    }

    public int getUnreadVoiceMailCount() {
        return unreadVoiceMailCount;
    }

    public void setUnreadVoiceMailCount(int unreadVoiceMailCount) {
        this.unreadVoiceMailCount = unreadVoiceMailCount;
        ActivityListener listener = activityListener;
        if (listener != null) {
            mainHandler.post(listener::onVoiceMailCountRefreshed);
        }
    }

    /**
     * Places a call to a number or SIP address; a call already in progress goes on hold in the
     * background. Returns null when the line refuses it or two calls are already up.
     */
    public Call startCall(String number, String roomName, boolean video) {
        Call call;
        synchronized (this) {
            // Refused when two calls are already up or the number is empty; no SIP call is started
            // then.
            if (backgroundCall != null || TextUtils.isEmpty(number)) {
                return null;
            }
            // Started while holding the controller's lock, so the new call is in the map before
            // any SIP report for it can be handled.
            IVoIPCall sipCall = voip().startOutgoingCall(buildSipUri(number), video);
            if (sipCall == null) {
                return null;
            }
            call = new Call(sipCall.getCallId(), number, false);
            call.setVideo(video);
            call.setCalling(true);
            call.setRoomCallName(roomName);
            // A number beginning with * or # marks the call as a feature access code.
            call.setFAC(number.startsWith("*") || number.startsWith("#"));
            call.setDisplayNumber(DrawableUtils.getContactIdentity(number));
            // The directory lookup matches the callee by these numbers.
            call.setAlternativeNumbers(new String[]{call.getDisplayNumber()});
            calls.put(call.getId(), call);
            if (currentCall != null) {
                // After requestSipTransfer, the call being replaced is kept as the transfer origin
                // for finalizeTransferTalkFirst.
                if (transferPending) {
                    transferOriginId = currentCall.getId();
                }
                // The previous call is held only if it was answered and isn't held already, then
                // it becomes the background call.
                holdIfActive(currentCall);
                backgroundCall = currentCall;
            }
            // Cleared even when no call was current, so a transfer request never carries over to a
            // later call.
            transferPending = false;
            currentCall = call;
        }
        // Audio, lookup, screen and listeners run outside the lock, after the call fields are
        // consistent.
        startAudio();
        lookUpCaller(call);
        showCallView();
        notifyCallsChanged(call, false);
        return call;
    }

    /**
     * Numbers get the account's SIP domain; SIP addresses pass unchanged.
     */
    private String buildSipUri(String number) {
        // Anything already a SIP URI or containing @ is used as an address; e.g. sip:a@b is
        // returned as is.
        if (number.startsWith("sip:") || number.contains("@")) {
            return number;
        }
        String domain = ucConfiguration.getDomain();
        // Phone numbers lose their separators, e.g. "12 34-56" becomes sip:123456@ plus the
        // domain, or just sip:123456 when no domain is configured.
        String user = AppUtils.isPhoneNumber(number) ? PhoneNumberUtils.stripSeparators(number) : number;
        return TextUtils.isEmpty(domain) ? "sip:" + user : "sip:" + user + "@" + domain;
    }

    private void lookUpCaller(final Call call) {
        CallInfoProvider provider = callInfoProvider;
        // No lookup for a conference, for an empty number, or before a provider is set.
        if (provider == null || TextUtils.isEmpty(call.getDisplayNumber()) || call.isConference()) {
            return;
        }
        provider.loadCallInfo(call.getDisplayNumber(), call.getDisplayName(), call.getAlternativeNumbers(),
                new CallInfoUpdateListener() {
                    @Override
                    public void onCallInfoUpdated(String displayName, String email, String company) {
                        // Only a non-empty name is applied and announced; email and company are
                        // not used.
                        if (!TextUtils.isEmpty(displayName)) {
                            call.setDisplayName(displayName);
                            notifyCallsChanged(call, false);
                        }
                    }
                });
    }

    private void holdIfActive(Call call) {
        // A ringing or already held call is left alone; the hold result only triggers a redraw,
        // since the held flag itself comes from onCallHeld.
        if (call.isAccepted() && !call.isOnHold()) {
            voip().holdCallWithListener(call.getId(), success -> notifyCallsChanged(call, false));
        }
    }

    public void acceptIncomingCall(int callId, boolean video) {
        Call call = getCall(callId);
        if (call == null) {
            return;
        }
        synchronized (this) {
            // Answering during another call holds that call and moves it behind; answering the
            // current call again swaps nothing.
            if (currentCall != null && currentCall != call) {
                holdIfActive(currentCall);
                backgroundCall = currentCall;
            }
            // Made current before the SIP accept, so the screen opened below shows this call.
            currentCall = call;
        }
        if (video) {
            voip().acceptIncomingVideoCall(callId);
        } else {
            voip().acceptIncomingAudioCall(callId);
        }
        startAudio();
        showCallView();
    }

    public void rejectCall(int callId) {
        synchronized (this) {
            // Recorded before rejecting, so the end report that follows is not counted as missed.
            declinedCalls.add(callId);
        }
        voip().rejectCall(callId);
    }

    public void sendDtmf(char symbol) {
        Call call = currentCall;
        if (call != null) {
            voip().sendDTMF(call.getId(), symbol);
        }
    }

    public void toggleHold() {
        final Call call = currentCall;
        // A call held by the other side can't be resumed from here, so the toggle does nothing.
        if (call == null || call.isRemoteHold()) {
            return;
        }
        // The callback only redraws; the hold flags change when the line reports the new state.
        IVoIPCall.HoldResumeFinish done = success -> notifyCallsChanged(call, false);
        if (call.isOnHold()) {
            voip().resumeCall(call.getId(), done);
        } else {
            voip().holdCallWithListener(call.getId(), done);
        }
    }

    public void executeMute() {
        Call call = currentCall;
        if (call == null) {
            return;
        }
        if (call.isMuted()) {
            voip().unmuteCall(call.getId());
        } else {
            voip().muteCall(call.getId());
        }
        // The flag flips right after the request, without waiting for a report, so the screen
        // shows the new mute state at once.
        call.setMuted(!call.isMuted());
        notifyCallsChanged(call, false);
    }

    public void endCall() {
        Call call = currentCall;
        if (call != null) {
            // The call stays in the map until the line reports its end through onCallEnded.
            voip().hangupCall(call.getId());
        }
    }

    /**
     * The background call comes forward and the current one waits on hold.
     */
    public void swapCalls() {
        Call front;
        synchronized (this) {
            if (backgroundCall == null) {
                return;
            }
            // The current call goes on hold before the pair changes places; below, the front call
            // is resumed only if it was held from this side.
            holdIfActive(currentCall);
            front = backgroundCall;
            backgroundCall = currentCall;
            currentCall = front;
        }
        if (front.isOnHold() && !front.isRemoteHold()) {
            voip().resumeCall(front.getId(), success -> notifyCallsChanged(front, false));
        }
        // Redraws now, and again once the resume completes.
        notifyCallsChanged(front, false);
    }

    /**
     * Joins both calls: into the conference when one of them is a conference, else into a new
     * conference call that replaces both.
     */
    public void mergeCalls(Activity caller) {
        synchronized (this) {
            if (currentCall == null || backgroundCall == null) {
                return;
            }
            Call current = currentCall;
            Call background = backgroundCall;
            // Merging into an existing conference adds the other call to it; merging two plain
            // calls asks the line for a new conference built from them.
            if (current.isConference() || background.isConference()) {
                Call conference = current.isConference() ? current : background;
                Call other = conference == current ? background : current;
                voip().addParticipantToConferenceWithID(conference.getId(), new int[]{other.getId()});
                // The local participant list is updated without waiting for the line.
                conference.addParticipant(toParticipant(other));
                currentCall = conference;
                backgroundCall = null;
                // A held conference, such as one that was the background call, is resumed so it is
                // live again as the only call.
                if (conference.isOnHold()) {
                    voip().resumeCall(conference.getId(), success -> notifyCallsChanged(conference, false));
                }
            } else {
                IVoIPConferenceCall sipConference = voip().startConferenceCallWithCalls(current.getId(),
                        new int[]{background.getId()}, current.isVideo());
                // If the line refuses, both calls stay as they were.
                if (sipConference == null) {
                    return;
                }
                Call conference = new Call(sipConference.getCallId(), "", false);
                conference.setConference(true);
                conference.setVideo(current.isVideo());
                conference.setDisplayName(getContext().getString(R.string.call_conference));
                conference.addParticipant(toParticipant(current));
                conference.addParticipant(toParticipant(background));
                // Only the conference is added; the two joined calls stay in the map until the
                // line reports their end.
                calls.put(conference.getId(), conference);
                currentCall = conference;
                backgroundCall = null;
            }
        }
        // Read after the lock is released: the merged conference, or the unchanged current call
        // when the line refused.
        notifyCallsChanged(currentCall, false);
    }

    private Contact toParticipant(Call call) {
        // Copies name and number as they are now; later changes to the call don't reach the
        // participant.
        Contact participant = new Contact();
        participant.setName(call.getDisplayName());
        participant.setDisplayName(call.getDisplayName());
        participant.setWorkNumber(call.getDisplayNumber());
        return participant;
    }

    public synchronized boolean hasTransferTalkFirstCalls() {
        // The map check makes an origin whose call has gone read as false.
        return transferOriginId != -1 && calls.containsKey(transferOriginId);
    }

    /**
     * Hands the call that waited on hold to the party of the current call.
     */
    public void finalizeTransferTalkFirst(Activity caller) {
        Call call = currentCall;
        int originId = transferOriginId;
        // Skipped when there is no origin or the origin is itself current; the id is cleared
        // before the request, so a second call sends nothing.
        if (call != null && originId != -1 && originId != call.getId()) {
            transferOriginId = -1;
            voip().transferCall(originId, call.getId());
        }
    }

    public void startTransferToBackgroundCall(Activity caller) {
        Call call = currentCall;
        Call target = backgroundCall;
        if (call != null && target != null) {
            voip().transferCall(call.getId(), target.getId());
        }
    }

    /**
     * Moves the current call to another number, such as the user's mobile.
     */
    public void startDirectTransfer(Activity caller, String number) {
        Call call = currentCall;
        if (call != null && !TextUtils.isEmpty(number)) {
            // The number goes through buildSipUri, so a plain number gets the account's domain.
            voip().transferCall(call.getId(), buildSipUri(number));
        }
    }

    /**
     * Parking transfers the current call to the account's call park code.
     */
    public boolean parkCurrentCall() {
        Call call = currentCall;
        String fac = getFacCallPark();
        if (call == null || TextUtils.isEmpty(fac)) {
            return false;
        }
        // True means the transfer was requested, not that the park succeeded.
        voip().transferCall(call.getId(), buildSipUri(fac));
        return true;
    }

    public void swapCamera() {
        Call call = currentCall;
        if (call != null) {
            voip().swapCamera(call.getId());
        }
    }

    public void addVideo() {
        Call call = currentCall;
        if (call != null) {
            voip().addVideo(call.getId());
        }
    }

    public void executeRemoveVideo() {
        Call call = currentCall;
        if (call != null) {
            voip().removeVideo(call.getId());
        }
    }

    /**
     * A video call is heard through the speaker unless Bluetooth carries it.
     */
    public void acceptVideoUpgrade() {
        if (!isAudioThroughBluetooth()) {
            audioThroughSpeaker();
        }
    }

    public boolean hasJoinedRoom(Call call) {
        return call != null && call.isRoomCall() && call.isAccepted();
    }

    /**
     * Reconnecting counts as handover only while a call is up.
     */
    public boolean isInHandover() {
        return reconnecting && currentCall != null;
    }

    public boolean isTransferEnabled() {
        return ucConfiguration.isTransferEnabled();
    }

    public boolean isConferenceEnabled() {
        return ucConfiguration.isConferenceEnabled();
    }

    public boolean isCallParkEnabled() {
        // Needs both the configuration switch and a park code from the line.
        return ucConfiguration.isCallParkEnabled() && !TextUtils.isEmpty(getFacCallPark());
    }

    public boolean canAddParticipants() {
        Call call = currentCall;
        return call != null && call.isConference() && call.isAccepted() && ucConfiguration.isConferenceEnabled();
    }

    public boolean canAddVideo() {
        Call call = currentCall;
        // Only for an answered, non-conference audio call, with video allowed by the
        // configuration.
        return call != null && call.isAccepted() && !call.isVideo() && !call.isConference()
                && ucConfiguration.isVideoEnabled();
    }

    /**
     * A conference is named as such; other calls by name, else by number. No call, no name.
     */
    public String getDisplayName(Call call) {
        if (call == null) {
            return null;
        }
        // Room calls show the room name first, even when a display name is set.
        if (call.isRoomCall()) {
            return call.getRoomCallName();
        }
        if (!TextUtils.isEmpty(call.getDisplayName())) {
            // Names pass through VoIPManager.localizationString; mergeCalls sets a conference's
            // name from a string resource.
            return VoIPManager.localizationString(call.getDisplayName());
        }
        return call.getDisplayNumber();
    }

    public String getDisplayNumber(Call call) {
        // Conferences show no number.
        return call.isConference() ? "" : call.getDisplayNumber();
    }

    // Reports from the SIP line (VoIPManager looper thread)

    public void onConnectionStateChanged(boolean reconnecting) {
        // Feeds isInHandover; the redraw with a null call reports the current call.
        this.reconnecting = reconnecting;
        notifyCallsChanged(null, false);
    }

    /**
     * With two calls up already, a third is turned away as busy.
     */
    public void onIncomingCall(int callId, String remoteUri, String remoteName, boolean video) {
        // The busy rejection happens before any Call is made, so that call never enters the map or
        // the missed count.
        if (hasBackgroundCalls()) {
            voip().rejectCall(callId);
            return;
        }
        // The remote URI gives the display number, which is also the lone alternative number for
        // the directory lookup and the avatar search.
        final Call call = new Call(callId, DrawableUtils.getContactIdentity(remoteUri), true);
        call.setDisplayName(remoteName);
        call.setAlternativeNumbers(new String[]{call.getDisplayNumber()});
        call.setCalling(true);
        call.setVideo(video);
        synchronized (this) {
            calls.put(callId, call);
        }
        lookUpCaller(call);
        // Posted because this report arrives off the main thread and the dialog must be shown on
        // it.
        mainHandler.post(() -> showIncomingCallDialog(call));
    }

    public void onCallActive(int callId) {
        Call call;
        synchronized (this) {
            call = calls.get(callId);
            if (call == null) {
                return;
            }
            // Every active report clears ringing and hold; the start time is set only the first
            // time, so after a resume the timer still counts from the answer.
            call.setCalling(false);
            call.setAccepted(true);
            call.setOnHold(false, false);
            if (call.getStartTime() == 0) {
                call.setStartTime(System.currentTimeMillis());
            }
        }
        startCallTimer();
        notifyCallsChanged(call, false);
    }

    public void onCallHeld(int callId, boolean remote) {
        Call call = getCall(callId);
        if (call != null) {
            // remote says whether the other side held it; setOnHold keeps remote hold only while
            // the call is held.
            call.setOnHold(true, remote);
            notifyCallsChanged(call, false);
        }
    }

    public void onCallMediaChanged(int callId, boolean video) {
        Call call = getCall(callId);
        if (call != null) {
            call.setVideo(video);
            notifyCallsChanged(call, false);
        }
    }

    public void onVideoUpgradeRequested(int callId, VideoUpgradeListener listener) {
        Call call = getCall(callId);
        // Without a call screen the upgrade is declined at once, so the far end isn't left
        // waiting.
        CallEventsListener screen = fragmentListener;
        if (call == null) {
            return;
        }
        if (screen != null) {
            screen.createVideoAcceptDialog(call, listener);
        } else {
            listener.onDeclined();
        }
    }

    /**
     * The background call moves forward when the current one ends; the screen closes with the
     * last call.
     */
    public void onCallEnded(int callId) {
        Call call;
        boolean last;
        synchronized (this) {
            // Removing first makes a repeated end report for the same id return here with no
            // effect.
            call = calls.remove(callId);
            if (call == null) {
                return;
            }
            if (call == currentCall) {
                // e.g. with call 3 current and call 7 behind it, ending 3 leaves 7 current and
                // nothing behind.
                currentCall = backgroundCall;
                backgroundCall = null;
            } else if (call == backgroundCall) {
                backgroundCall = null;
            }
            if (callId == transferOriginId) {
                transferOriginId = -1;
            }
            // Missed means incoming, never answered and not declined here; declinedCalls.remove
            // both checks the id and forgets it.
            if (call.isIncoming() && !call.isAccepted() && !declinedCalls.remove(callId)) {
                missedCallCount++;
            }
            last = calls.isEmpty();
        }
        // Closes the prompt if it belongs to the ended call, on the main thread where it was
        // shown.
        mainHandler.post(() -> {
            if (incomingCallDialog != null && incomingCallId == callId) {
                dismissDialogs();
            }
        });
        // Only after the last call: the video dialog, audio mode, pending view and call screen are
        // all reset.
        if (last) {
            CallEventsListener screen = fragmentListener;
            if (screen != null) {
                screen.removeVideoAcceptDialog();
            }
            stopAudio();
            callViewPending = false;
            mainHandler.post(this::dismissCallView);
        }
        List<EndCallListener> listeners;
        synchronized (endCallListeners) {
            // Copied so listeners can add or remove themselves while being called.
            listeners = new ArrayList<>(endCallListeners);
        }
        for (EndCallListener listener : listeners) {
            listener.onCallEnded();
        }
        // Called last, so the main screen hears ended=true after state and audio are reset.
        notifyCallsChanged(call, true);
    }

    /**
     * Redraws the call screen and tells the main screen; call is the call that changed, or null
     * when only the line changed.
     */
    public void notifyCallsChanged(final Call call, final boolean ended) {
        refreshCallView();
        // Proximity is re-evaluated on every change, since answering, video and the speaker all
        // affect it.
        updateProximity();
        final ActivityListener listener = activityListener;
        // With a null call the current call is reported; with no current call either, the main
        // screen isn't told.
        final Call changed = call != null ? call : currentCall;
        if (listener != null && changed != null) {
            mainHandler.post(() -> listener.onCallStateChanged(changed, ended));
        }
    }

    private void showIncomingCallDialog(final Call call) {
        Activity host = activity;
        // A call that ended before this posted task ran gets no prompt.
        if (getCall(call.getId()) == null) {
            return;
        }
        // With no usable screen the call is kept for attach, which prompts it later.
        if (host == null || host.isFinishing()) {
            incomingCallId = call.getId();
            callViewPending = true;
            return;
        }
        String caller = getDisplayName(call);
        // Not cancelable, so the prompt closes only through a button or dismissDialogs.
        final CallDialog dialog = new CallDialog.Builder(host)
                .setTitle(R.string.call_incoming)
                .setMessage(TextUtils.isEmpty(caller) ? call.getDisplayNumber() : caller)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, (d, which) -> {
                    // Cleared before dismissing, so dismissDialogs and onCallEnded don't dismiss
                    // the prompt a second time.
                    incomingCallDialog = null;
                    dismissDialogWithProximityChange(d);
                    acceptIncomingCall(call.getId(), false);
                })
                .setNegativeButton(R.string.decline, (d, which) -> {
                    incomingCallDialog = null;
                    dismissDialogWithProximityChange(d);
                    rejectCall(call.getId());
                })
                .create();
        // Shown through the proximity helper, so the screen stays on while the prompt is open.
        incomingCallDialog = dialog;
        incomingCallId = call.getId();
        showDialogWithProximityChange(dialog);
    }

    /**
     * Closes the module's dialogs, such as an incoming call prompt left open.
     */
    public void dismissDialogs() {
        CallDialog dialog = incomingCallDialog;
        if (dialog != null) {
            // Cleared first, so a second call finds nothing to dismiss.
            incomingCallDialog = null;
            dismissDialogWithProximityChange(dialog);
        }
    }

    // Timer

    public void startCallTimer() {
        // Removing first keeps a single timer running however often this is called.
        mainHandler.removeCallbacks(timerRunnable);
        mainHandler.post(timerRunnable);
    }

    private static String formatDuration(long millis) {
        // Whole seconds, truncated; under an hour the form is mm:ss, e.g. 75 500 ms gives 01:15,
        // while 3 725 000 ms gives 1:02:05, and Locale.US keeps the digits ASCII in any device
        // language.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // Audio route

    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void startAudio() {
        AudioManager audio = audioManager();
        // Only on the first switch into call mode, so a second call keeps the route already
        // chosen; tablets start on the speaker.
        if (audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            speakerOn = isHandsetDisabledModel();
            audio.setSpeakerphoneOn(speakerOn);
        }
    }

    private void stopAudio() {
        AudioManager audio = audioManager();
        // Returns Bluetooth, speaker and mode to normal and resets the speaker flag for the next
        // call.
        audio.stopBluetoothSco();
        audio.setBluetoothScoOn(false);
        audio.setSpeakerphoneOn(false);
        audio.setMode(AudioManager.MODE_NORMAL);
        speakerOn = false;
    }

    public boolean getSpeakerOn() {
        return speakerOn;
    }

    public boolean isBluetoothDeviceAvailable() {
        // getDevices needs API 23, so older devices report no Bluetooth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (AudioDeviceInfo device : audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    public boolean isAudioThroughBluetooth() {
        return audioManager().isBluetoothScoOn();
    }

    public void audioThroughSpeaker() {
        AudioManager audio = audioManager();
        // Each route turns the other two off, and speakerOn mirrors the speaker only.
        audio.stopBluetoothSco();
        audio.setBluetoothScoOn(false);
        audio.setSpeakerphoneOn(true);
        speakerOn = true;
        notifyCallsChanged(null, false);
    }

    public void audioThroughHandset() {
        AudioManager audio = audioManager();
        audio.stopBluetoothSco();
        audio.setBluetoothScoOn(false);
        audio.setSpeakerphoneOn(false);
        speakerOn = false;
        notifyCallsChanged(null, false);
    }

    public void audioThroughBluetooth() {
        AudioManager audio = audioManager();
        audio.setSpeakerphoneOn(false);
        audio.startBluetoothSco();
        audio.setBluetoothScoOn(true);
        speakerOn = false;
        notifyCallsChanged(null, false);
    }

    public void switchSpeakerphone() {
        // Tablets stay on the speaker, since there is no handset to switch to.
        if (speakerOn && !isHandsetDisabledModel()) {
            audioThroughHandset();
        } else {
            audioThroughSpeaker();
        }
    }

    /**
     * The screen turns off at the ear during an answered audio call on the handset, except while
     * a dialog is open.
     */
    private synchronized void updateProximity() {
        Call call = currentCall;
        // e.g. an answered audio call on the handset with no dialog open wants the lock; turning
        // on the speaker or opening a dialog releases it.
        boolean wanted = call != null && call.isAccepted() && !call.isVideo() && !speakerOn && dialogsShowing == 0;
        if (proximityLock == null) {
            PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // Devices without the proximity wake lock level are skipped; the lock is made once and
            // then reused.
            if (power == null || !power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return;
            }
            proximityLock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "iris:call");
        }
        // Acquired or released only when the wanted state changes, so each acquire is matched by
        // one release.
        if (wanted && !proximityLock.isHeld()) {
            proximityLock.acquire();
        } else if (!wanted && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }

    // Avatars

    public ColorProvider getColorProvider() {
        return colorProvider;
    }

    public void displayDefaultImage(ImageView view) {
        Context viewContext = view.getContext();
        view.setImageDrawable(DrawableUtils.tintedDrawable(viewContext, R.drawable.avatar_default,
                colorProvider.resolve(viewContext)));
    }

    public void displayRoomImage(Call call, ImageView view) {
        Context viewContext = view.getContext();
        view.setImageDrawable(DrawableUtils.tintedDrawable(viewContext, R.drawable.avatar_room,
                colorProvider.resolve(viewContext)));
    }

    /**
     * Shows the stored avatar of the number or of one of its alternatives, else the default
     * image.
     */
    public void displayImage(String name, String number, String[] alternativeNumbers, ImageView view) {
        List<String> identities = new ArrayList<>();
        identities.add(number);
        if (alternativeNumbers != null) {
            for (String alternative : alternativeNumbers) {
                identities.add(alternative);
            }
        }
        // The number is tried first, then each alternative in order; empty entries are skipped.
        for (String identity : identities) {
            if (TextUtils.isEmpty(identity)) {
                continue;
            }
            File file = ContactsManager.getInstance().getAvatarFile(DrawableUtils.getContactIdentity(identity));
            if (file != null && file.exists()) {
                // A file that can't be decoded falls through to the next identity.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    view.setContentDescription(name);
                    return;
                }
            }
        }
        displayDefaultImage(view);
        // The content description is set either way, for accessibility.
        view.setContentDescription(name);
    }

    /**
     * The colour of the call screen's images.
     */
    public static class ColorProvider {

        /**
         * Resolved against each view's own context, so a configuration-specific colour resource is
         * picked for that view.
         */
        public int resolve(Context context) {
            return ContextCompat.getColor(context, R.color.CallPrimaryText);
        }
    }
}
