/*
 * Wraps the calling module's CallController singleton for the app's screens. attachActivity has to
 * run first. It attaches the main activity, sets the call info provider, marks the manager
 * initialized and starts the SIP line on a worker thread. logoutIfActive and release tear this
 * down again. Besides the user profile, the only state kept here is the call chooser and the
 * voicemail timer, which dismissDialogs and cancelTimer clear. Calls, counts and configuration
 * live in CallController and UCConfiguration, and every query here reads them afresh.
 */
package org.belrito.iris.callinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ListView;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.OptionAdapter;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.dialing.DialOptions;
import com.belrito.android.common.push.CallPushRegistration;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.address.CallTarget;
import com.belrito.android.xsilibrary.address.SipAddress;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UvsServiceInfo;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's door to the calling module: places calls and conferences, shows the call screen and
 * the call chooser, keeps the voicemail and missed call counts, and answers what the module
 * allows. getInstance always gives the manager; isManagerInitialized tells whether a screen has
 * attached to it.
 */
public class CallingModuleManager {

    private static final String TAG = "CallingModuleManager";
    private static final String KEY_VM_REFRESHED = "KEY_VISUAL_VM_LAST_REFRESHED_TIME";

    private static CallingModuleManager instance;

    /**
     * A main-thread handler that runs the voicemail timer. The network reads the timer triggers
     * run on their own threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by attachActivity. logoutIfActive does nothing until it is true.
     */
    private boolean initialized;
    private UserProfileData userProfile;
    private CallUiHelper callUiHelper;
    /**
     * The chooser opened by showSecondCallDialog, or null. It is kept so dismissDialogs can close
     * it.
     */
    private CallDialog callChooser;
    private Runnable voiceMailTimer;

    private CallingModuleManager() {
    }

    public static synchronized CallingModuleManager getInstance() {
        if (instance == null) {
            instance = new CallingModuleManager();
        }
        return instance;
    }

    public static synchronized boolean isManagerInitialized() {
        // Also false before getInstance has ever been called.
        return instance != null && instance.initialized;
    }

    /**
     * At sign-out: ends the calls, takes the SIP line down and removes the push registration.
     */
    public static void logoutIfActive() {
        if (!isManagerInitialized()) {
            return;
        }
        CallingModuleManager manager = getInstance();
        // The timer stops on the calling thread before the shutdown, so no voicemail refresh
        // starts during sign-out.
        manager.cancelTimer();
        manager.userProfile = null;
        // Shutdown and push deregistration run on a new thread, so the caller does not wait for
        // them.
        new Thread(() -> {
            CallController.getInstance().shutdown();
            CallPushRegistration.deregisterPushAsync();
        }).start();
    }

    private CallController controller() {
        return CallController.getInstance();
    }

    public CallController getCallController() {
        return controller();
    }

    // Screens

    /**
     * The activity becomes the module's main screen, and the SIP line is started for the signed
     * in user.
     */
    public void attachActivity(Activity activity) {
        controller().attach(activity);
        controller().setCallInfoProvider(new CallInfoLoader());
        initialized = true;
        reinitializeCalls();
    }

    /**
     * Follows the main screen's lifecycle and passes on the intents meant for the module.
     */
    public CallUiHelper getCallUiHelper(Activity activity) {
        // A helper is bound to one activity. A different activity gets a new helper, and the old
        // one is dropped.
        if (callUiHelper == null || callUiHelper.activity != activity) {
            callUiHelper = new CallUiHelper(activity);
        }
        return callUiHelper;
    }

    /**
     * The activity that came back to the front takes the module's screen again and the call
     * timer runs on.
     */
    public void startCallUiThread(Activity activity) {
        controller().attach(activity);
        // The call timer restarts only when a call exists.
        if (isCallInProgress()) {
            controller().startCallTimer();
        }
    }

    public void resumeCallUi() {
        if (isCallInProgress()) {
            controller().refreshCallView();
        }
    }

