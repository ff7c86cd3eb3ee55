/*
 * Keeps one process-wide XSI session on a singleton: a lazily built XsiRequestManager, the current
 * LoginInfo, and the results loaded through it, such as the server version, user profile,
 * subscriber services, device list, FAC code and calling config, all held in mutable fields. Most
 * server calls are exposed as Flowable or Observable sources whose create lambda runs a blocking
 * private fetch method, stores or persists what it got, and emits once before completing, so the
 * subscriber picks the thread. Contact and bridge lookups first call initFromPreferences, which
 * rebuilds the request manager from stored credentials when none exists and no connect is under
 * way. A static map caches bridge ids across calls. disconnect and clearSession reset the shared
 * state, and init must run before getInstance returns anything but null.
 */
package org.belrito.iris.contacts;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.dialing.DialOptions;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.http.BasicAuthInterceptor;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.AuthCallbacks;
import com.belrito.android.xsilibrary.LoginInfo;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.address.BridgeInfo;
import com.belrito.android.xsilibrary.address.BridgeKey;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.CallCapabilities;
import com.belrito.android.xsilibrary.core.CallInfo;
import com.belrito.android.xsilibrary.core.CallPullResponse;
import com.belrito.android.xsilibrary.core.Device;
import com.belrito.android.xsilibrary.core.ErrorPayload;
import com.belrito.android.xsilibrary.core.FacCode;
import com.belrito.android.xsilibrary.core.FeatureStatus;
import com.belrito.android.xsilibrary.core.ServerInfo;
import com.belrito.android.xsilibrary.core.ServiceInfo;
import com.belrito.android.xsilibrary.core.SubscriberInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiData;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.errors.AuthenticationException;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.NetworkException;
import com.belrito.android.xsilibrary.errors.UnauthorizedException;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.belrito.rest.IResultCallback;
import com.belrito.xsicore.XsiManager;
import com.bt.btcloudvoice.R;
import com.google.gson.Gson;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.http.SearchApi;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.ServiceInfoCache;

import retrofit2.Retrofit;

public class XsiSessionManager {

    /**
     * Created by init and never replaced afterwards, so getInstance returns null until init has
     * run once.
     */
    private static XsiSessionManager instance;
    /**
     * Overwritten by every init call, even when the instance already exists; resources, string
     * lookups, local broadcasts and the request manager's constructor all read it.
     */
    private static Context appContext;

    private static final String XSI_LOG_TAG = "XSIManager";


    /**
     * Written through setConnectionState and by disconnectInternal, which sets 2. isConnecting is
     * true for 1 or 2, isOfflineMode for 4, and matchesCurrentUser narrows lookups in state 4; 0,
     * the starting value, matches none of these checks.
     */
    private int connectionState = 0;
    private ServiceInfo subscriber;
    private LoginInfo loginInfo;
    private XsiRequestManager xsiRequestManager;
    private ExecutorService executor;
    private HubRestInterface hubRestInterface;

    private ServerInfo broadWorksVersion;
    private List<Device> deviceList;
    private UserProfileData userProfile;
    private FacCode facCode;
    private ConfigDetailsBean configDetails;

    /**
     * Keys built by buildCacheKey for bridges that lookupBridge has already asked the server for.
     * The list is created on first use and emptied after a newly fetched bridge is cached.
     */
    private List<String> pendingLookups;
    /**
     * Filled on demand by getQualifiedUserId and kept until clearSession resets it, so the first
     * result, even one without a domain, is reused.
     */
    private String qualifiedUserId;



    /**
     * Static map from a contact's status note or bridge user id to a bridge id. Every instance and
     * static helper shares it, and clearSession empties it for the whole process.
     */
    private static HashMap<String, String> bridgeIdCache = new HashMap<>();

    private XsiSessionManager() {
    }

    /**
     * A second call keeps the existing instance and its session state, and only swaps the context
     * used afterwards.
     */
    public static void init( Context context) {
        if (instance == null) {
            instance = new XsiSessionManager();
        }

        appContext = context;
    }

    public static XsiSessionManager getInstance() {
        return instance;
    }

    /**
     * The loginInfo argument is read only when no manager exists yet; once one is built, later
     * calls return it whatever login they pass, so a different user needs disconnectXsi,
     * disconnect or clearSession(true) first.
     */
    public XsiRequestManager getXsiRequestManager(LoginInfo loginInfo) {
        if (xsiRequestManager == null) {
            Logger.debug(XSI_LOG_TAG, "Create XsiRequestManager");
            xsiRequestManager = new XsiRequestManager(
                    appContext,
                    loginInfo,
                    createAuthListener(),
                    AppUtils.getUserAgent());
        }

        return xsiRequestManager;
    }

