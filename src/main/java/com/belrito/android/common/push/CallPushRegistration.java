/*
 * Keeps this device's push notification registration with the XSI server in step with the current
 * user. Public entry points either run directly or hand a shared Function0 action to a new daemon
 * thread, and those actions call back into the public methods. The shared state is the stored push
 * id and registration time in PushSettings. Both are cleared before any delete is sent and are set
 * only when a registration callback reports status 0. Replacing a registration is a chain: delete
 * the stored id, then, from the delete callback on a fresh thread, run the next action, which
 * registers the new id.
 */
package com.belrito.android.common.push;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushSettings;
import com.belrito.android.logging.Logger;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import org.belrito.iris.util.AppUtils;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class CallPushRegistration {

    private static final String TAG = "CallPushRegistration";

    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in an int. refreshPushInternal re-registers an
     * unchanged id only once the time since the stored registration exceeds this.
     */
    private static final int REREGISTER_INTERVAL_MS = 24 * 60 * 60 * 1000;    // ~ 1 day in msecs


    // Methods called by Action classes
    public static void registerPushId(String pushId) {
        registerPush(pushId);
    }

    /**
     * onDone runs on its own thread after the server answers the delete. It does not run if the
     * request throws before it is sent.
     */
    public static void deleteRegistrationThen(String pushId, Function0<Unit> onDone) {
        deleteRegistration(pushId, onDone);
    }

    public static void refreshPushRegistration() {
        refreshPushInternal();
    }

    public static void deregisterPush() {
        deregisterPushInternal();
    }

    public static void forceRefreshPush() {
        forceRefreshPushInternal();
    }

    public static String getMwiPushId() {
        return buildMwiPushId();
    }

    public static String getPushId() {
        return buildPushId();
    }

    public static void failPushRegistration() {
        pushRegistrationFailed();
    }


    /**
     * True only when a non-blank id is stored, meaning a registration callback succeeded and no
     * delete or failure has cleared the id since.
     */
    public static boolean hasCallPushToken() {
        String pushToken = PushSettings.getStoredPushId();
        return !(pushToken == null || StringsKt.isBlank(pushToken));
    }

    /**
     * Kotlin thread(start=true, isDaemon=true, no class loader, no name, priority -1 for the
     * default) starts the shared action at once on a daemon thread, so the caller never waits on
     * the network.
     */
    public static void refreshPushAsync() {
        ThreadsKt.thread(true, true, null, null, -1, RefreshPushAction.INSTANCE);
    }

    public static void deregisterPushAsync() {
        ThreadsKt.thread(true, true, null, null, -1, DeregisterPushAction.INSTANCE);
    }

    public static void forceRefreshPushAsync() {
        ThreadsKt.thread(true, true, null, null, -1, ForceRefreshPushAction.INSTANCE);
    }

    /**
     * MWI-only variant; the logic lives in MwiRefreshAction.
     */
    public static void refreshMwiPushAsync() {
        ThreadsKt.thread(true, true, null, null, -1, MwiRefreshAction.INSTANCE);
    }


    /**
     * Compares the stored id with the id built for the current user. A blank stored id registers
     * fresh. The same id re-registers only if the registration is older than a day: 25 h gives
     * 90,000,000 > 86,400,000 and re-registers, while 2 h does nothing. A different id, as after a
     * user change, deletes the old registration and registers the new id from the delete callback.
     */
    private static void refreshPushInternal() {
        Logger.d(TAG, "refresh");
        String storedId = PushSettings.getStoredPushId();
        String newId = buildPushId();
        if (storedId == null || StringsKt.isBlank(storedId)) {
            // No Stored Id, register as Fresh
            registerPush(newId);
            return;
        }

        if (Intrinsics.areEqual(newId, storedId)) {
            // If the registration was alive for more than a day, re-register
            long ellapsed = System.currentTimeMillis() - PushSettings.getRegistrationTime();
            if (ellapsed > REREGISTER_INTERVAL_MS) {
                Logger.d(TAG, "Already have an active registration for this Id - doing reregistration");
                registerPush(newId);
            } else {
                Logger.d(TAG, "Already have an active registration for this Id");
            }
            return;
        }

        // State is tricky as we move to the new login
        // Do the delete here, and try to register from the callback
        deleteRegistration(storedId, new RefreshDeleteAction(newId));
    }

    /**
     * Unlike a refresh, this always drops an existing registration, even one that matches.
     * RegisterPushIdAction then builds the id again once the delete completes.
     */
    private static void forceRefreshPushInternal() {
        Logger.d(TAG, "forceRefresh");
        String storedId = PushSettings.getStoredPushId();
        if (storedId == null || StringsKt.isBlank(storedId)) {
            // No stored id. Just register a fresh push
            registerPush(buildPushId());
            return;
        }

        // Get rid of our stored registration
        deleteRegistration(storedId, RegisterPushIdAction.INSTANCE);
    }

    /**
     * With nothing stored, the XSI manager is cleared at once. Otherwise clearing waits for the
     * delete callback through ClearXsiAction, so the delete still has a manager to go through.
     */
    private static void deregisterPushInternal() {
        Logger.d(TAG, "deregisterPush");
        String storedId = PushSettings.getStoredPushId();
        if (storedId == null || StringsKt.isBlank(storedId)) {
            CallController.getInstance().clearXsiManager();
            return;
        }
        deleteRegistration(storedId, ClearXsiAction.INSTANCE);
    }

    /**
     * Stored state is wiped before sending, so hasCallPushToken reports false and a concurrent
     * refresh sees no id, whatever the server answers.
     */
    private static void deleteRegistration(String pushId, final Function0<Unit> onDone) {
        // Null out the stored registration before the delete request is sent.
        PushSettings.setStoredPushId(null);
        PushSettings.setRegistrationTime(0L);

        try {
            CallController controller = CallController.getInstance();
            controller.getXsiManager()
                    .deletePushNotificationRegistration(
                            pushId,
                            null,
                            (final int statusCode, final Variant data, int transactionId, Map<String, String> map) -> new Thread() {
                                @Override
                                public void run() {
                                    onDone.invoke();
                                }
                            }.start());
        } catch (Exception ex) {
            // Failures before the request is sent are only logged. onDone is not run, so a chained
            // re-registration does not happen.
            Logger.e(TAG, "", ex);
        }
    }

    /**
     * Needs a non-blank token from the controller. A missing token, or an exception while building
     * or sending the request, takes the failure path. Success is recorded only later, in the
     * server callback.
     */
    private static void registerPush(final String pushId) {
        Logger.d(TAG, "register");
        CallController controller = CallController.getInstance();
        final String token = controller.getCallPushToken();
        if (token == null || StringsKt.isBlank(token)) {
            pushRegistrationFailed();
            return;
        }
        try {
            sendRegistrationToServer(pushId, token);
        } catch (Exception ex) {
            Logger.e(TAG, "Failed to complete token refresh", ex);
            pushRegistrationFailed();
        }
    }

    /**
     * Builds one token entry whose event list decides what the server pushes. It then posts the
     * registration with the package name, version name, pushId, platform and SDK level.
     */
    private static void sendRegistrationToServer(final String pushId, String pushToken) throws Exception {
        Logger.d(TAG, "sendRegistrationToServer");
        CallController controller = CallController.getInstance();

        List<String> notificationEvents = new ArrayList<>();

        // If we are running VoIP then add VoIP things
        if (controller.isAudioEnabled() && (!controller.getUCConfiguration().isCallPushRestricted() || AppUtils.isTablet()
            )) {
            notificationEvents.addAll ( Arrays.asList( "NEW_CALL", "CALL_UPD", "RNG_SPLSH" ) );
        }

        // If we are running MWI then add it
        if (controller.getUCConfiguration().isMwiEnabled()) {
            // MWI needs both the config flag and call settings that report voice messaging. With
            // no settings fetched yet, MWI is left out, and the list may end up empty.
            if (controller.getLastCallSettingsData() != null && controller.getLastCallSettingsData().isVoiceMessagingEnabled()) {
                notificationEvents.add("MWI");
            }
        }

        XsiManager.PushNotificationToken tokenItem = new XsiManager.PushNotificationToken();
        tokenItem.m_name = pushToken;
        tokenItem.m_notificationEvents = notificationEvents;
        XsiManager.PushNotificationToken[] tokens = new XsiManager.PushNotificationToken[]{tokenItem};

        // getPackageInfo can throw PackageManager.NameNotFoundException. registerPush catches it
        // as a failed registration.
        PackageInfo info = controller.getContext()
                .getPackageManager()
                .getPackageInfo(controller.getContext().getPackageName(), 0);
        final String versionBuildNumber = info.versionName;
        String applicationId = info.packageName;

        String platform = "Android";
        // Sent as a decimal string, e.g. SDK 33 becomes "33".
        String version = "" + Build.VERSION.SDK_INT;
        controller.getXsiManager()
                .newPushNotificationRegistration(
                        applicationId,
                        versionBuildNumber,
                        pushId,
                        platform,
                        version, tokens,
                        (final int statusCode, final Variant data, int transactionId, Map<String, String> map) -> new Thread() {
                            @Override
                            public void run() {
                                // Any non-zero status counts as a failure. Id and time are stored
                                // only here, so a refresh always compares against the last
                                // successful registration.
                                if (statusCode != 0) {
                                    failPushRegistration();
                                } else {
                                    // Update stored push Id
                                    PushSettings.setStoredPushId(pushId);
                                    PushSettings.setRegistrationTime(System.currentTimeMillis());
                                    CallController.getInstance().onPNRegisterSuccesfull();

                                    PushRegistrationNotifier.onRegistered();
                                }

                                Logger.d(TAG, "Request: newPushNotificationRegistration"
                                        + " Code: " + statusCode
                                        + "--->" + data);
                            }
                        }.start());
    }

    /**
     * Registration time is left as it is. With the id cleared, the next refresh sees a blank id
     * and registers fresh.
     */
    private static void pushRegistrationFailed() {
        Logger.d(TAG, "pushRegistrationFailed");
        // clear our stored push Id
        PushSettings.setStoredPushId(null);
        // and inform the controller
        CallController.getInstance().onPNRegisterFailed();
    }

    /**
     * Joins ANDROID_ID, the package name, "-Android-" and the current username, with no separator
     * after ANDROID_ID. A different login therefore gives a different id, and refresh reacts with
     * delete-then-register.
     */
    private static String buildPushId() {
        return Settings.Secure.getString(
                CallController.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID) + CallController.getInstance().getContext().getPackageName() + "-" + "Android" + "-" + CallController.getInstance().getCurrentUsername();
    }

    /**
     * Same as buildPushId plus a "-MWI" suffix, so the MWI id never equals the call id for the
     * same user, and MwiRefreshAction can tell the two apart.
     */
    private static String buildMwiPushId() {
        String android_id_mwi = Settings.Secure.getString(CallController.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id_mwi + CallController.getInstance().getContext().getPackageName() + "-" + "Android" + "-" + CallController.getInstance().getCurrentUsername() + "-" + "MWI";
    }
}