    /**
     * The main screen goes away; when the app is closing, no call runs and calls reach the
     * device by push, the SIP line signs out.
     */
    public void release(boolean isStopping) {
        Activity activity = controller().getActivity();
        // Detaches only when an activity is attached.
        if (activity != null) {
            controller().detach(activity);
        }
        dismissDialogs();
        cancelTimer();
        // The SIP line is taken down only when the app is stopping, no call is up and push is
        // registered. Incoming calls then still reach the device by push. For example, stopping
        // with a call on hold keeps the line up.
        if (isStopping && !isCallInProgress() && controller().isPushRegistered()) {
            new Thread(() -> controller().getSipCallManager().getVoIPManager().disconnectSip()).start();
        }
    }

    /**
     * Reads the calling configuration again and starts the SIP line, unless a call is up; then
     * brings the push registration up to date.
     */
    public void reinitializeCalls() {
        // While a call is up nothing is reloaded. Callers such as updateCallSettings and
        // loadDualPersonaOption then leave the line as it was.
        if (isCallInProgress()) {
            return;
        }
        new Thread(() -> {
            boolean started = controller().loadConfiguration();
            Logger.d(TAG, "SIP line started " + started);
            // With audio on, the full push registration is refreshed. With audio off but
            // isMwiEnabled true, only refreshMwiPushAsync runs. Otherwise no push is refreshed.
            if (controller().isAudioEnabled()) {
                CallPushRegistration.refreshPushAsync();
            } else if (controller().getUCConfiguration().isMwiEnabled()) {
                CallPushRegistration.refreshMwiPushAsync();
            }
        }).start();
    }

    /**
     * The outgoing call option changed; choosing VoIP starts the line if it is not up.
     */
    public void updateCallSettings() {
        // The line restarts only for a switch to option 3 while it is not up. Any other change
        // leaves the line alone.
        if (CallSettings.getInstance().getOutgoingCallOption() == 3 && !isVoipEnabled()) {
            reinitializeCalls();
        }
    }

    /**
     * The calling identity changed, so the line takes the configuration again.
     */
    public void loadDualPersonaOption() {
        reinitializeCalls();
    }

    public boolean isCallViewPending() {
        return controller().isCallViewPending();
    }

    public void showCallView() {
        controller().showCallView();
    }

    /**
     * Shows the call screen on the current call.
     */
    public void showXsiCall() {
        controller().showCallView();
    }

    public void dismissCallView() {
        controller().dismissCallView();
    }

    public void refreshCallView() {
        controller().refreshCallView();
    }

    public void dismissDialogs() {
        controller().dismissDialogs();
        if (callChooser != null) {
            callChooser.dismiss();
            callChooser = null;
        }
    }