    /**
     * Tears down the request manager without touching profile, login or cached session data; the
     * field is set to null after the attempt even when disconnect throws.
     */
    public void disconnectXsi() {

        if (xsiRequestManager != null) {

            Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        Logger.debug(XSI_LOG_TAG, "Disconnect XsiRequestManager");
                        xsiRequestManager.disconnect();

                    } catch (Exception e) {
                        Logger.error(XSI_LOG_TAG, e.getMessage(), e);
                    }

                    xsiRequestManager = null;
                }
            };

            // On the main thread the disconnect runs on a new thread and this method returns
            // before the field is cleared; from any other thread it runs inline and has finished
            // on return.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(r).start();
            } else {
                r.run();
            }
        }
    }

    /**
     * clearSession(false) runs at once on the calling thread, while the background thread clears
     * the request manager and server version later, so callers briefly see an empty session that
     * still holds the old manager.
     */
    public void disconnect(final boolean postNotification) {

        if (xsiRequestManager != null) {
            new Thread(
                    () -> disconnectInternal(postNotification)).start();
        }

        clearSession(false);
    }

    /**
     * Runs on the thread started by disconnect; it reads the field when it starts, after
     * disconnect has already checked it for null.
     */
    private void disconnectInternal(boolean postNotification) {

        try {
            Logger.debug(XSI_LOG_TAG, "Disconnect XsiRequestManager");
            xsiRequestManager.disconnect();

        } catch (Exception e) {
            Logger.error(XSI_LOG_TAG, e.getMessage(), e);
        }

        xsiRequestManager = null;
        broadWorksVersion = null;

        if (postNotification) {
            // State 2 makes isConnecting return true, so initFromPreferences will not rebuild a
            // request manager from stored credentials until the state is changed again.
            setConnectionState(2);
        }
    }


    /**
     * With clearXsiObjects false the request manager and server version survive, which disconnect
     * relies on because its own thread clears them. setUserProfile(null) also passes null on to
     * CallingModuleManager.
     */
    public void clearSession(boolean clearXsiObjects) {
        if (clearXsiObjects) {
            xsiRequestManager = null;
            broadWorksVersion = null;
        }
        setUserProfile(null);
        setLoginInfo(null);
        setSubscriber(null);
        configDetails = null;
        qualifiedUserId = null;
        facCode = null;
        deviceList = null;
        // The cache is static, so this empties it for every caller, not just this session.
        bridgeIdCache.clear();

    }

    /**
     * Resolves the text first, then prefixes the numeric code for any code outside the six listed.
     * For example, code 6004 gives " 6004\n" followed by the bw_error_6004 text; code 500 with a
     * null message gives " 500."; code -3 with message "x" gives " -3\nx".
     */
    public static String getErrorMessage(String message, int errorCode) {

        String errorMessage = resolveErrorMessage(appContext, message, errorCode);

        Logger.debug(XSI_LOG_TAG,
                errorMessage + " - Error code: " + errorCode);

        switch (errorCode) {

            case -5:
            case -4:
            case -2:
            case -1:
            case 1:
            case 4:
                break;
            default:

                String codeText = " " + errorCode;
                if (errorMessage != null) {
                    errorMessage = codeText + "\n" + errorMessage;
                } else {
                    errorMessage = codeText + ".";
                }
                break;
        }
        return errorMessage;
    }

    /**
     * Known codes are replaced by a string resource; any other code returns the caller's message
     * unchanged, which may be null.
     */
    private static String resolveErrorMessage(Context context, String message, int errorCode) {

        switch (errorCode) {
            case 1:
                message = context.getString(R.string.invalid_server_host);
                break;

            case 4:
                message = context.getString(R.string.invalid_server_path);
                break;

            case -4:
                String warningMessage = context.getString(R.string.bw_error_configuration_not_assigned);
                // The resource is a format string that takes the app name, and Html.fromHtml
                // strips any markup so the result is plain text for a dialog.
                message = Html.fromHtml(String.format(warningMessage, context.getString(R.string.app_name))).toString();
                break;

            case -2:
                message = context.getString(R.string.invalidpassword);
                break;

            case -1:
                message = context.getString(R.string.networkerror);
                break;

            case -5:
                message = context.getString(R.string.xsi_forced_signout_dialog_onaccountdisabled);
                break;

            case 6004:
                message = context.getString(R.string.bw_error_6004);
                break;

            case 111020:
                message = context.getString(R.string.bw_error_111020);
                break;

            case 111021:
                message = context.getString(R.string.bw_error_111021);
                break;

            case 111022:
                message = context.getString(R.string.bw_error_111022);
                break;

            case 111023:
                message = context.getString(R.string.bw_error_111023);
                break;

            case 111024:
                message = context.getString(R.string.bw_error_111024);
                break;

            case 111025:
                message = context.getString(R.string.bw_error_111025);
                break;
            default:
                break;
        }

        return message;

    }

    public ServerInfo getBroadWorksVersion() {
        return broadWorksVersion;
    }

    /**
     * Returns false while the version has not been loaded, so callers cannot tell "unknown" apart
     * from "older than 20".
     */
    public boolean isVersion20OrAbove() {
        return broadWorksVersion != null && broadWorksVersion.getMajorVersion() >= 20;
    }

    public String getCurrentDeviceId()
    {
        String userPhoneNumber = PreferenceUtil.getUserPhoneNumber(null);
        return userPhoneNumber;
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    /**
     * Also pushes the profile, null included, to CallingModuleManager. For a non-null profile it
     * saves the call-from number, preferring the own phone number and falling back to the
     * extension when that is empty; a null profile leaves the saved value as it was.
     */
    public void setUserProfile(UserProfileData profile)
    {
        userProfile = profile;

        if (userProfile != null){
            Logger.debug(XSI_LOG_TAG, "User Profile Data:" + userProfile.getName());
            Logger.debug(XSI_LOG_TAG, "User Profile Data:" + userProfile.getImpId());
            Logger.debug(XSI_LOG_TAG, "User Profile Data:" + userProfile.getEmailAddress());
            Logger.debug(XSI_LOG_TAG, "User Profile Data:" + userProfile.getFirstName());
        }else {
            Logger.debug(XSI_LOG_TAG, "User Profile Data is null");
        }
        CallingModuleManager.getInstance().setUserProfile(userProfile);

        if (userProfile != null)
        {
            String callFrom = !TextUtils.isEmpty(userProfile.getOwnPhoneNumber()) ? userProfile.getOwnPhoneNumber() : userProfile.getExtension();
            PreferenceUtil.setUserString("KEY_CALL_FROM_BUSINESS_NUMBER", callFrom);
        }
    }

    /**
     * Restores the subscriber from ServiceInfoCache, which fetchSubscriber writes, when none is in
     * memory; going through setSubscriber means the restore also restarts BwksManager.
     */
    public void ensureSubscriberLoaded()
    {
        if(subscriber == null)
        {
            ServiceInfo info = ServiceInfoCache.load(null);
            if (info != null)
            {
                getInstance().setSubscriber(info);
            }
        }
    }

    /**
     * Null is ignored. Each non-null value, even the same object again, triggers BwksManager
     * refresh and then restart, in that order.
     */
    public void setSubscriber(ServiceInfo subscriber) {

        if (subscriber == null) {
            return;
        }

        this.subscriber = subscriber;

        BwksManager
                .getInstance()
                .refresh();

        BwksManager
                .getInstance()
                .restart();
    }

    /**
     * Copies the held version into the request manager; it does nothing when either one is
     * missing.
     */
    public void syncVersionToRequestManager() {
        if (xsiRequestManager != null && broadWorksVersion != null)
            xsiRequestManager.setServerInfo(broadWorksVersion);
    }

    /**
     * With cachedResponse true the source reads memory or preferences and never makes a request;
     * with false it makes a blocking server call. Either way it emits one Result and completes on
     * whatever thread subscribes.
     */
    public Flowable<AppUtils.Result<ServerInfo>> observeBroadWorksVersion(boolean cachedResponse)
    {
        Flowable<AppUtils.Result<ServerInfo>> observable;

        if(cachedResponse)
            observable = Flowable.create((emitter) ->
                            loadVersionFromCache(emitter),
                    BackpressureStrategy.BUFFER);
        else
            observable = Flowable.create((emitter) ->
                            fetchVersionFromServer(emitter),
                    BackpressureStrategy.LATEST);

        return observable;
    }

    /**
     * Fills the version from the string saved by fetchVersionFromServer only when none is held, so
     * a version fetched from the server is never overwritten by the stored copy. With no stored
     * string the emitted Result wraps null.
     */
    private void loadVersionFromCache(FlowableEmitter emitter) throws Exception
    {
        if (broadWorksVersion == null) {
            String cachedVersion = PreferenceUtil.getUserString("BWKS_VERSION_DATA", null);
            if (!TextUtils.isEmpty(cachedVersion)) {
                // The stored text is whatever ServerInfo.toString produced and is parsed back here
                // with an empty list as the second argument.
                broadWorksVersion = new ServerInfo(cachedVersion, new ArrayList<>());
                CallSettings.getInstance().setBroadWorksVersion(broadWorksVersion);

                if (xsiRequestManager != null)
                    xsiRequestManager.setServerInfo(broadWorksVersion);
            }
        }

        emitter.onNext(AppUtils.Result.of(broadWorksVersion));
        emitter.onComplete();
    }

    /**
     * Builds the request manager from loginInfo if needed and fails early when either is missing.
     * After the blocking fetch it stores the version in this class, CallSettings and per-user
     * preferences before emitting it.
     */
    private void fetchVersionFromServer(FlowableEmitter emitter)
    {

        try {
            Logger.debug(XSI_LOG_TAG, "getXSIBWKSVersion");

            if (xsiRequestManager == null && loginInfo != null) {
                getXsiRequestManager(loginInfo);
            }
            if ((xsiRequestManager == null) || (loginInfo == null)) {
                emitter.onError(new Exception("Error while calling broadworks version api"));
                return;
            }
            ServerInfo mRequest = xsiRequestManager.fetchServerInfo();

            Logger.debug(XSI_LOG_TAG,"mRequest version");

            // loginInfo is checked again after the blocking call: a sign-out that cleared it while
            // the request was in flight turns the result into a "Login canceled" error, and
            // nothing is stored.
            if (loginInfo == null) {
                emitter.onError(new Exception("Login canceled"));
                return;
            }


            broadWorksVersion = mRequest;

            CallSettings.getInstance()
                    .setBroadWorksVersion(mRequest);



            PreferenceUtil.getInstance().loadUserPrefs(loginInfo.getUserId());
            // Saves the text form so loadVersionFromCache can rebuild the version on a later start
            // without a request.
            PreferenceUtil.setUserString("BWKS_VERSION_DATA", mRequest.toString());
            emitter.onNext(AppUtils.Result.of(mRequest));

            emitter.onComplete();

        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * localProfile true lets the source use the in-memory profile or the stored JSON before it
     * falls back to the network; false always asks the server.
     */
    public Flowable<AppUtils.Result<UserProfileData>> observeUserProfile(
            final boolean localProfile) {

        return Flowable.create((emitter) ->
                fetchUserProfile(localProfile, emitter), BackpressureStrategy.BUFFER);
    }

    /**
     * Emits the profile but never assigns this.userProfile; callers such as refreshUserDetails
     * must pass the result to setUserProfile. A JSON parse failure is only logged and leads to a
     * server fetch, while any other exception, such as a missing request manager or login, goes to
     * onError.
     */
    private void fetchUserProfile(boolean localProfile, FlowableEmitter emitter)
    {
        try{
        UserProfileData userProfile = null;

        if (localProfile)
        {
            if (this.userProfile == null) {
                Logger.debug(XSI_LOG_TAG, "Get stored profile data");

                try {

                    String profileData = PreferenceUtil.getUserString("PROFILE_DATA", null);

                    if (!TextUtils.isEmpty(profileData)) {
                        Gson gson = new Gson();
                        userProfile = gson.fromJson(profileData, UserProfileData.class);
                    }
                } catch (Exception e) {
                    Logger.error(
                            XSI_LOG_TAG,
                            "Error unable to convert json to UserProfileData",
                            e);
                }

            } else {
                userProfile = this.userProfile;
            }
        }

        if (userProfile == null) {
            userProfile = xsiRequestManager.fetchUserProfileData();

            // When the server returns no impId, the one from the profile already held is kept, so
            // a refresh does not lose it.
            if (TextUtils.isEmpty(userProfile.getImpId())
                    && this.userProfile != null) {
                userProfile.setImpId(this.userProfile.getImpId());
            }

            Gson gson = new Gson();
            String profileData = gson.toJson(userProfile);

            PreferenceUtil.getInstance().loadUserPrefs(loginInfo.getUserId());
            // Saved as JSON under PROFILE_DATA, which is where the localProfile branch above reads
            // it back.
            PreferenceUtil.setUserString("PROFILE_DATA", profileData);

            long stopTime = PreferenceUtil.getInstance().getPasswordDialogDisplayTime(loginInfo.getUserId());

            // When the user's stored display time is non-zero and below 60000, the expiry days are
            // replaced with Integer.MAX_VALUE as text, "2147483647"; a time of 0 or of 60000 and
            // above leaves the server's value.
            if (stopTime != 0 && stopTime < 60000) {
                userProfile.setPasswordExpiresDays(String.valueOf(Integer.MAX_VALUE));
            }

        }

        emitter.onNext(AppUtils.Result.of(userProfile));
        emitter.onComplete();
        }catch (Exception e){
        emitter.onError(e);

        }
    }

    public Flowable<AppUtils.Result<Device>> observeDeviceList() {
        return Flowable.create((emitter) ->
                        fetchDeviceList(emitter),
                BackpressureStrategy.LATEST);
    }

    /**
     * Stores the full list in deviceList, then emits the first device whose type starts, ignoring
     * case, with the tablet or mobile device-type string picked by the isTablet resource. When no
     * device matches it emits an empty Result, so subscribers always get one item before
     * completion.
     */
    private void fetchDeviceList(FlowableEmitter emitter) throws Exception
    {
        deviceList = xsiRequestManager.getDeviceList();
        boolean isTab = appContext.getResources().getBoolean(R.bool.isTablet);
        int hasMatch = 0;
        int currentDeviceId = isTab ? R.string.device_type_connect_tablet : R.string.device_type_connect_mobile;
        for (Device d : deviceList) {
            if (d.getDeviceType().toLowerCase().startsWith(appContext.getString(currentDeviceId).toLowerCase())) {
                emitter.onNext(AppUtils.Result.of(d));
                hasMatch = 1;
                break;
            }
        }
        if (hasMatch==0)
        {
            emitter.onNext(AppUtils.Result.empty());
        }

        emitter.onComplete();
    }

    /**
     * Fetches on the io scheduler and handles the result on the main thread; both handlers only
     * log, so the useful effect is the state that fetchProfileContact sets in ContactsManager.
     */
    public void loadProfileContact() {
        Observable.create((emitter) -> fetchProfileContact(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> onProfileContactFetched(result), (error) -> onProfileContactError(error));
    }

    // Looks up the signed-in user's own contact and stores a copy keyed by the user's id
    private static void fetchProfileContact(ObservableEmitter emitter) throws Exception
    {
        try {
            UserProfileData userProfileData = getInstance().getUserProfile();
            Contact2 record = null;
            // Tries three sources in order: the profile's impId, or its userId when that is empty,
            // as a number lookup; then the userId as a user lookup; then the profile contact
            // ContactsManager already holds, whose impId becomes its pager or, when that is empty,
            // its manager.
            if (userProfileData != null) {
                String impId;
                if (!TextUtils.isEmpty(userProfileData.getImpId())) {
                    impId = userProfileData.getImpId();
                } else {
                    impId = userProfileData.getUserId();
                }
                Contact contact;
                if (!TextUtils.isEmpty(impId)) {
                    contact = getInstance().findContactByNumber(impId);
                } else {
                    contact = null;
                }
                if (contact == null) {
                    impId = userProfileData.getUserId();
                    if (!TextUtils.isEmpty(impId)) {
                        contact = getInstance().getContactByUserId(impId);
                    }
                }
                if (contact == null) {
                    contact = ContactsManager.getInstance().getProfileContact();
                    if (contact != null) {
                        impId = TextUtils.isEmpty(contact.getPager()) ? contact.getManager() : contact.getPager();
                    }
                }
                if (contact != null) {
                    ContactsManager.getInstance().setProfileContact(contact);
                    ContactsManager.getInstance().setCurrentUser(contact);
                    // The impId is set on the clone, so the contact just stored as profile contact
                    // and current user keeps its own impId while the saved record gets the
                    // resolved one.
                    Contact copy = (Contact) contact.clone();
                    copy.setImpId(impId);
                    record = ContactsManager.getInstance().resolveContact(copy);
                    ContactsManager.getInstance().saveContactRecord(record, copy.getManager());
                    ContactsManager.getInstance().setProfileContactRecord(record);
                }
            }
            emitter.onNext(record);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
            Logger.error("AppInitializer", e.getMessage(), e);
        }
    }

    private static void onProfileContactFetched(Object result) throws Exception {
        Logger.debug(XSI_LOG_TAG, "Profile contact fetched");
    }

    private static void onProfileContactError(Throwable error) throws Exception {
        Logger.error(XSI_LOG_TAG, "Error while fetching profile contact", error);
    }

    /**
     * Passes CallSettings' above-20 flag, which is set by the version fetch or cache load, so this
     * should run after observeBroadWorksVersion has produced a version.
     */
    public Flowable<CallCapabilities> observeCallCapabilities() {
        return Flowable.create((emitter) ->
                        fetchCallCapabilities(emitter),
                BackpressureStrategy.LATEST);
    }

    /**
     * Only XsiException is caught here; any other exception thrown by the request escapes the
     * lambda, and Flowable.create reports it to the subscriber as an error.
     */
    private void fetchCallCapabilities(FlowableEmitter emitter)
    {
        try {
            CallCapabilities capabilities = xsiRequestManager
                    .fetchCallCapabilities(CallSettings.getInstance().isBroadWorksVersionAbove20());

            emitter.onNext(capabilities);
            emitter.onComplete();
        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<CallInfo> observeCallInfo() {
        return Flowable.create((emitter) ->
                        fetchCallInfo(emitter),
                BackpressureStrategy.LATEST);
    }

    private void fetchCallInfo(FlowableEmitter emitter)
    {
        try {
            CallInfo callInfo = xsiRequestManager.fetchCallInfo();
            emitter.onNext(callInfo);
            emitter.onComplete();

        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<FeatureStatus> observeFeatureStatus() {

        return Flowable.create((emitter) ->
                        fetchFeatureStatus(emitter),
                BackpressureStrategy.LATEST);
    }

    private void fetchFeatureStatus(FlowableEmitter emitter)
    {
        try {
            FeatureStatus result = xsiRequestManager.fetchFeatureStatus(200);
            emitter.onNext(result);
            emitter.onComplete();

        } catch (XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<AppUtils.Result<String>> observeServerUrl() {

        return Flowable.create((emitter) ->
                        fetchServerUrl(emitter),
                BackpressureStrategy.LATEST);

    }

    /**
     * Emits whatever HttpManager.requestPortalNumber returns, wrapped in a Result; any exception
     * it throws becomes the stream's error through Flowable.create.
     */
    private static void fetchServerUrl(FlowableEmitter emitter)
            throws Exception
    {
        String serverAddress = HttpManager.getInstance().requestPortalNumber();
        emitter.onNext(AppUtils.Result.of(serverAddress));
        emitter.onComplete();
    }


    public Flowable<AppUtils.Result<String>> observeAuthToken(final Device device) {


        return Flowable.create((emitter) ->
                fetchAuthToken(device, emitter), BackpressureStrategy.LATEST);

    }

    /**
     * Any failure from the token request, whatever its type, is emitted as an empty Result
     * followed by completion, so subscribers get a value instead of an error.
     */
    private void fetchAuthToken(Device device, FlowableEmitter emitter)
            throws Exception
    {
        if (!TextUtils.isEmpty(device.getAuthUser()) && !TextUtils.isEmpty(device.getAuthPassword())) {

            try {
                String authToken = xsiRequestManager.fetchAuthToken(
                        device.getAuthUser(),
                        device.getAuthPassword());

                emitter.onNext(AppUtils.Result.of(authToken));
                emitter.onComplete();

            } catch (Throwable e) {

                emitter.onNext(AppUtils.Result.empty());
                emitter.onComplete();
            }
        }
    }

    public Flowable<AppUtils.Result<String>> observeServerEntry(
            final Device device,
            final String userId) {

        return Flowable.create((emitter) ->
                        fetchServerEntry(device, userId, emitter),
                BackpressureStrategy.LATEST);
    }

    private void fetchServerEntry(Device device, String userId, FlowableEmitter emitter)
            throws Exception
    {
        String baseUrl = device.getBaseUrl();
        if (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        baseUrl += AppUtils.getServicePath();

        String serverEntry = null;

        // With no user id the lookup authenticates with the device's username and password;
        // otherwise it queries by the given user id.
        if (TextUtils.isEmpty(userId)) {
            serverEntry = xsiRequestManager.fetchServerEntry(
                    baseUrl,
                    device.getUsername(),
                    device.getPassword());
        } else {
            serverEntry = xsiRequestManager.fetchServerEntryByUser(baseUrl, userId);
        }

        emitter.onNext(AppUtils.Result.of(serverEntry));
        emitter.onComplete();
    }

    /**
     * A held FAC code is returned at once through Observable.just, which captures the current
     * value; otherwise the fetch runs when the Observable is subscribed.
     */
    public Observable<FacCode> observeFacCode() {
        Logger.info(XSI_LOG_TAG, "Requesting server for FAC code");
        if (facCode != null) {
            return Observable.just(facCode);
        }
        return Observable.create((emitter) ->
                        fetchFacCode(emitter));
    }

    /**
     * A fetch error is logged and never reaches the subscriber as an error: the finally block
     * emits whatever facCode holds and completes. Once a code is held it is reused until
     * clearFacCode or clearSession resets it.
     */
    private void fetchFacCode(ObservableEmitter emitter)
            throws Exception
    {
        if (facCode == null && xsiRequestManager != null)
        {
            try {

                facCode = xsiRequestManager.fetchFacCode();

            } catch (Exception e) {
                Logger.error(XSI_LOG_TAG, e.getMessage(), e);
            }
            finally
            {
                emitter.onNext(facCode);
                emitter.onComplete();
            }
        }
        else {

            emitter.onNext(facCode);
            emitter.onComplete();
        }
    }

    public Flowable<AppUtils.Result<SubscriberInfo>> observeServiceInfo() {
        return Flowable.create(
                (emitter) ->
                        fetchServiceInfo(emitter),
                BackpressureStrategy.LATEST);
    }

    /**
     * Turns failures into the codes that getErrorMessage knows: the server payload's code, -2 for
     * authorization failures, -1 for network errors and -3 for any other XsiException. Only the
     * message goes into the emitted Exception, so the code itself does not reach the subscriber.
     */
    private void fetchServiceInfo(FlowableEmitter emitter)
            throws Exception
    {
        String errorMessage = null;
        int errorCode = 0;

        try {
            SubscriberInfo subscriberInfo = xsiRequestManager.fetchSubscriberInfo();
            emitter.onNext(AppUtils.Result.of(subscriberInfo));
            emitter.onComplete();

        } catch (ErrorResponseException e) {
            ErrorPayload errorPayload = e.getError();
            errorMessage = errorPayload.getMessage();
            errorCode = errorPayload.getCode();
        } catch (UnauthorizedException | AuthenticationException e) {
            errorMessage = e.getMessage();
            errorCode = -2;
        } catch (NetworkException e) {
            errorMessage = e.getMessage();
            errorCode = -1;
        } catch (XsiException e) {
            errorMessage = e.getMessage();
            errorCode = -3;
        }

        if (errorCode != 0) {
            emitter.onError(new Exception(errorMessage));
        }
    }

    public Flowable<ServiceInfo> observeSubscriber() {
        return Flowable.create((emitter) ->
                fetchSubscriber(emitter), BackpressureStrategy.LATEST);
    }

    /**
     * Sets the field directly instead of going through setSubscriber, so BwksManager is not
     * refreshed here, and it persists the value so ensureSubscriberLoaded can restore it later.
     */
    private void fetchSubscriber(FlowableEmitter emitter)
            throws Exception
    {
        try{
            subscriber = xsiRequestManager.fetchServiceInfo();
            if (subscriber != null) {
                ServiceInfoCache.store(subscriber);
            }
            emitter.onNext(subscriber);
            emitter.onComplete();
        }catch (XsiException error){
            emitter.onError(error);
        }

    }

    public Flowable<HashMap<String, String>> observeVoiceMailSettings() {
        return Flowable.create(
                (emitter) ->
                        fetchVoiceMailSettings(emitter),
                BackpressureStrategy.LATEST);
    }

    /**
     * Like the version fetch, it builds the request manager from loginInfo when one is missing and
     * emits an error when that still leaves none.
     */
    private void fetchVoiceMailSettings(FlowableEmitter emitter)
            throws Exception
    {
        HashMap voiceMailResult = null;
        try {
            if (xsiRequestManager == null && loginInfo != null) {
                getXsiRequestManager(loginInfo);
            }
            if (xsiRequestManager == null) {
                emitter.onError(new Exception("Error while calling voice mail api"));
                return;
            }
            voiceMailResult = xsiRequestManager.fetchVoiceMailCounts();
            emitter.onNext(voiceMailResult);
            emitter.onComplete();

        } catch ( XsiException e) {
            emitter.onError(e);
        }
    }

    public Flowable<Boolean> observeSessionRefresh()
    {
        return Flowable.create((emitter) ->
                refreshSession(emitter),
                BackpressureStrategy.LATEST);
    }

    /**
     * Emits true once the request manager's reset returns; an XsiException from the reset becomes
     * the stream's error.
     */
    private void refreshSession(FlowableEmitter emitter)
    {
        try {
            xsiRequestManager.reset();
            emitter.onNext(true);
            emitter.onComplete();
        }catch (XsiException e){
            emitter.onError(e);
        }
    }

    public ServiceInfo getSubscriber() {
        return subscriber;
    }

    public void updateServiceSetting(String serviceName, String isOn) throws XsiException {
        xsiRequestManager.updateServiceSetting(serviceName, isOn);
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public LoginInfo getLoginInfo() {

        return loginInfo;
    }
    public void setLoginInfo(LoginInfo loginInfo) {

        this.loginInfo = loginInfo;
    }

    /**
     * Null when no login is held; isSignedIn and the domain fallback in getQualifiedUserId both
     * depend on this.
     */
    public String getLoginUserId() {

        String userId = null;

        if (loginInfo != null) {
            userId = loginInfo.getUserId();
        }

        return userId;
    }

    public String getQualifiedUserId() {
        if (qualifiedUserId == null) {
            UserProfileData userProfileData = getInstance().getUserProfile();
            if (userProfileData != null) {
                if (!TextUtils.isEmpty(userProfileData.getUserId())) {
                    String userId = userProfileData.getUserId();
                    if (userId.contains("@")) {
                        qualifiedUserId = userId;
                    } else {
                        String domain = extractDomain(userProfileData.getPortalPasswordChange());
                        if (TextUtils.isEmpty(domain)) {
                            domain = extractDomain(userProfileData.getFac());
                            if (TextUtils.isEmpty(domain)) {
                                domain = extractDomain(userProfileData.getRegistrations());
                                if (TextUtils.isEmpty(domain)) {
                                    String csUserId = getLoginUserId();
                                    domain = csUserId != null && csUserId.contains("@") ? csUserId.substring(csUserId.indexOf("@")) : "";
                                }
                            }
                        }

                        qualifiedUserId = userId + domain;
                    }
                }
            }
        }

        return qualifiedUserId;

    }

    private String extractDomain(String data) {
        String domain = null;
        if (!TextUtils.isEmpty(data)) {
            String[] subTokens = data.split("/");
            if (subTokens.length > 0) {
                for (String subToken : subTokens) {
                    if (!TextUtils.isEmpty(subToken) && subToken.contains("@")) {
                        domain = subToken.substring(subToken.indexOf("@"));
                        break;
                    }
                }
            }
        }

        return domain;
    }

    /**
     * Enterprise search runs first when it is enabled and ENTERPRISE is a default source; that
     * source is then removed, so the XSI directory fallback does not search it again. Numbers of
     * six characters or fewer are flagged as short codes, and any exception, or a missing request
     * manager, gives null.
     */
    public ArrayList<Contact> findDirectoryContacts(String phoneNumber) {
        initFromPreferences();

        if (xsiRequestManager == null) {
            return null;
        }
        Logger.info(XSI_LOG_TAG, "Getting Directory contact Detail for Number " + phoneNumber);
        try {
            ContactsManager manager = ContactsManager.getInstance();
            List<AccountType> sources = manager.getDefaultSearchSources();
            List<AccountType> newSources = new ArrayList<>(sources);
            List<Contact> list = null;
            if (AppUtils.isEnterpriseSearchEnabled() && sources.contains(AccountType.ENTERPRISE)) {
                list = SearchApi.getInstance().searchByNumber(phoneNumber);
                newSources.remove(AccountType.ENTERPRISE);
            }

            boolean shortCode = phoneNumber.length() <= 6;

            if (list != null && list.size() != 0) {
                return (ArrayList<Contact>) list;
            }

            return (ArrayList<Contact>) xsiRequestManager.searchDirectory(phoneNumber, newSources, shortCode);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Keyed by the contact's status note and skipped when that key is already cached. With
     * enterprise search enabled the bridge id comes from the call-log database, looked up by
     * manager and then by pager; otherwise from a directory search by that key, using the work
     * number or, when it is empty, the mobile number. Empty results are not stored, so they are
     * tried again next time.
     */
    public void cacheBridgeId(Contact contact2) {
        if (contact2 != null) {
            try {
                String uId = contact2.getStatusNote();
                if (!TextUtils.isEmpty(uId)) {
                    if (!bridgeIdCache.containsKey(uId)) {
                        String bridgeId = null;
                        if (AppUtils.isEnterpriseSearchEnabled()) {
                            IrisApp app = (IrisApp) AppUtils.getAppContext().getApplicationContext();
                            CallLogDatabase data = app.getDatabase();

                            if (data != null) {
                                ContactDetails details = data.findContactDetails(contact2.getManager(), null);
                                if (details == null) {
                                    details = data.findContactDetails(null, contact2.getPager());
                                }

                                if (details != null) {
                                    bridgeId = details.getBridgeId();
                                }
                            }
                        } else {

                            Contact c = getFirstEnterpriseContact(uId);
                            if (c != null) {
                                bridgeId = c.getWorkNumber();
                                if (TextUtils.isEmpty(bridgeId)) {
                                    bridgeId = c.getMobileNumber();
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(bridgeId)) {
                            bridgeIdCache.put(uId, bridgeId);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(XSI_LOG_TAG, "Error while finding bridgeId", e);

            }
        }
    }

    /**
     * Returns the configured portal number only when the server's list contains it; a missing
     * configuration, no match, a null list, no request manager or an XsiException all give null.
     */
    public String getPortalNumber() {
        try {
            if (xsiRequestManager != null) {
                Logger.debug(XSI_LOG_TAG, "Requesting getBroadWorksPortalNumber");
                List<String> list = xsiRequestManager.fetchPortalNumbers();

                if (list != null) {
                    String configBroadWorksAnywherePortalPhoneNumber = AppUtils.getPortalNumber();
                    if (!TextUtils.isEmpty(configBroadWorksAnywherePortalPhoneNumber) && list.contains(configBroadWorksAnywherePortalPhoneNumber)) {
                        return configBroadWorksAnywherePortalPhoneNumber;
                    }
                } else {
                    Logger.debug(XSI_LOG_TAG, "config broadWorksAnywherePortalPhoneNumber does not match any number in the list");
                }
            } else {
                Logger.debug(XSI_LOG_TAG, "XsiRequestManager is null");
            }
        } catch (XsiException error) {
            Logger.error(XSI_LOG_TAG, error.getMessage(), error);
        }
        return null;
    }

    /**
     * Joins the two parts with an underscore, so ("123", "work") becomes "123_work".
     */
    private String buildCacheKey(String key, String type) {
        StringBuilder cacheKey = new StringBuilder();
        cacheKey.append(key).append("_").append(type);

        return cacheKey.toString();
    }

    /**
     * Checks the request manager's local bridge store first. On a miss, a server fetch is made
     * only if this id and key pair is not already pending; a newly fetched bridge is cached and
     * clears the whole pending list. A pair whose fetch returned nothing stays pending, so it is
     * not fetched again until another fetch succeeds. XsiException gives null.
     */
    public BridgeInfo lookupBridge(BridgeKey bridgeKey, String bridgeId) {

        BridgeInfo bridgeInfo = null;
        try {
            bridgeInfo = xsiRequestManager.findBridge(bridgeKey, bridgeId);

            if (pendingLookups == null) {
                pendingLookups = new ArrayList<>();
            }

            if (bridgeInfo == null
                    && !pendingLookups.contains(buildCacheKey(bridgeId, bridgeKey.getKey()))) {
                pendingLookups.add(buildCacheKey(bridgeId, bridgeKey.getKey()));
                bridgeInfo = xsiRequestManager.fetchBridge(bridgeId, bridgeKey.getKey());
            }

            if (bridgeInfo != null && !bridgeInfo.isCached()) {
                xsiRequestManager.cacheBridge(bridgeInfo);
                pendingLookups.clear();
            }

        } catch (XsiException error) {
            Logger.error(XSI_LOG_TAG, error.getMessage(), error);
            return null;
        }

        return bridgeInfo;
    }

    /**
     * Uses the first enterprise contact's work number, or its manager when that is empty. The
     * value is stored even when empty, and getBridgeIdFor then treats it as missing and falls back
     * to the user id.
     */
    String resolveBridgeId(String bridgeUserId) {
        String bridgeId = null;
        try {
            Contact contact2 = getFirstEnterpriseContact(bridgeUserId);

            if (contact2 != null) {
                bridgeId = contact2.getWorkNumber();
                if (TextUtils.isEmpty(bridgeId)) {
                    bridgeId = contact2.getManager();
                }

                bridgeIdCache.put(bridgeUserId, bridgeId);
            }

        } catch (XsiException error) {
            Logger.error(XSI_LOG_TAG, error.getMessage(), error);
        }
        return bridgeId;
    }

    /**
     * Returns null unless ENTERPRISE is a default search source. With enterprise search on, it
     * queries SearchApi; otherwise it asks XSI only for numbers that pass matchesCurrentUser.
     * Exceptions give null rather than being thrown.
     */
    public List<Contact> fetchEnterpriseContacts(String phoneNumber) {
        initFromPreferences();

        if (xsiRequestManager == null) {
            return null;
        }
        ContactsManager manager = ContactsManager.getInstance();
        if (!manager.getDefaultSearchSources().contains(AccountType.ENTERPRISE)) {
            return null;
        }
        Logger.info(XSI_LOG_TAG, "Getting Directory contact Detail for " + phoneNumber);
        try {
            List<Contact> list = null;
            if (AppUtils.isEnterpriseSearchEnabled()) {
                list = SearchApi.getInstance().searchByNumber(phoneNumber);
            } else {
                if (matchesCurrentUser(phoneNumber)) {
                    list = xsiRequestManager.lookupContactsByNumber(phoneNumber);
                }
            }
            return list;
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Takes the first match and records its bridge id as a side effect, so later getBridgeIdFor
     * calls can resolve it.
     */
    public Contact findContactByNumber(String phoneNumber) {
        List<Contact> list = fetchEnterpriseContacts(phoneNumber);

        Contact contact2 = null;
        if (list != null && list.size() > 0) {
            contact2 = list.get(0);

            cacheBridgeId(contact2);
        }

        return contact2;
    }

    /**
     * Unlike the lookup methods, this throws XsiException; it returns null when there is no
     * request manager or ENTERPRISE is not a default source.
     */
    public ArrayList<Contact> searchEnterpriseContacts(String userId) throws XsiException {
        if (xsiRequestManager != null) {

            ContactsManager manager = ContactsManager.getInstance();
            if (manager.getDefaultSearchSources().contains(AccountType.ENTERPRISE)) {
                return (ArrayList<Contact>) xsiRequestManager.searchByUser(userId);
            }
        }

        return null;
    }

    public Contact getFirstEnterpriseContact(String userId) throws XsiException {
        ArrayList<Contact> userContacts = searchEnterpriseContacts(userId);

        Contact contact = null;
        if (userContacts != null && userContacts.size() > 0) {
            contact = userContacts.get(0);
        }

        return contact;
    }

    /**
     * Does nothing while isConnecting is true or a request manager exists. Host and path prefer
     * the KEY_CONFIG_XSI_ values and fall back to the older uServerAdd and uAction keys; a new
     * login and manager are built only when both user name and password are non-empty, and the new
     * login replaces loginInfo.
     */
    public void initFromPreferences() {
        if (isConnecting()) {
            return;
        }

        if (xsiRequestManager == null) {
            String host
                    = PreferenceUtil.getStringValue(
                    "KEY_CONFIG_XSI_ROOT",
                    PreferenceUtil.getStringValue("uServerAdd", ""));
            String path
                    = PreferenceUtil.getStringValue(
                    "KEY_CONFIG_XSI_ACTION_PATH",
                    PreferenceUtil.getStringValue("uAction", ""));
            String user = PreferenceUtil.getStringValue("uName", "");
            String pass = PreferenceUtil.getPassword();
            int tokenType = PreferenceUtil.getIntValue("uTokenType", -1);
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
                LoginInfo info = new LoginInfo(user, pass, tokenType, host, path, false);
                setLoginInfo(info);
                getXsiRequestManager(info);
            }
        }
    }

    /**
     * Uses SearchApi when enterprise search is enabled; otherwise the XSI enterprise search runs
     * only for ids that pass matchesCurrentUser, and any error is logged and gives null.
     */
    public List<Contact> getContactsByUserId(String userId) {

        initFromPreferences();

        if (xsiRequestManager == null) {
            return null;
        }
        Logger.info(XSI_LOG_TAG, "Getting Contact Detail for " + userId);
        try {

            List<Contact> list = null;
            if (AppUtils.isEnterpriseSearchEnabled()) {

                list = SearchApi.getInstance().searchByUserId(userId);

            } else {
                if (matchesCurrentUser(userId)) {

                    list = searchEnterpriseContacts(userId);
                }
            }

            return list;

        } catch (Exception error) {
            Logger.error(XSI_LOG_TAG, "Error in getting contact by userId", error);

            return null;
        }
    }

    public Contact getContactByUserId(String userId) {

        List<Contact> userContacts = getContactsByUserId(userId);

        Contact contact = null;
        if (userContacts != null && userContacts.size() > 0) {
            contact = userContacts.get(0);
        }

        return contact;
    }

    /**
     * Returns the cached bridge id, or the user id itself when none is cached or the cached value
     * is empty; for example, an uncached "u1" returns "u1". The result is null when the input is
     * null.
     */
    public static String getBridgeIdFor(String bridgeUserId) {
        String bridgeId = null;
        Logger.info(XSI_LOG_TAG, "Getting Bridge Id for default Bridge User Id :" + bridgeUserId);
        if (bridgeIdCache != null && bridgeUserId != null) {
            bridgeId = bridgeIdCache.get(bridgeUserId);
            if (TextUtils.isEmpty(bridgeId)) {
                bridgeId = bridgeUserId;
            }
        }

        return bridgeId;
    }

    public boolean hasDeviceConfig() {

        // The isTablet resource picks which device configuration ConfigManager is asked for.
        boolean isTablet = appContext.getResources().getBoolean(R.bool.isTablet);

        return ConfigManager.getInstance().getDeviceConfig(isTablet) != null;

    }

    /**
     * False until a subscriber is held; otherwise it reports whether feature 210 is enabled for
     * that subscriber.
     */
    public boolean supportsAdvancedCalling() {
        boolean hasEtwoE = false;
        if (subscriber != null) {
            hasEtwoE = subscriber.isFeatureEnabled(210);
        }
        return hasEtwoE;
    }

    public boolean isEnterpriseCallIdentificationEnabled() {
        // A stored preference overrides the branded resource default.
        boolean isEnterpriseEnabled = PreferenceUtil.getBooleanValue("IDENTIFY_ENTERPRISECALLS", appContext.getResources().getBoolean(R.bool.IDENTIFY_ENTERPRISECALLS));

        return isEnterpriseEnabled;
    }

    public boolean isSignedIn() {
        String userId = getLoginUserId();
        return userId != null;
    }

    public int getMemoryClassMb() {
        // Reads the per-app memory limit from ActivityManager, in megabytes.
        return ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public String getAppName() {
        // A stored app_name preference overrides the resource string.
        return PreferenceUtil.getStringValue("app_name", appContext.getResources().getString(R.string.app_name));
    }

    public void setConfigDetails(ConfigDetailsBean configDetails) {
        this.configDetails = configDetails;
        // Passes false, so a dial option the user already has survives unless the new config
        // disables it.
        applyCallConfig(false);
    }

    /**
     * Works out which dialing services are allowed, saves them as four per-user flags, and may
     * choose a new default dial option. The config is taken from the field or the stored
     * CONFIG_DATA JSON; with neither, branding resources decide the flags and the dial option is
     * left alone.
     */
    public void applyCallConfig(boolean isNew) {

        if (configDetails == null) {
            Gson gson = new Gson();
            // Gson returns null for a null JSON string, so with nothing stored the method falls
            // into the branding branch below.
            configDetails = gson.fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null), ConfigDetailsBean.class);
        }

        if (configDetails != null) {

            boolean callBackEnableConfigure = false;
            boolean callThroughEnableConfigure = false;
            boolean callingNativeEnableConfigure = false;
            boolean callVoipEnableConfigure = false;
            boolean defaultCallVoipEnableConfigure = configDetails.isDefaultUseVoipEnabled();

            // Outside integrated mode, callback and call-through also need the config's
            // phone-number flag, and native calling is never allowed in integrated mode.
            if (AppUtils.isIntegratedMode()) {

                callBackEnableConfigure = configDetails.isCallBackEnabled();

            } else {
                callBackEnableConfigure = configDetails.isCallBackEnabled() && configDetails.isPhoneNumberEnabled();
            }

            if (AppUtils.isIntegratedMode()) {

                callThroughEnableConfigure = configDetails.isCallThroughEnabled();

            } else {
                callThroughEnableConfigure = configDetails.isCallThroughEnabled() && configDetails.isPhoneNumberEnabled();
            }

            callingNativeEnableConfigure = configDetails.isNativeCallingEnabled() && !AppUtils.isIntegratedMode();


            callVoipEnableConfigure = configDetails.isCallVoipEnabled();

            // VoIP-only forcing applies only when both the config asks for it and the app runs in
            // VoIP-only mode; it then turns off the other three services.
            if (configDetails.forceVOIPOnly() && AppUtils.isVoipOnlyMode()) {

                callVoipEnableConfigure = true;
                callBackEnableConfigure = false;
                callThroughEnableConfigure = false;
                callingNativeEnableConfigure = false;

            }

            Logger.debug("XSIManager", "Dialing Service Overriding With ConfigDetail-->[CallBackDisable:" + (!callBackEnableConfigure) + "],[CallThroughDisable:" + (!callThroughEnableConfigure) + "],[CallingNativeDisabled:" + (!callingNativeEnableConfigure) + "]");

            // These are written before the check below, which reads them back, so that check tests
            // the current user's option against the new config.
            PreferenceUtil.setUserBoolean("callback_options", callBackEnableConfigure);
            PreferenceUtil.setUserBoolean("callthrough_options", callThroughEnableConfigure);
            PreferenceUtil.setUserBoolean("native_calling_options", callingNativeEnableConfigure);
            PreferenceUtil.setUserBoolean("voip_options", callVoipEnableConfigure);

            String defaultCallingOption = configDetails.getDefaultCallingService();
            Logger.debug("XSIManager", "Default Calling from Config detail :" + defaultCallingOption);
            int currentOption = DialOptions.getCurrentOption();
            Logger.debug("XSIManager", "Current Outgoing Dialing option :" + currentOption);

            // Dial options: 0 call-through, 1 callback, 2 native, 3 VoIP; -1 and 4 mean none selected
            int option = 3;

            // An existing choice is kept unless isNew is set or the config has just disabled it;
            // in that case the config's default is dropped and a fallback is picked as for a new
            // user.
            if (currentOption != -1 && currentOption != 4) {

                if (!isNew) {

                    if ((currentOption == 0 && !PreferenceUtil.getUserBoolean("callthrough_options", false))

                            ||

                            (currentOption == 1 && !PreferenceUtil.getUserBoolean("callback_options", false))
                            ||
                            (currentOption == 2 && !PreferenceUtil.getUserBoolean("native_calling_options", false))
                            ||
                            (currentOption == 3 && !PreferenceUtil.getUserBoolean("voip_options", false))) {
                        defaultCallingOption = null;
                        isNew = true;
                    }

                }
            }

            // Example: the current option is 1 (callback), and the new config disables callback
            // and VoIP but enables call-through. The check above nulls the default, the else
            // branch sees VoIP is off, and option becomes 0. When VoIP is enabled and nothing else
            // matches, option stays 3.
            if (currentOption == -1 || currentOption == 4 || isNew) {
                if (defaultCallingOption != null) {
                    if (defaultCallVoipEnableConfigure && callVoipEnableConfigure) {
                        option = 3;
                    } else if (defaultCallingOption.equalsIgnoreCase("callthrough") && callThroughEnableConfigure) {
                        option = 0;
                    } else if (defaultCallingOption.equalsIgnoreCase("callback") && callBackEnableConfigure) {
                        option = 1;
                    } else if (defaultCallingOption.equalsIgnoreCase("native") && callingNativeEnableConfigure) {
                        option = 2;
                    } else {
                        if (!callVoipEnableConfigure) {
                            if (callThroughEnableConfigure) {
                                option = 0;
                            } else if (callBackEnableConfigure) {
                                option = 1;
                            } else if (callingNativeEnableConfigure) {
                                option = 2;
                            } else {
                                option = 4;
                            }
                        }
                    }
                } else {
                    if (!callVoipEnableConfigure) {
                        if (callThroughEnableConfigure) {
                            option = 0;
                        } else if (callBackEnableConfigure) {
                            option = 1;
                        } else if (callingNativeEnableConfigure) {
                            option = 2;
                        } else {
                            option = -1;
                        }
                    }
                }

                AppUtils.setDefaultDialOption(option);

            }
        } else {

            boolean callBackEnableConfigure = false;
            boolean callThroughEnableConfigure = false;
            boolean callingNativeEnableConfigure = false;
            Context context = appContext;
            // The branding resources name disabled services, so their values are stored inverted;
            // native calling also counts as disabled in integrated mode, and VoIP is always stored
            // as off here.
            if (context != null) {
                callBackEnableConfigure = context.getResources().getBoolean(R.bool.callbackdisabled);
                callThroughEnableConfigure = context.getResources().getBoolean(R.bool.callthroughdisabled);
                callingNativeEnableConfigure = context.getResources().getBoolean(R.bool.callnativedisabled) || AppUtils.isIntegratedMode();

                Logger.debug("XSIManager", "Dialing Service Branding-->[CallBackDisable:" + callBackEnableConfigure + "],[CallThroughDisable:" + callThroughEnableConfigure + "],[CallingNativeDisabled:" + callingNativeEnableConfigure + "]");
            }
            PreferenceUtil.setUserBoolean("callback_options", !callBackEnableConfigure);
            PreferenceUtil.setUserBoolean("callthrough_options", !callThroughEnableConfigure);
            PreferenceUtil.setUserBoolean("native_calling_options", !callingNativeEnableConfigure);
            PreferenceUtil.setUserBoolean("voip_options", false);

        }

    }

    /**
     * The pool of five threads is created on the first hub authentication and reused afterwards.
     */
    private void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }
    }


    /**
     * Builds a Retrofit client that sends basic auth for the login's user id and password.
     * Retrofit needs a base URL that ends with "/", which the URL from observeHubAuthentication
     * does.
     */
    private void initializeHubRestClient(LoginInfo loginInfo, String baseUrl) {

        BasicAuthInterceptor interceptor = new BasicAuthInterceptor(loginInfo.getUserId(), loginInfo.getPassword());

        OkHttpClient.Builder builder = AppUtils.newOkHttpBuilder(HttpManager.getInstance().getHttpClientBuilder());
        builder.addInterceptor(interceptor);

        OkHttpClient client = builder.build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client).build();
        hubRestInterface = (HubRestInterface) retrofit.create(HubRestInterface.class);

    }

    /**
     * The URL is server root, then the suffix built from the host, then "v2.0/user/", the user id
     * and "/"; the REST client is rebuilt on every call. With no login the returned Observable
     * fails at subscription.
     */
    public Observable<String> observeHubAuthentication() {
        Observable<String> result = null;
        LoginInfo loginInfo = XsiSessionManager.getInstance().getLoginInfo();

        if (loginInfo != null) {
            String hubUrl = AppUtils.buildServerSuffix(loginInfo.getServerHost());


            String url = loginInfo.getServerRoot() + hubUrl + "v2.0/user/" + loginInfo.getUserId() + "/";

            Logger.debug(XSI_LOG_TAG, "Authenticating User with XSP : " + url);
            initializeHubRestClient(loginInfo, url);
            result = Observable.create((emitter) ->
                    authenticateHub(emitter));
        } else {
            result = Observable.create((emitter) ->
                    rejectHubLogin(emitter));
        }
        return result;
    }

    private static void rejectHubLogin(ObservableEmitter emitter)
            throws Exception
    {
        emitter.onError(new Exception("login credentials not available"));
    }

    /**
     * hubRestInterface is only checked for null here; the token comes from the request manager,
     * and it is emitted from an executor thread whatever scheduler the subscriber chose.
     */
    private void authenticateHub(Emitter<? super String> emitter)
    {
        if (hubRestInterface == null) {
            return;
        }
        Logger.debug(XSI_LOG_TAG, "Hub::log Authenticating Hub User");
        Analytics.getInstance().logEvent("Authentication", "Hub");
        ensureExecutor();
        executor.execute(() ->
                fetchHubToken(emitter));
    }

    /**
     * An empty token counts as failure, and a NetworkException is reported as UnknownHostException
     * so callers can treat it as an unreachable host.
     */
    private void fetchHubToken(Emitter emitter)
    {
        try {

            String token = xsiRequestManager.getHubToken();

            if (!TextUtils.isEmpty(token)) {
                emitter.onNext(token);
                emitter.onComplete();
            } else {
                Logger.debug(XSI_LOG_TAG, "Hub Token is Empty : " + token);
                emitter.onError(new Exception("Empty Token"));
            }
        } catch (NetworkException unreachable) {
            emitter.onError(new UnknownHostException("not reachable"));
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    public void clearFacCode() {
        facCode = null;

    }

    /**
     * This one and the two methods below hand the request to CallController's XsiManager with the
     * caller's callback; when no manager exists they return without calling the callback.
     */
    void retrieveAllCalls(IResultCallback callback) throws Exception {
        XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.callRetrieve("all", null, callback);
        }
    }

    void listCalls(IResultCallback callback) throws Exception {
        XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.getCalls(callback);
        }
    }

    void startConsultTransfer(
            final String callId,
            final String extension,
            IResultCallback resultCallback) throws Exception {

        XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.consultTransfer(callId, extension, resultCallback);
        }
    }

    /**
     * Creates the request manager from the given login when none exists, then asks whether it is
     * ready.
     */
    boolean isXsiReady(LoginInfo loginInfo) throws XsiException {
        if (xsiRequestManager == null) {
            getXsiRequestManager(loginInfo);
        }

        return xsiRequestManager.isReady();
    }

    /**
     * Creates the request manager from the given login when none exists, then fetches the data at
     * the given URI through it.
     */
    XsiData fetchXsiData(LoginInfo loginInfo, String uri) throws XsiException {
        if (xsiRequestManager == null) {
            getXsiRequestManager(loginInfo);
        }

        return xsiRequestManager.fetchData(uri);
    }

    /**
     * Both callbacks just send a local broadcast, one action for unauthorized and another for a
     * disabled account; the receivers of those actions carry out the sign-out.
     */
    private AuthCallbacks createAuthListener() {

        return new AuthCallbacks() {


            @Override
            public void onUnauthorized() {
                Logger.debug(XSI_LOG_TAG, "onAuthenticationFailed");

                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT"));

            }

            @Override
            public void onAccountDisabled() {
                Logger.debug(XSI_LOG_TAG, "onAuthenticationFailed");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
            }
        };
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnecting() {
        return connectionState == 2 || connectionState == 1;
    }

    /**
     * Lets other code seed the cache; the first argument is the key getBridgeIdFor looks up, and
     * the second is the value it returns.
     */
    public static void cacheBridgeIdMapping(String bridgeId, String bridgeAddress) {
        if (bridgeIdCache != null)
            bridgeIdCache.put(bridgeId, bridgeAddress);
    }

    /**
     * Always asks XSI directly, skipping enterprise search and the search-source check, and stores
     * the first match's bridge id; exceptions give null.
     */
    public Contact findXsiContactByNumber(String phoneNumber) {
        initFromPreferences();

        if (xsiRequestManager != null && matchesCurrentUser(phoneNumber)) {
            try {
                List list = xsiRequestManager.lookupContactsByNumber(phoneNumber);
                Contact contact2 = null;
                if (list != null && list.size() > 0) {
                    contact2 = (Contact) list.get(0);

                    cacheBridgeId(contact2);
                }
                return contact2;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public Contact getCachedBridgeNumber(String bridgeUserId, boolean shareCallId) {
        try {
            if (xsiRequestManager != null) {
                // Returns the request manager's stored bridge for the user id; an XsiException is
                // logged and gives null, as does a missing manager.
                return xsiRequestManager.getCachedBridge(bridgeUserId, shareCallId);
            }
        } catch (XsiException e) {
            Logger.error(XSI_LOG_TAG, "Error while get cached bridge number", e);
        }

        return null;
    }

    public boolean isOfflineMode() {
        return (connectionState == 4);
    }

    /**
     * Outside state 4 every number passes. In state 4 only a non-empty number equal, ignoring
     * case, to the profile's impId or userId passes, so lookups then go no further than the user's
     * own identity.
     */
    private boolean matchesCurrentUser(String phoneNumber) {

        if (connectionState == 4) {
            UserProfileData userProfileData = getInstance().getUserProfile();
            if (TextUtils.isEmpty(phoneNumber) || userProfileData == null) {
                return false;
            }

            if (!phoneNumber.equalsIgnoreCase(userProfileData.getImpId())
                    && !phoneNumber.equalsIgnoreCase(userProfileData.getUserId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * The user's services when they include voice messaging; null when the user has no voice
     * mail or the services are not known yet.
     */
    public ServiceInfo getVoiceMessagingConfig() {
        ensureSubscriberLoaded();
        // Loads the subscriber from its stored copy first if needed, then checks for the "Voice
        // Messaging User" service by that exact name.
        return subscriber != null && subscriber.hasService("Voice Messaging User") ? subscriber : null;
    }

    /**
     * True while no user is signed in, or while a sign-in or sign-out is under way.
     */
    public boolean isSessionUnavailable() {
        return !isSignedIn() || isConnecting();
    }

    /**
     * Reloads the user's profile from the server in the background; until it arrives the session
     * keeps the profile it has.
     */
    public void refreshUserDetails() {
        // Passes false, so the server is always asked; setUserProfile then runs on the io thread,
        // and an error only logs and leaves the held profile as it was.
        observeUserProfile(false)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> setUserProfile(result.getValue()),
                        error -> Logger.error(XSI_LOG_TAG, "Error while refreshing user details", error));
    }

    /**
     * Asks the server whether a call at another of the user's devices can be pulled here.
     */
    public Observable<CallPullResponse> getCallPullInfo() {
        return Observable.create(emitter -> {
            // initFromPreferences runs inside the source, so the request manager is restored at
            // subscription time rather than when the Observable is built; an exception from the
            // fetch reaches onError through Observable.create.
            initFromPreferences();
            if (xsiRequestManager == null) {
                emitter.onError(new Exception("XSI session not available"));
                return;
            }
            emitter.onNext(xsiRequestManager.fetchCallPullInfo());
            emitter.onComplete();
        });
    }
}
