/*
 * Gathers app-wide static helpers around one application context, which init must store before
 * most other methods run, since they read appContext. Feature checks come from three sources: bool
 * resources read by flag, per-user preferences, and the server ConfigDetailsBean, which counts as
 * off (or, for rooms, as disabled) while it is null. Shared mutable state lives in static fields:
 * the lazily created main handler, the worker thread, the two-thread executor, the single progress
 * dialog, the voicemail content-type map used by file paths and clearCache, and the generateId
 * counter. The remaining methods format numbers, names and text, build intents, and handle cache
 * and contact-storage files.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.directory.Contact;
import com.bt.btcloudvoice.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactPhoneNumber;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;

/**
 * Static helpers shared by the whole app: the application context, configuration flags, number
 * and name formatting, dialogs, tinting, files and small parsers.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * Five seconds, compared with the time since onStopped in isRefreshSuspended.
     */
    private static final long REFRESH_PAUSE_MS = 5000L;

    /**
     * Stays null until init runs; most helpers here dereference it, so calls made earlier fail
     * with a NullPointerException. getHttpConfig checks for null.
     */
    private static Context appContext;
    private static Handler mainHandler;
    private static HandlerThread workerThread;
    private static ExecutorService backgroundExecutor;
    /**
     * The one dialog showProgress shows, kept so dismissProgress can close it from anywhere; null
     * when none is showing.
     */
    private static Dialog progressDialog;
    /**
     * Starts true and changes only through setSessionValid.
     */
    private static boolean sessionValid = true;
    /**
     * Zero until onStopped first runs, which makes isRefreshSuspended false, since the time since
     * zero is far above five seconds.
     */
    private static long stoppedAt;
    private static Contact currentContact;
    /**
     * Last value handed out by generateId, guarded by that method's class lock.
     */
    private static long lastId;

    /** Voicemail id to lower-cased content type, filled while voicemails are downloaded. */
    public static final Map<String, String> contentTypes = new HashMap<>();
    /** Contact names are shown first name first. */
    public static boolean displayFirstNameFirst = true;
    /** Contact lists are sorted by first name. */
    public static boolean sortFirstNameFirst = true;

    private AppUtils() {
    }

    /**
     * Keeps the application context; the Application calls this once from onCreate.
     */
    public static void init(Context context) {
        // Keeping the application context rather than the caller's means an Activity passed in is
        // not held for the life of the process.
        appContext = context.getApplicationContext();
    }

    /**
     * The application (IrisApp) as a Context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static Handler getMainHandler() {
        // Created on first use and reused; its messages run on the UI thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Looper of one shared background thread, for schedulers that need a Looper.
     */
    public static synchronized Looper getBackgroundWorker() {
        // The class lock makes concurrent first calls start a single thread; nothing here quits
        // it, and getLooper waits until the started thread has prepared its Looper.
        if (workerThread == null) {
            workerThread = new HandlerThread("iris-worker");
            workerThread.start();
        }
        return workerThread.getLooper();
    }

    public static synchronized ExecutorService getBackgroundExecutor() {
        if (backgroundExecutor == null) {
            // Two threads at most; further tasks wait in the executor's queue.
            backgroundExecutor = Executors.newFixedThreadPool(2);
        }
        return backgroundExecutor;
    }

    // ===== App, device and HTTP =====

    public static String getAppVersion() {
        try {
            // versionName of the app's own package; a failed lookup is logged and gives an empty
            // version.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * For example "Iris/1.0 (Android 10; Pixel 4)".
     */
    public static String getUserAgent() {
        // With an empty version from getAppVersion the result reads like "Iris/ (Android 10; Pixel
        // 4)".
        return appContext.getString(R.string.app_name) + "/" + getAppVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The device part of generated ids and timestamps, e.g. "Google Pixel 4 Android 10".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getLanguageCode() {
        // Only the language, e.g. "en" for an English-UK default locale, without the country.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Request logging: basic lines in a debuggable build, none otherwise.
     */
    public static HttpLoggingInterceptor.Level getHttpConfig() {
        // Null before init gives NONE; FLAG_DEBUGGABLE mirrors the manifest's debuggable
        // attribute.
        boolean debuggable = appContext != null
                && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE;
    }

    /**
     * A new OkHttp builder that logs through the given interceptor.
     */
    public static OkHttpClient.Builder newOkHttpBuilder(HttpLoggingInterceptor loggingInterceptor) {
        // addInterceptor makes it an application interceptor, so each call is logged once even
        // when OkHttp follows redirects or retries.
        return new OkHttpClient.Builder().addInterceptor(loggingInterceptor);
    }

    /**
     * The hub's path on the XSI server, placed between the server root and "v2.0/".
     */
    public static String buildServerSuffix(String host) {
        Logger.debug(TAG, "Hub path for " + host);
        return appContext.getString(R.string.hub_service_path);
    }

    public static String getServicePath() {
        // A null or empty branded path becomes "", so callers can concatenate without a null
        // check.
        String path = BrandingHelper.getActionsPath();
        return TextUtils.isEmpty(path) ? "" : path;
    }

    public static String getPortalNumber() {
        // Null when no portal number is stored; isCallFromSignedIn and isLaunchCallFromEnabled
        // treat null and empty alike.
        return PreferenceUtil.getUserString("BroadworksPortalNumber", null);
    }

    public static String getSmsSuffix() {
        return appContext.getString(R.string.sms_suffix);
    }

    // ===== Configuration and session flags =====

    public static ConfigDetailsBean getConfigDetails() {
        // Null until HttpManager holds a configuration; each config-based check below handles that
        // case.
        return HttpManager.getInstance().getConfigDetails();
    }

    private static boolean flag(int boolRes) {
        // These flags come from bool resources, not from the server or the user's preferences.
        return appContext.getResources().getBoolean(boolRes);
    }

    public static boolean isSignedIn() {
        return XsiSessionManager.getInstance().isSignedIn();
    }

    public static boolean isCallingSignedIn() {
        // Needs both the directory session and VoIP switched on in the calling module.
        return isSignedIn() && CallingModuleManager.getInstance().isVoipEnabled();
    }

    public static boolean isCallFromSignedIn() {
        return isSignedIn() && !TextUtils.isEmpty(getPortalNumber());
    }

    public static boolean canFastLogin() {
        // An empty password still counts; only a null password or an empty user name rules fast
        // login out.
        return !TextUtils.isEmpty(PreferenceUtil.getUserName()) && PreferenceUtil.getPassword() != null;
    }

    public static boolean isSessionActive() {
        return sessionValid;
    }

    public static void setSessionValid(boolean valid) {
        sessionValid = valid;
    }

    public static String getUserEmail() {
        return PreferenceUtil.getInstance().getScfEmail();
    }

    public static void setUserEmail(String email) {
        PreferenceUtil.getInstance().setScfEmail(email);
    }

    public static String getCurrentUserId() {
        return PreferenceUtil.getUserName();
    }

    public static boolean isScfEnabled() {
        return PreferenceUtil.getInstance().isScfConfigured();
    }

    public static boolean isPresenceEnabled() {
        return flag(R.bool.presence_enabled);
    }

    public static boolean isV2PresenceEnabled() {
        return org.belrito.iris.contacts.FeatureFlags.getInstance().getPresenceAggregation();
    }

    public static boolean isMessagingEnabled() {
        return flag(R.bool.messaging_enabled);
    }

    public static boolean isMessageSyncNeeded() {
        // A last sync time of 0 means no message-history sync is recorded for this user.
        return isMessagingEnabled() && PreferenceUtil.getLastMhSyncTime() == 0;
    }

    public static boolean isEnterpriseEnabled() {
        return flag(R.bool.enterprise_directory_enabled);
    }

    public static boolean isEnterpriseSearchEnabled() {
        return isEnterpriseEnabled() && flag(R.bool.enterprise_search_enabled);
    }

    public static boolean shouldSyncByImpId() {
        return isEnterpriseSearchEnabled();
    }

    public static boolean isMobileLinkMode() {
        return flag(R.bool.mobile_link_mode);
    }

    public static boolean isOttDeployment() {
        ConfigDetailsBean config = getConfigDetails();
        // Calling equalsIgnoreCase on the constant tolerates a null deployment type and any letter
        // case; no config gives false.
        return config != null && "OTT".equalsIgnoreCase(config.getDeploymentType());
    }

    public static boolean isIntegratedMode() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && "INTEGRATED".equalsIgnoreCase(config.getDeploymentType());
    }

    public static boolean isWebexPlatform() {
        return flag(R.bool.webex_platform);
    }

    public static boolean isTokenRefreshEnabled() {
        // Off in mobile link mode even when messaging is enabled.
        return !isMobileLinkMode() && isMessagingEnabled();
    }

    public static void resetUmsState() {
        // Both per-user keys are removed, so the next read of each falls back to its default.
        PreferenceUtil.removeUserKey("KEY_LAST_MH_SYNC");
        PreferenceUtil.removeUserKey("MessageReadOffline");
    }

    public static boolean isVoipSupported() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallVoipEnabled();
    }

    public static boolean isVoipEnabled() {
        // Server support and the calling module's own switch must both be true;
        // isVideoCallSupported adds the video switch on top.
        return isVoipSupported() && CallingModuleManager.getInstance().isVoipEnabled();
    }

    public static boolean isVoipDisabled() {
        // Disabled means only that the server does not support VoIP; a user who turned VoIP off
        // does not count as disabled here.
        return !isVoipSupported();
    }

    public static boolean isVoipOnlyMode() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isOnlyVoIPCallingModeSupported();
    }

    public static boolean isCallingSupported() {
        return flag(R.bool.calling_supported);
    }

    public static boolean isVideoCallSupported() {
        return isVoipEnabled() && CallingModuleManager.getInstance().isVideoEnabled();
    }

    public static boolean isDualPersonaSupported() {
        return PreferenceUtil.getUserBoolean("config_persona_enabled", false);
    }

    /**
     * The label of the second persona's call option, or null when no persona number is stored.
     */
    public static String getDualPersonaLabel() {
        // The label depends only on a stored persona number, not on isDualPersonaSupported.
        if (TextUtils.isEmpty(PreferenceUtil.getUserString("KEY_PERSONA_NUMBER", null))) {
            return null;
        }
        return appContext.getString(R.string.dual_persona_label);
    }

    public static boolean isUvsMode() {
        return CallingModuleManager.getInstance().isUvsSupported();
    }

    public static boolean isUvsForced() {
        return flag(R.bool.uvs_forced);
    }

    public static boolean isRoomsDisabled() {
        ConfigDetailsBean config = getConfigDetails();
        // The default is the reverse of the other config checks: without a config, rooms count as
        // disabled.
        return config == null || !config.isRoomsEnabled();
    }

    public static boolean isRecentRoomAvailable() {
        // Needs rooms enabled and a stored room chat JID.
        return !isRoomsDisabled() && !TextUtils.isEmpty(PreferenceUtil.getUserString("myroom_chat_jid", null));
    }

    public static boolean useJoinRoomLabel() {
        return isWebexPlatform();
    }

    public static boolean isCallPullSupported(Context context) {
        return context.getResources().getBoolean(R.bool.call_pull_supported);
    }

    public static boolean isCallPullRestricted() {
        return CallingModuleManager.getInstance().isCallInProgress();
    }

    public static boolean isVoicemailEnabled() {
        return CallingModuleManager.getInstance().isVisualVoiceMailEnabled();
    }

    public static boolean isCallHistoryEnabled() {
        return flag(R.bool.call_history_enabled);
    }

    public static boolean isCallTabsEnabled() {
        return flag(R.bool.call_tabs_enabled);
    }

    public static boolean isGeoLocationSupported() {
        return flag(R.bool.geo_location_supported);
    }

    public static boolean isLaunchCallFromEnabled() {
        return !TextUtils.isEmpty(getPortalNumber());
    }

    public static boolean isXsiWidgetAvailable() {
        return isSignedIn();
    }

    public static boolean isFeatureMenuEnabled() {
        return flag(R.bool.feature_menu_enabled);
    }

    public static boolean isFeatureAccessAllowed() {
        return isSignedIn();
    }

    public static boolean isLimitedMenuMode() {
        return isMobileLinkMode();
    }

    public static boolean isPasswordExpiryCheckEnabled() {
        return flag(R.bool.password_expiry_check_enabled);
    }

    public static boolean isPhoneNumberSkipped() {
        return PreferenceUtil.getUserBoolean("phoneNumberSkipped", false);
    }

    public static boolean isGroupEditingAllowed() {
        return flag(R.bool.group_editing_allowed);
    }

    public static boolean isContactDetailsRequired() {
        return isScfEnabled();
    }

    public static boolean isStateRestoreEnabled() {
        return flag(R.bool.state_restore_enabled);
    }

    public static boolean useBundledCallSettingsUrl() {
        return flag(R.bool.use_bundled_call_settings_url);
    }

    public static boolean isAlwaysFinishEnabled(Context context) {
        // Reads the developer option that destroys each activity as soon as the user leaves it; an
        // absent setting reads as 0.
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                android.provider.Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean shouldRestoreBackStack() {
        return isTablet();
    }

    public static boolean isSplitViewEnabled() {
        return isTablet() && isLandscape();
    }

    public static boolean supportsLongPress() {
        return flag(R.bool.long_press_supported);
    }

    /**
     * HTTP work is skipped while the network is down.
     */
    public static boolean shouldCancelHttp() {
        // Asks NetworkState on every call, so the answer follows the current connection.
        return !NetworkState.getInstance().isConnected(appContext);
    }

    /**
     * Records when the app went to the background.
     */
    public static void onStopped() {
        stoppedAt = System.currentTimeMillis();
    }

    /**
     * A return within a few seconds of going to the background does not refresh again.
     */
    public static boolean isRefreshSuspended() {
        // Example: stopped at 10,000 ms and asked at 13,000 ms gives 3,000, below 5,000, so true;
        // asked at 16,000 ms it is false.
        return System.currentTimeMillis() - stoppedAt < REFRESH_PAUSE_MS;
    }

    public static void resetPendingChat() {
        PreferenceUtil.removeUserKey("pendingChat");
    }

    public static void resetCallRoomState() {
        PreferenceUtil.removeUserKey("callRoomPending");
    }

    public static void resetContactSortSettings() {
        // Back to the values both fields start with.
        displayFirstNameFirst = true;
        sortFirstNameFirst = true;
    }

    /**
     * Contacts whose last update is older than this are synced again: now less one day.
     */
    public static long getSyncCutoffTime() {
        // 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
        return System.currentTimeMillis() - 86400000L;
    }

    /**
     * The content fragment tag the home screen recorded last, or null before it shows one.
     */
    public static String getCurrentContentTag() {
        return PreferenceUtil.getUserString("currentContentTag", null);
    }

    public static Object getCallingProfile() {
        return CallingModuleManager.getInstance().getCallController();
    }

    /**
     * The dial option the config picks when none is chosen is the one calls are placed with.
     */
    public static void setDefaultDialOption(int option) {
        // Writes the same key as setOutgoingCallOption, so the default and the last outgoing
        // choice are one stored value.
        setOutgoingCallOption(option);
    }

    public static void setOutgoingCallOption(int option) {
        PreferenceUtil.setUserInt("lastOutgoingCallOption", option);
    }

    public static void setCurrentContact(Contact contact) {
        currentContact = contact;
    }

    public static void setLastDialedNumber(Context context, String number) {
        PreferenceUtil.setUserString("lastDialedNumber", number);
    }

    public static String getDtmfSeparator() {
        // A comma in a dial string is the standard pause before the digits after it are sent as
        // tones.
        return ",";
    }

    // ===== Screen =====

    public static boolean isTablet() {
        // A bool resource, so the answer comes from the resource qualifiers that match the device.
        return appContext.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLargeScreen() {
        // smallestScreenWidthDp does not change with rotation, so a 720 dp device counts as large
        // in both orientations.
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    public static boolean isLandscape() {
        // Read on each call, so it follows rotation; isSplitViewEnabled relies on that.
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 2 when the system is in night mode, 1 otherwise (the AppCompat night-mode values).
     */
    public static int getNightMode(Context context) {
        // Masking keeps only the night bits of uiMode, which also carries the UI type.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO;
    }

    public static boolean isDarkTheme(Context context) {
        // A stored dark-mode choice wins; when none is stored, the system's current night mode
        // decides.
        return PreferenceUtil.getBooleanValue("key_dark_mode", getNightMode(context) == AppCompatDelegate.MODE_NIGHT_YES);
    }

    /**
     * The night mode for the stored appearance: 0 follows the system, 1 is light, 2 is dark.
     */
    public static int getAppearance(Context context) {
        // Any stored value other than 1 or 2, including none, follows the system.
        switch (PreferenceUtil.getIntValue("key_appearance_mode", 0)) {
            case 1:
                return AppCompatDelegate.MODE_NIGHT_NO;
            case 2:
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }

    public static void applyAppearance(Context context, int nightMode) {
        // Sets the mode for all AppCompat activities; the preference is then updated so that
        // isDarkTheme answers to match.
        AppCompatDelegate.setDefaultNightMode(nightMode);
        if (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            // When following the system, the dark flag is synced from the system state rather than
            // set from the choice.
            PreferenceUtil.syncDarkModePreference();
        } else {
            PreferenceUtil.setBooleanValue("key_dark_mode", nightMode == AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        // The view takes focus first because the input method attaches to the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // leave the keyboard hidden.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Gives the dial pad root the branded background.
     */
    public static void setupView(Context context, View rootView) {
        rootView.setBackgroundColor(BrandingHelper.resolveColor(context, R.color.ContentBackground));
    }

    // ===== Colours and tinting =====

    public static String getColorString(int colorRes) {
        // The mask drops the alpha byte, so an opaque 0xFF336699 becomes "#336699"; %06X keeps
        // leading zeros, so 0x0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & BrandingHelper.resolveColor(appContext, colorRes));
    }

    /**
     * Tints a drawable with a colour value.
     */
    public static void applyTint(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha shape and replaces the colour of every visible
            // pixel with the tint.
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Tints a drawable with the branded colour of a colour resource.
     */
    public static void tintDrawable(Drawable drawable, int colorRes) {
        applyTint(drawable, BrandingHelper.resolveColor(appContext, colorRes));
    }

    public static void tintImage(ImageView imageView, int colorRes) {
        if (imageView != null) {
            imageView.setColorFilter(BrandingHelper.resolveColor(appContext, colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A mutated copy of a drawable resource, tinted with a colour resource.
     */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource.
        drawable = drawable.mutate();
        tintDrawable(drawable, colorRes);
        return drawable;
    }

    public static Bitmap toCircularBitmap(Bitmap bitmap) {
        // The shorter side sets the square: a 200×100 bitmap gives a 100 px square with the image
        // drawn 50 px to the left, so only its middle 100 px show.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as the destination; with SRC_IN the bitmap then shows only
        // where the circle's pixels are.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    // ===== Dialogs and progress =====

    /**
     * An alert with a positive and an optional negative button, both reporting to the listener.
     */
    public static Dialog showAlertDialog(Context context, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener listener) {
        // A finishing activity can no longer show windows, so no dialog is built and null is
        // returned; contexts that are not activities are not checked.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener);
        // A null negative label leaves a dialog with a single button.
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        // Either button closes the dialog; a listener, when given, receives BUTTON_POSITIVE or
        // BUTTON_NEGATIVE as which.
        return builder.show();
    }

    /**
     * One progress dialog at a time; a new one replaces the previous.
     */
    public static void showProgress(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Closes any earlier dialog first, so the static field never loses track of one that is
        // still showing.
        dismissProgress();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Back and outside touches cannot cancel it, so it stays until dismissProgress is called.
        dialog.setCancelable(false);
        dialog.show();
        progressDialog = dialog;
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            // Dismissing a dialog whose activity window is already gone can throw; the exception
            // is logged and the reference is still cleared below.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
            progressDialog = null;
        }
    }

    public static void showPasswordExpiryDialog(Activity activity, long expiryDays) {
        // Password and token dialogs pass no listener, so OK only closes them; expiryDays fills
        // the message's format argument.
        showAlertDialog(activity, activity.getString(R.string.password_expiry_title),
                activity.getString(R.string.password_expiry_message, expiryDays),
                activity.getString(android.R.string.ok), null, null);
    }

    public static void showTokenExpiryDialog(Activity activity, Integer daysLeft) {
        showAlertDialog(activity, activity.getString(R.string.token_expiry_title),
                activity.getString(R.string.token_expiry_message, daysLeft),
                activity.getString(android.R.string.ok), null, null);
    }

    // ===== Intents =====

    public static void openUri(Uri uri) {
        startExternalActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void openWebexUrl(String url) {
        openUri(Uri.parse(url));
    }

    public static void openHelpPage() {
        String url = appContext.getString(R.string.helpURL);
        // When no help URL is configured, nothing opens.
        if (!TextUtils.isEmpty(url)) {
            openUri(Uri.parse(url));
        }
    }

    /**
     * Starts an activity of another app from the application context; a missing handler is logged.
     */
    public static void startExternalActivity(Intent intent) {
        // Starting an activity from the application context, which is not an activity, requires
        // NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            appContext.startActivity(intent);
        } catch (Exception e) {
            // Among other exceptions, this catches ActivityNotFoundException when no installed app
            // handles the intent.
            Logger.error(TAG, "No activity for " + intent, e);
        }
    }

    public static void sendEmail(Context context, String subject, String body, String[] to, String[] cc) {
        // SENDTO with a bare mailto: URI narrows the handlers to e-mail apps; the recipients come
        // from the extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        // The chooser goes through startExternalActivity, so it also gets NEW_TASK and the logging
        // for a missing handler.
        startExternalActivity(Intent.createChooser(intent, subject));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name is the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    /**
     * Returning from the system settings screen: the dark-mode preference follows the system again.
     */
    public static void handleSettingsResult(Activity activity, boolean recreate) {
        PreferenceUtil.syncDarkModePreference();
        if (recreate) {
            // Recreating applies the resynced theme to this activity.
            activity.recreate();
        }
    }

    /**
     * Asks the widget provider to redraw: 1 signed in, 2 signed out.
     */
    public static void updateWidget(int state, Class<?> provider) {
        ComponentName component = new ComponentName(appContext, provider);
        // Every placed instance of this provider; when none is placed the array is empty and the
        // broadcast is still sent.
        int[] ids = AppWidgetManager.getInstance(appContext).getAppWidgetIds(component);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The explicit component sends the update to this provider only.
        intent.setComponent(component);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("state", state);
        appContext.sendBroadcast(intent);
    }

    public static void sendWidgetEvent(Context context, String event) {
        Intent intent = new Intent(event);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void playSound(int rawRes) {
        MediaPlayer player = MediaPlayer.create(appContext, rawRes);
        // MediaPlayer.create returns null when the sound cannot be prepared; then nothing plays.
        if (player != null) {
            // Releasing on completion frees the player, which nothing else keeps a reference to.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    // ===== Numbers =====

    public static boolean isPhoneNumber(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // Separators are stripped before matching, so "+1 (555) 010-0000" becomes "+15550100000"
        // and matches: an optional leading plus, then digits, star, hash, comma or semicolon.
        String stripped = PhoneNumberUtils.stripSeparators(value);
        return !TextUtils.isEmpty(stripped) && stripped.matches("\\+?[0-9*#,;]+");
    }

    public static String normalizeNumber(String number) {
        // Null and empty values are returned unchanged instead of being passed to the library.
        return TextUtils.isEmpty(number) ? number : PhoneNumberUtils.normalizeNumber(number);
    }

    /**
     * The stored form of an address: numbers without separators, other addresses lower-cased.
     */
    public static String formatAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return address;
        }
        return isPhoneNumber(address) ? PhoneNumberUtils.stripSeparators(address) : address.toLowerCase(Locale.ROOT);
    }

    public static String getPreferredNumber(Contact contact) {
        return contact.getPrimaryNumber();
    }

    /**
     * A directory contact's number of one type: 0 home, 2 work, 4 extension, 8 mobile.
     */
    public static String getPhoneNumber(Contact contact, int type, boolean formatted) {
        String number;
        switch (type) {
            case 0:
                number = contact.getHomeNumber();
                break;
            case 2:
                number = contact.getWorkNumber();
                break;
            case 4:
                number = contact.getExtension();
                break;
            case 8:
                number = contact.getMobileNumber();
                break;
            default:
                number = null;
        }
        // Unknown types, and types the contact has no number for, give "" rather than null.
        if (number == null) {
            return "";
        }
        // Formatting uses the default locale's country, so a national number is grouped by that
        // country's rules.
        return formatted ? PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry()) : number;
    }

    /**
     * A stored contact's number of one type (the ContactPhoneNumber types), "" when it has none.
     */
    public static String getContactFieldValue(Contact2 contact, int type, boolean formatted) {
        try {
            // The first number of the wanted type wins; later numbers of that type are ignored.
            for (ContactPhoneNumber number : contact.getPhoneNumbers()) {
                // The null check comes first because getType returns an Integer, which comparing
                // with an int unboxes.
                if (number.getType() != null && number.getType() == type) {
                    // The display form is used only when formatting is requested and the display
                    // form is non-empty; otherwise the raw number is used.
                    String value = formatted && !TextUtils.isEmpty(number.getDisplayNumber())
                            ? number.getDisplayNumber() : number.getNumber();
                    return value == null ? "" : value;
                }
            }
        } catch (Exception e) {
            // A failing lookup, such as a null number list, is logged and ends in "", the same as
            // a contact without that type.
            Logger.warn(TAG, "No numbers for " + contact.getContactId() + ": " + e.getMessage());
        }
        return "";
    }

    public static String getContactNumber(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        // The phone field is preferred; otherwise the mobile field is returned, even when it is
        // null or empty.
        return !TextUtils.isEmpty(contact.getPhone()) ? contact.getPhone() : contact.getMobilePhone();
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; null, non-numeric text and
            // values beyond int range all give the default.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Days until the password expires; an unparsable value counts as not expiring (Long.MAX_VALUE).
     */
    public static long parseExpiryDays(String days) {
        try {
            return Long.parseLong(days.trim());
        } catch (Exception e) {
            // Null input also lands here, through the NullPointerException thrown by trim.
            return Long.MAX_VALUE;
        }
    }

    // ===== Names =====

    /**
     * "First Last", or "Last First" when names are not shown first name first. Empty parts drop out.
     */
    public static String formatDisplayName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        // The CJK check overrides the preference: with displayFirstNameFirst false, "Ann" and
        // "Lee" give "Lee Ann", while CJK parts keep first-then-last order.
        String name = displayFirstNameFirst || needsNameSwap(first, last) ? first + " " + last : last + " " + first;
        // Trimming removes the joining space when one part is empty, so ("Ann", null) gives "Ann",
        // and two empty parts give "".
        return name.trim();
    }

    /**
     * A display name with surrounding spaces and quotes removed.
     */
    public static String formatDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }
        // Quotes are removed everywhere, not only at the ends, so a quoted name with spaces around
        // it comes back bare.
        return displayName.replace("\"", "").trim();
    }

    /**
     * A stored contact's name: its display name when preferred and set, else first and last name,
     * else its e-mail.
     */
    public static String formatContactName(Contact2 contact, boolean preferDisplayName) {
        if (contact == null) {
            return null;
        }
        // An empty display name falls through to the name parts even when the display name is
        // preferred.
        if (preferDisplayName && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        String name = formatDisplayName(contact.getFirstName(), contact.getLastName());
        // This happens only when both name parts are empty: the display name is tried, then the
        // e-mail, which may itself be null.
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName() : contact.getEmail();
        }
        return name;
    }

    /**
     * True for names in a script written family name first (Chinese, Japanese, Korean).
     */
    public static boolean needsNameSwap(String firstName, String lastName) {
        return isCjk(firstName) || isCjk(lastName);
    }

    private static boolean isCjk(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Stepping by code point reads a supplementary-plane character, such as a Han ideograph
        // outside the basic plane, as one character.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            // One character from these scripts is enough, so mixed text like "Lee 李" counts as
            // CJK.
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    public static String getSortKey(Contact contact) {
        String name = !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName() : contact.getName();
        // Lower-casing in the default locale makes the sort key case-insensitive; a contact with
        // neither name gives null.
        return name == null ? null : name.toLowerCase(Locale.getDefault());
    }

    /**
     * Up to two upper-case initials, e.g. "Jane Q Doe" gives "JQ"; the fallback when there are none.
     */
    public static String getInitials(String name, String fallback) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // Trimming first avoids an empty leading part from split; an empty name still splits
            // into one empty part, which the isEmpty check skips.
            for (String part : name.trim().split("\\s+")) {
                if (!part.isEmpty() && initials.length() < 2) {
                    // Appending the code point keeps a supplementary first character whole; parts
                    // after the second initial are still visited but add nothing.
                    initials.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
                }
            }
        }
        // A null or blank name gives the fallback, which may itself be null.
        return initials.length() > 0 ? initials.toString() : fallback;
    }

    /**
     * The photo of a stored contact, or null.
     */
    public static String getImageUrl(Contact2 contact) {
        return contact.getPhotoUrl();
    }

    /**
     * The avatar file cached for a name or number, or null when none is cached.
     */
    public static String getProfileImageUrl(String name, String contactId) {
        // The contact id is the key when present; otherwise the name is used.
        String key = !TextUtils.isEmpty(contactId) ? contactId : name;
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Every character other than letters, digits and @._+- becomes an underscore, so "+1
        // 555/01" maps to "+1_555_01.png" in the avatars folder of the app's files directory.
        File file = new File(new File(appContext.getFilesDir(), "avatars"), key.replaceAll("[^A-Za-z0-9@._+-]", "_") + ".png");
        // Returns a file: URI string, and only when the cached file exists.
        return file.exists() ? Uri.fromFile(file).toString() : null;
    }

    /**
     * A withheld caller has only the number to go by.
     */
    public static String getPrivateImageUrl(String number) {
        return getProfileImageUrl(number, null);
    }

    public static boolean isSentByMe(MessageBean message) {
        // Compares with the signed-in user name, ignoring case; a null sender never counts as the
        // user.
        return message.getFrom() != null && message.getFrom().equalsIgnoreCase(getCurrentUserId());
    }

    public static ContactDetails findContactDetails(String primaryId, String secondaryId) {
        // The cast requires init to have stored an IrisApp as the application context.
        return ((IrisApp) appContext).getDatabase().findContactDetails(primaryId, secondaryId);
    }

    // ===== Text =====

    public static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first; otherwise the & of each entity added later would be
        // escaped again, turning < into &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Reverses escapeXml.
     */
    public static String decodeText(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is decoded last; decoding it first would turn an escaped literal
        // "&amp;lt;" into "&lt;" and then into "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    public static boolean isValidMimeType(String mimeType) {
        // matches needs the whole string and is case-sensitive, so "image/PNG" and "image/png;
        // x=1" are rejected, as is any non-image type.
        return mimeType != null && mimeType.matches("image/(png|jpeg|jpg|gif|bmp|webp)");
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending: (byte) 0xFF gives "ff",
            // and {0x0A, 0xFF} gives "0aff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Increasing ids from the current time; two calls in one millisecond still differ.
     */
    public static synchronized long generateId() {
        // Takes the clock when it has moved past the last id, else the last id + 1: with lastId
        // 1000 and the clock at 1000 the result is 1001; with the clock at 1005 it is 1005.
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    // ===== Files =====

    public static String getRootDirectory() {
        return appContext.getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String root, String name) {
        File dir = new File(root, name);
        // mkdirs also creates missing parents; a failure is only logged, so callers get no signal.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.warn(TAG, "Cannot create " + dir);
        }
    }

    public static File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "voicemail");
        // Created on demand, so the folder comes back after clearCache deletes it; a mkdirs
        // failure is not reported.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The cache file of a voicemail, named by id and cache type, with the extension of its content
     * type when known.
     */
    public static String getVoicemailFilePath(Context context, String voicemailId, int cacheType) {
        // Absent until a download records the type; then the file name has no extension.
        String contentType = contentTypes.get(voicemailId);
        // The part after the slash becomes the extension: id "42", cache type 1 and "audio/wav"
        // give "42_1.wav".
        String extension = contentType != null && contentType.contains("/")
                ? "." + contentType.substring(contentType.indexOf('/') + 1) : "";
        return new File(getCacheDirectory(context), voicemailId + "_" + cacheType + extension).getAbsolutePath();
    }

    /**
     * Empties the app's cache directory and cached content types.
     */
    public static void clearCache() {
        // Cleared together with the files, so paths built afterwards carry no extension until
        // types are recorded again.
        contentTypes.clear();
        deleteChildren(appContext.getCacheDir());
    }

    private static void deleteChildren(File dir) {
        // Null when the path is not a directory or cannot be listed; then nothing is deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Contents go first because File.delete fails on a non-empty directory; the
                    // cache root itself is kept.
                    deleteChildren(file);
                }
                file.delete();
            }
        }
    }

    public static byte[] readAllBytes(InputStream input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[8192];
        try {
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // A read failure is logged, and the bytes read before it are returned.
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            try {
                // The stream is closed here in every case, so callers hand over ownership of it.
                input.close();
            } catch (IOException ignored) {
            }
        }
        return out.toByteArray();
    }

    private static File contactStorageFile() {
        // One file per user name in the app's files directory, so users on the same device keep
        // separate documents.
        return new File(appContext.getFilesDir(), PreferenceUtil.getUserName() + "_contact_storage.xml");
    }

    /**
     * The user's contact storage document as last written, or null when none is stored.
     */
    public static byte[] readContactStorage() {
        File file = contactStorageFile();
        if (!file.exists()) {
            return null;
        }
        try {
            return readAllBytes(new FileInputStream(file));
        } catch (IOException e) {
            // Opening can still fail after the exists check, for example when the file is removed
            // in between; that also gives null.
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static void writeContactStorage(byte[] data) {
        // The file is replaced, not appended to; try-with-resources closes it, and a write failure
        // is logged rather than thrown.
        try (FileOutputStream out = new FileOutputStream(contactStorageFile())) {
            out.write(data);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * A value that is there or not, for streams that cannot carry null.
     */
    public static final class Result<T> {
        /**
         * One shared empty instance serves every type; the unchecked cast in empty works for any T
         * because the held value is null.
         */
        private static final Result<?> EMPTY = new Result<>(null);
        private final T value;

        private Result(T value) {
            this.value = value;
        }

        public static <T> Result<T> of(T value) {
            // of(null) makes a new instance whose getValue returns null, the same as empty().
            return new Result<>(value);
        }

        @SuppressWarnings("unchecked")
        public static <T> Result<T> empty() {
            return (Result<T>) EMPTY;
        }

        public T getValue() {
            return value;
        }
    }
}