    /**
     * Lists both calls; the one picked comes to the front on the call screen.
     */
    public void showSecondCallDialog() {
        Activity activity = controller().getActivity();
        final Call current = controller().getCurrentCall();
        final Call background = controller().getBackgroundCall();
        // Without a screen or a current call there is nothing to choose.
        if (activity == null || current == null) {
            return;
        }
        // With only one call, the chooser is skipped and the call screen opens directly.
        if (background == null) {
            showCallView();
            return;
        }
        ArrayList<OptionItem> items = new ArrayList<>();
        // Each option's value is its call's id, which the click handler compares with the
        // background call.
        items.add(new OptionItem(controller().getDisplayName(current), current.getId()));
        items.add(new OptionItem(controller().getDisplayName(background), background.getId()));
        final OptionAdapter adapter = new OptionAdapter(activity, items);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Any earlier chooser is closed first, so only one is ever showing.
        dismissDialogs();
        final CallDialog dialog = new CallDialog.Builder(activity)
                .setTitle(R.string.call_choose)
                .setView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            OptionItem option = adapter.getOption(position);
            dialog.dismiss();
            callChooser = null;
            // Picking the background call swaps it to the front. Picking the current one just
            // reopens the call screen.
            if (option != null && option.getValue() == background.getId()) {
                controller().swapCalls();
            }
            showCallView();
        });
        // Stored after the click handler is set, so hasCallChooser reports it while it shows.
        callChooser = dialog;
        dialog.show();
    }

    public boolean hasCallChooser() {
        return callChooser != null && callChooser.isShowing();
    }

    // Calls

    public boolean isCallInProgress() {
        return controller().hasCalls();
    }

    public boolean hasSecondCall() {
        return controller().hasBackgroundCalls();
    }

    /**
     * True when a call with the same number is already up.
     */
    public boolean hasConflictingCall(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Example: "020 7946-0000" becomes "02079460000" and matches a call dialed as "020 7946
        // 0000". The display number is compared without stripping.
        String plain = PhoneNumberUtils.stripSeparators(number);
        Call[] calls = {controller().getCurrentCall(), controller().getBackgroundCall()};
        for (Call call : calls) {
            if (call != null && (plain.equals(PhoneNumberUtils.stripSeparators(call.getOriginalDialedNumber()))
                    || plain.equals(call.getDisplayNumber()))) {
                return true;
            }
        }
        return false;
    }

    public void startVoiceCall(String number) {
        controller().startCall(number, null, false);
    }

    public void startVideoCall(String number) {
        controller().startCall(number, null, true);
    }

    public void startVoiceConference(String number, String conferenceId, String securityPin) {
        startConference(number, conferenceId, securityPin, false);
    }

    public void startVideoConference(String number, String conferenceId, String securityPin) {
        startConference(number, conferenceId, securityPin, true);
    }

    /**
     * A room is dialled at its bridge address; the room keeps the number as its name.
     */
    private void startConference(String number, String conferenceId, String securityPin, boolean video) {
        SipAddress address = buildCallerInfo(number, conferenceId, securityPin, null);
        // The SIP URI is what gets dialed. The plain number is passed along as the room's name.
        controller().startCall(address.toSipUri(), number, video);
    }

    public void sendDtmf(char symbol) {
        controller().sendDtmf(symbol);
    }

    /**
     * With no link type, "call" (or no action) dials the first target.
     */
    public void handleDeepLink(String action, List<String> targets) {
        // The action is not read. An empty or null target list, or VoIP being off, does nothing,
        // and targets after the first are ignored.
        if (targets != null && !targets.isEmpty() && isVoipEnabled()) {
            startVoiceCall(targets.get(0));
        }
    }

    public String getRoomName(Call call) {
        return call != null && call.isRoomCall() ? call.getRoomCallName() : null;
    }

    public void addEndCallListener(EndCallListener listener) {
        controller().addEndCallListener(listener);
    }

    public void removeEndCallListener(EndCallListener listener) {
        controller().removeEndCallListener(listener);
    }

    // What the module allows

    public boolean isVoipEnabled() {
        return controller().isAudioEnabled();
    }

    public boolean isVideoEnabled() {
        return isVoipEnabled() && controller().getUCConfiguration().isVideoEnabled();
    }

    /**
     * The dial pad is off while the user has turned every calling option off (option 4).
     */
    public boolean isDialpadDisabled() {
        return DialOptions.getCurrentOption() == 4;
    }

    public boolean isUvsSupported() {
        return controller().getUCConfiguration().isUvsEnabled();
    }

    public boolean isMyRoomJoinEnabled() {
        return isVoipEnabled() && controller().getUCConfiguration().isMyRoomJoinEnabled();
    }

    public boolean isRoomStartEnabled() {
        return isVoipEnabled() && controller().getUCConfiguration().isRoomStartEnabled();
    }

    // Rooms and bridges

    /**
     * The bridge an address dials: "UVS" for the account's video bridge, "Meet-me" for one of its
     * Meet-me bridges, else "Other".
     */
    public String getConferenceType(String number) {
        UCConfiguration configuration = controller().getUCConfiguration();
        // Example: "0800 123" is stripped to "0800123". If UVS is on and that is its number, the
        // result is "UVS"; if it is in the Meet-me list, "Meet-me"; otherwise "Other". UVS is
        // checked first, so a number in both lists counts as "UVS". A null number becomes "".
        String plain = TextUtils.isEmpty(number) ? "" : PhoneNumberUtils.stripSeparators(number);
        if (configuration.isUvsEnabled() && plain.equals(configuration.getUvsNumber())) {
            return "UVS";
        }
        if (configuration.getMeetMeNumbers().contains(plain)) {
            return "Meet-me";
        }
        return "Other";
    }

    /**
     * A null type is taken from the bridge the number belongs to.
     */
    public SipAddress buildCallerInfo(String number, String conferenceId, String securityPin, String type) {
        SipAddress address = new SipAddress();
        // Nulls become empty strings, so buildUri always has four values to read. It runs last so
        // the URI reflects every field set here.
        address.setNumber(number != null ? number : "");
        address.setConferenceId(conferenceId != null ? conferenceId : "");
        address.setPin(securityPin != null ? securityPin : "");
        address.setType(type != null ? type : getConferenceType(number));
        address.buildUri();
        return address;
    }

    public boolean hasMeetMeBridges() {
        return !controller().getUCConfiguration().getMeetMeNumbers().isEmpty();
    }

    /**
     * The account's first Meet-me bridge; null without one.
     */
    public CallTarget getMeetMeBridge() {
        List<String> numbers = controller().getUCConfiguration().getMeetMeNumbers();
        if (numbers.isEmpty()) {
            return null;
        }
        // Only the first number is used. The type is given, so getConferenceType is not consulted.
        SipAddress address = buildCallerInfo(numbers.get(0), null, null, "Meet-me");
        return new CallTarget(address, address.toSipUri(), address.getNumber(), address.getPin());
    }

    /**
     * The account's video bridge; null when it has none.
     */
    public UvsServiceInfo getUvsServiceInfo() {
        UCConfiguration configuration = controller().getUCConfiguration();
        if (!configuration.isUvsEnabled() || TextUtils.isEmpty(configuration.getUvsNumber())) {
            return null;
        }
        return new UvsServiceInfo(configuration.getUvsNumber(), "", new ArrayList<>());
    }

    // People

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * The directory name of the user with that number; asks the XSI server, so it blocks.
     */
    public String getDirectoryName(String number) {
        XsiSessionManager session = XsiSessionManager.getInstance();
        // A null session or an empty number skips the lookup and returns null.
        Contact contact = session != null && !TextUtils.isEmpty(number) ? session.findContactByNumber(number) : null;
        return contact != null ? contact.getName() : null;
    }

    /**
     * Searches the directories for the call's number and tells the listener the best match (or no
     * contact) through onContactsChanged.
     */
    public void lookupContact(final CallInfoLoader.CachedCallInfo info, final DirectoryListener listener, boolean remote) {
        // The caller's listener is wrapped. onContactsFetched results are dropped, and only
        // onContactsChanged is passed on, with at most one best match.
        ContactsManager.getInstance().dispatchSearch(remote, info.getNumber(), null, new DirectoryListener() {
            @Override
            public void onContactsFetched(ArrayList<Contact> updatedList, String searchText, AccountType source, int total) {
            }

            @Override
            public void onContactsChanged(ArrayList<Contact> updatedList, List<AccountType> sources, String searchText) {
                ArrayList<Contact> found = new ArrayList<>();
                Contact match = updatedList != null ? ContactsManager.getInstance().findSearchMatch(updatedList, info) : null;
                if (match != null) {
                    found.add(match);
                }
                // Also called when nothing matched, with an empty list, so the caller hears about
                // a search that found nothing.
                listener.onContactsChanged(found, sources, searchText);
            }

            @Override
            public void onError(XsiException cause) {
                listener.onError(cause);
            }
        }, 1, false);
    }

    // Voicemail and missed calls

    /**
     * Visual voicemail needs the user's voice messaging and the configuration's consent.
     */
    public boolean isVisualVoiceMailEnabled() {
        return CallSettings.getInstance().isVoiceMessagingEnabled()
                && controller().getUCConfiguration().isVisualVoicemailEnabled();
    }

    public String getVoiceMailCenterNumber() {
        return controller().getUCConfiguration().getVoiceMailCenterNumber();
    }

    public int getUnreadVoiceMailCount() {
        return controller().getUnreadVoiceMailCount();
    }

    public int getMissedCallCount() {
        return controller().getMissedCallCount();
    }

    public void refreshVoiceMailIfStale(long maxAgeMillis) {
        if (isVisualVoiceMailEnabled()
                && System.currentTimeMillis() - PreferenceUtil.getVisualVmLastRefreshedTime() >= maxAgeMillis) {
            refreshVoiceMail();
        }
    }

    /**
     * Refreshes the voicemail count now and then every periodMillis, until the main screen is
     * released.
     */
    public void startTimer(final long periodMillis) {
        // Any earlier timer is removed first, so at most one runnable is ever posted.
        cancelTimer();
        voiceMailTimer = new Runnable() {
            @Override
            public void run() {
                if (isVisualVoiceMailEnabled()) {
                    refreshVoiceMail();
                }
                // Reposts itself even while visual voicemail is off, so switching it on is picked
                // up on the next tick.
                handler.postDelayed(this, periodMillis);
            }
        };
        // The first run is posted immediately, not after one period.
        handler.post(voiceMailTimer);
    }

    private void cancelTimer() {
        if (voiceMailTimer != null) {
            handler.removeCallbacks(voiceMailTimer);
            voiceMailTimer = null;
        }
    }

    private void refreshVoiceMail() {
        new Thread(() -> {
            // Runs on a new thread because the XSI request blocks. Without a request manager,
            // nothing is done.
            XsiRequestManager xsi = controller().getXsiRequestManager();
            if (xsi == null) {
                return;
            }
            try {
                HashMap<String, String> counts = xsi.fetchVoiceMailCounts();
                // The unread count comes from the "new" entry. A missing or empty entry counts as
                // 0.
                String unread = counts != null ? counts.get("new") : null;
                // The time is recorded only after the request succeeded. On an XsiException the
                // failure is logged and the count stays as it was.
                PreferenceUtil.setUserLong(KEY_VM_REFRESHED, System.currentTimeMillis());
                controller().setUnreadVoiceMailCount(TextUtils.isEmpty(unread) ? 0 : Integer.parseInt(unread));
            } catch (XsiException e) {
                Logger.error(TAG, "Can't read the voicemail count", e);
            }
        }).start();
    }

    /**
     * Follows the main screen: the call screen waits while the screen is away, and shows once it
     * is back. It also takes the module's intents: missed calls open the call log, voicemail the
     * voicemail.
     */
    public static class CallUiHelper {

        private final Activity activity;

        CallUiHelper(Activity activity) {
            this.activity = activity;
        }

        public void resume() {
            // Re-attaching on resume makes this activity the module's screen again, even if
            // another activity took that role in the meantime.
            CallController.getInstance().attach(activity);
            CallController.getInstance().setUiResumed(true);
        }

        public void pause() {
            CallController.getInstance().setUiResumed(false);
        }

        public void postResume() {
            // A call view requested while the screen was away is shown now.
            if (CallController.getInstance().isCallViewPending()) {
                CallController.getInstance().showCallView();
            }
        }

        public void handleIntent(Intent intent) {
            // Only an activity that implements ActivityListener can act on these intents.
            if (intent == null || !(activity instanceof ActivityListener)) {
                return;
            }
            ActivityListener listener = (ActivityListener) activity;
            if ("action_missed_calls".equalsIgnoreCase(intent.getAction())) {
                // The missed call count is cleared before the call log opens.
                CallController.getInstance().clearMissedCallCount();
                listener.onShowCallLog();
            } else if ("action_voicemail".equalsIgnoreCase(intent.getAction())) {
                listener.onShowVoiceMail();
            }
        }
    }
}
