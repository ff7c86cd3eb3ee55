/*
 * Drives the sign-in sequence for the screens that call it. startLogin signs in against the XSI
 * server on the subscribing thread, and those calls block. It then stores the login and downloads
 * the config. After that it either stops for an upgrade decision or continues into startLoginFlow,
 * which marks the session valid and opens or notifies the home screen. The config reaches the rest
 * of the app only through applyConfig, either from the stored copy in startInitialization or from
 * a fresh download. Only one login subscription is kept, so a new attempt disposes the old one.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.LoginInfo;
import com.belrito.android.xsilibrary.core.Device;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.UpgradeManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.LoginNavigator;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The sign-in side of the app: whether the stored login signs in by itself, the login itself
 * (the XSI user profile, the config download, the upgrade check, the stored credentials), the
 * stored login as a stream, and where launch intents go once the home screen is up.
 */
public class AppInitializer {

    private static final String TAG = "AppInitializer";

    private Disposable loginDisposable;

    /**
     * True when a user name and password are stored and auto-login is on; otherwise the login
     * screen takes the activity's place.
     */
    public boolean checkAutoLogin(Activity activity, Intent intent) {
        if (AppUtils.canFastLogin() && PreferenceUtil.getBooleanValue("autoLogin", false)) {
            return true;
        }
        // The navigation is posted to the UI thread, so the caller may run this off it. A false
        // return tells the caller not to go on with the stored login.
        activity.runOnUiThread(() -> LoginNavigator.navigateToLogin(activity));
        return false;
    }

    /**
     * Builds the XSI session from the stored login; the stored config serves until a new one is
     * downloaded.
     */
    public void startInitialization() {
        XsiSessionManager.getInstance().initFromPreferences();
        // Runs only when no config is in memory yet, so a config already applied in this process
        // is not replaced by the stored copy.
        if (HttpManager.getInstance().getConfigDetails() == null) {
            // Gson returns null for a null string. So with nothing stored, applyConfig gets null
            // and returns without changing anything.
            applyConfig(new Gson().fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null), ConfigDetailsBean.class));
        }
    }

    /**
     * Downloads the user's config from the calling device's server and keeps it, as sent
     * (RAW_CONFIG_DATA) and as read (CONFIG_DATA). When it can't be had, the stored one stays.
     */
    private void downloadConfig(XsiSessionManager session, String userId) {
        try {
            // Both lookups block the calling thread until their observable emits. With no device,
            // the raw text stays null.
            Device device = session.observeDeviceList().blockingFirst().getValue();
            String raw = device == null ? null : session.observeServerEntry(device, userId).blockingFirst().getValue();
            // The raw text is read with ConfigDetailsBean's own adapter. A null text gives a null
            // config, and then nothing is stored or applied.
            ConfigDetailsBean config = new GsonBuilder()
                    .registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.Adapter())
                    .create().fromJson(raw, ConfigDetailsBean.class);
            if (config != null) {
                PreferenceUtil.setUserString("RAW_CONFIG_DATA", raw);
                // CONFIG_DATA is written by plain Gson because startInitialization reads it back
                // with plain Gson, without the adapter.
                PreferenceUtil.setUserString("CONFIG_DATA", new Gson().toJson(config));
                applyConfig(config);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Can't download the config", e);
        }
    }

    /**
     * Hands the config to the parts that read it: the messaging account, the dialing services,
     * the feature parameters and the landing page.
     */
    private static void applyConfig(ConfigDetailsBean config) {
        if (config == null) {
            return;
        }
        HttpManager.getInstance().setConfigDetails(config);
        HttpManager.getInstance().updateCredentials(config);
        XsiSessionManager.getInstance().setConfigDetails(config);
        ConfigManager.getInstance().reloadConfig();
        DeploymentModel deployment = config.getDeploymentModel();
        if (deployment != null && deployment.getLandingPage() != null) {
            // The landing page is stored as its enum ordinal. When the config names none, the
            // value stored earlier stays.
            PreferenceUtil.setUserInt("landing_page", deployment.getLandingPage().ordinal());
        }
        if (deployment != null && deployment.getLandingPageLink() != null) {
            PreferenceUtil.setUserString("landing_page_url", deployment.getLandingPageLink().getUrl());
        }
    }

    /**
     * The stored login, or null when no user name or password is stored. The server keys of the
     * config win over the ones the login screen stored.
     */
    public LoginInfo getCredentials() {
        String user = PreferenceUtil.getUserName();
        String password = PreferenceUtil.getPassword();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            return null;
        }
        // The root is chosen in this order: KEY_CONFIG_XSI_ROOT, then uServerAdd (which signIn
        // writes), then "" when neither is stored. The action path falls back the same way. The
        // token type defaults to -1.
        return new LoginInfo(user, password, PreferenceUtil.getIntValue("uTokenType", -1),
                PreferenceUtil.getStringValue("KEY_CONFIG_XSI_ROOT", PreferenceUtil.getStringValue("uServerAdd", "")),
                PreferenceUtil.getStringValue("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil.getStringValue("uAction", "")),
                false);
    }

    /**
     * Emits the stored login and completes; fails when there is none.
     */
    public Observable<LoginInfo> getXsiSession() {
        // The lambda runs on every subscription, so each subscriber reads the preferences as they
        // are at that moment.
        return Observable.create(emitter -> {
            LoginInfo loginInfo = getCredentials();
            if (loginInfo == null) {
                emitter.onError(new IllegalStateException("No stored login"));
                return;
            }
            emitter.onNext(loginInfo);
            emitter.onComplete();
        });
    }

    /**
     * Signs in: the XSI server has to return the user's profile, and the login is then stored.
     * Unless an upgrade has to be offered first, the login is completed (see startLoginFlow);
     * while an upgrade dialog decides how to go on, false is emitted.
     */
    public Observable<Boolean> startLogin(Activity activity, LoginInfo loginInfo) {
        // signIn blocks, so the caller has to subscribe on a background scheduler such as
        // ioScheduler. An exception in signIn reaches the subscriber as an error, and onSignedIn
        // is then not run.
        return Observable.fromCallable(() -> signIn(loginInfo))
                .flatMap(status -> onSignedIn(activity, status));
    }

    private Integer signIn(LoginInfo loginInfo) {
        XsiSessionManager session = XsiSessionManager.getInstance();
        // The session gets the login before the request manager and the profile request use it.
        session.setLoginInfo(loginInfo);
        session.getXsiRequestManager(loginInfo);
        UserProfileData profile = session.observeUserProfile(false).blockingFirst().getValue();
        session.setUserProfile(profile);
        session.loadProfileContact();

        // The login is stored only after the profile came back. A failed profile request throws
        // out of blockingFirst before this point.
        PreferenceUtil.setStringValue("uName", loginInfo.getUserId());
        PreferenceUtil.getInstance().savePassword(loginInfo.getPassword());
        PreferenceUtil.setStringValue("uServerAdd", loginInfo.getServerRoot());
        PreferenceUtil.setStringValue("uAction", loginInfo.getServerHost());
        PreferenceUtil.getInstance().loadUserPrefs(loginInfo.getUserId());
        // The config download runs after the user's preferences are loaded, and it is keyed by the
        // same user id.
        downloadConfig(session, loginInfo.getUserId());
        // The returned status picks the branch in onSignedIn.
        return UpgradeManager.getInstance().checkUpgradeStatus();
    }

    /**
     * Status 1001 (mandatory upgrade) signs out, 1002 (recommended upgrade) asks the user, who
     * then continues the login through the upgrade dialog.
     */
    private Observable<Boolean> onSignedIn(Activity activity, int upgradeStatus) {
        // A sign-in started from the home screen counts as a fast login; any other activity means
        // the login screen. Both upgrade branches cast the activity to BaseActivity, so it must be
        // one.
        boolean fastLogin = activity instanceof HomeScreenActivity;
        if (upgradeStatus == 1001) {
            UpgradeManager.getInstance().postMandatorySignOut((BaseActivity) activity);
            // False tells the subscriber that the login was not completed here.
            return Observable.just(false);
        }
        if (upgradeStatus == 1002) {
            UpgradeManager.getInstance().postOptionalUpgradeDialog((BaseActivity) activity, fastLogin);
            return Observable.just(false);
        }
        return startLoginFlow(activity, fastLogin);
    }

    /**
     * Completes a login that has signed in: the session counts as valid and the next launch signs
     * in by itself, and the messaging sessions open with the config's account. A login from the
     * login screen (not a fast login) then opens the home screen; a fast login's home screen is
     * told that the config arrived.
     */
    public Observable<Boolean> startLoginFlow(Activity activity, boolean fastLogin) {
        // Runs on whichever thread subscribes, just as startLogin does.
        return Observable.fromCallable(() -> {
            AppUtils.setSessionValid(true);
            // Set only after a completed sign-in, so that checkAutoLogin lets the next launch sign
            // in by itself.
            PreferenceUtil.setBooleanValue("autoLogin", true);
            // Signed in (5): a sign-out left the XSI session busy (1), which holds the message sync.
            XsiSessionManager.getInstance().setConnectionState(5);
            HttpManager.getInstance().fastLoginInitialize();
            if (AppUtils.isScfEnabled()) {
                ScfModuleManager.getInstance().connect(null);
            }
            if (fastLogin) {
                // The home screen routes held deep links once the call settings are loaded.
                BwksManager.getInstance().requestFeature(BwksManager.getInstance().getServerConfigItem(207));
                ((HomeScreenActivity) activity).onConfigDownloadComplete();
            } else {
                // The activity switch is posted to the UI thread because this callable may run on
                // a background thread.
                activity.runOnUiThread(() -> openHomeScreen(activity));
            }
            return true;
        });
    }

    /**
     * Completes the login screen's login after the user declined the recommended upgrade.
     */
    public void continueLogin(Activity activity) {
        // This is the login screen's path, so fastLogin is false and the home screen opens when
        // done. The new subscription replaces any one already held.
        setLoginDisposable(startLoginFlow(activity, false).subscribe());
    }

    private static void openHomeScreen(Activity activity) {
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        intent.putExtra("launch_login", true);
        // Clearing the task removes the login screen from the back stack, so Back does not return
        // to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Takes over the subscription of a login; one held from an earlier attempt is disposed.
     */
    public void setLoginDisposable(Disposable disposable) {
        // Disposing stops an earlier login's stream from emitting into a screen that has moved on.
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
        loginDisposable = disposable;
    }

    /**
     * Routes a launch intent (message, chat or call deep link) on the home screen.
     */
    public void handleIncomingIntent(Activity activity, Intent intent) {
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).routeLaunchIntent(intent);
        }
    }

    /**
     * Runs an upgrade decision that was held back, for example while a call was in progress.
     */
    public void onActivityResumed(Activity activity) {
        // The cast requires the activity to be a BaseActivity.
        UpgradeManager.getInstance().runPendingAction((BaseActivity) activity);
    }

    public Scheduler ioScheduler() {
        return Schedulers.io();
    }

    /**
     * The app's one background worker thread.
     */
    public Scheduler backgroundScheduler() {
        return AndroidSchedulers.from(AppUtils.getBackgroundWorker());
    }
}
