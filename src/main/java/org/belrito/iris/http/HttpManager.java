/*
 * Acts as the single client for the UMS REST service. initializeUMS builds an OkHttp client with
 * basic-auth, user-agent and base-URL interceptors and a Retrofit UMSRestInterface on top of it,
 * and most public methods then post a small task to a shared four-thread pool that enqueues one
 * call and hands the answer to a callback or an RxJava emitter. A successful push registration in
 * registerPush sets `registered`, which isUmsReady needs. It then starts a chain: changelog fetch,
 * message save, contact storage sync, vCard loading in batches of 50, and publishing of the user's
 * own vCard and room fields. State is shared across threads through instance fields such as
 * restInterface, credentials and the in-progress flags, and through the static context, which
 * setContext must provide before most calls. logout unregisters the device, deletes the FCM token,
 * clears stored config and returns to the login screen.
 */
package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.http.BasicAuthInterceptor;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.http.UserAgentInterceptor;
import com.belrito.android.umslibrary.json.JsonExclusionStrategy;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.belrito.android.xsilibrary.LoginInfo;
import com.belrito.android.xsilibrary.address.CallTarget;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UvsServiceEntry;
import com.belrito.android.xsilibrary.core.UvsServiceInfo;
import com.belrito.android.xsilibrary.directory.Contact;
import com.bt.btcloudvoice.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.contacts.FeatureFlags;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.contacts.MessageRepository;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.contacts.RoomManager;
import org.belrito.iris.contacts.UpgradeManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactBundle;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageTypeAdapter;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.push.PushTokenTask;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.LoginNavigator;
import org.belrito.iris.util.PollingScheduler;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {

    /**
     * Shared instance, created lazily by getInstance. reset sets it back to null, so the next
     * getInstance call builds a fresh object with no REST interface, no credentials and no
     * executor.
     */
    protected static HttpManager instance;
    /**
     * One monitor with two uses: it guards the second null check in getInstance, and the
     * restInterface null check at the start of registerForPushMessage.
     */
    private final static Object lock = new Object();
    /**
     * User id and password for basic auth. Set by initializeUMS or updateCredentials. getUsername
     * prefers this over the XSI login id, and several methods call credentials.getUserId()
     * directly, so those need it to be non-null.
     */
    protected LoginInfo credentials;
    /**
     * Static, so it is shared by every instance, and it survives reset. Most methods read
     * resources, the IrisApp database and the broadcast manager through it, so setContext has to
     * run before them.
     */
    protected static Context context;
    /**
     * Created only by ensureExecutor and then kept. Several wrappers (getPersonalAssistantData,
     * showSuperPresence, the presence-location calls and most room calls) execute on it without
     * calling ensureExecutor, so they depend on an earlier call having created it.
     */
    protected ExecutorService executor;
    /**
     * Converter shared by every Retrofit build. initializeUMS and the URL listener pass it to the
     * builder without creating it, so ensureConverter or ensureConnected has to have run first.
     */
    protected GsonConverterFactory gsonConverterFactory;
    private Retrofit retrofit;
    /**
     * Main-looper handler; scheduleVCardFetch uses it to delay and merge vCard requests.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards syncContactStorage against overlapping runs. It is set inside the instance monitor,
     * and it is cleared on the response or failure path once the request has finished.
     */
    private boolean contactSyncInProgress;
    /**
     * Becomes true only in the success branch of registerPush. Together with a non-null
     * restInterface it makes isUmsReady true, which gates most of the messaging and room calls.
     */
    private boolean registered;
    /**
     * The HTTP logging interceptor that every OkHttp builder made in initializeUMS receives.
     * refreshHttpClient changes its level in place, so clients that are already built pick up the
     * new level.
     */
    private HttpLoggingInterceptor clientBuilder;
    /**
     * Retrofit service for UMS. It is null until initializeUMS builds it, it is replaced when the
     * base-URL interceptor reports a new URL, and clearRestInterface sets it back to null.
     */
    protected UMSRestInterface restInterface;
    /**
     * Subscription of the own-vCard publish chain started in getVCards. A new chain starts only
     * when this is null or already disposed, so no more than one chain runs at a time.
     */
    private Disposable vCardDisposable;
    /**
     * True while a changelog request is outstanding or waiting for a rate-limit retry.
     * fetchMessagesSince skips new requests while it is set, and the response path, the failure
     * path and the catch block all clear it.
     */
    private boolean changeLogRequested;
    /**
     * Retries left for changelog calls that the server rejects with 429. It is reset to 2 each
     * time a new changelog request starts.
     */
    private int retryCount;
    /**
     * Set through setConfigDetails. registerForPushMessage reads it for the push flags, and
     * fastLoginInitialize reads it for credentials and DNS resolution.
     */
    private ConfigDetailsBean configDetails;
    /**
     * 429 is the standard HTTP status "Too Many Requests". The changelog callback compares against
     * the literal 429 rather than this field.
     */
    private final int rateLimitStatusCode;

    public ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    /**
     * Protected, so instances come from getInstance. It only builds the logging interceptor at the
     * level returned by AppUtils.getHttpConfig. The converter, executor and REST interface are all
     * created later, on demand.
     */
    protected HttpManager() {
        rateLimitStatusCode = 429;
        Logger.debug("HttpManager", "HttpManager instance created");
        clientBuilder = new HttpLoggingInterceptor();
        clientBuilder.setLevel(AppUtils.getHttpConfig());
    }

    /**
     * Builds the converter only once. Later calls keep the existing factory, so custom adapters
     * registered in createGsonConverter stay in effect.
     */
    public void ensureConverter() {
        if (gsonConverterFactory == null) createGsonConverter();
    }

    /**
     * The exclusion strategy applies to every type. The same MessageTypeAdapter is registered for
     * both Message and MessageBean, so both are read and written with one JSON layout.
     * ConfigDetailsBean gets its own adapter.
     */
    void createGsonConverter() {
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new JsonExclusionStrategy());
        builder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.Adapter());
        builder.registerTypeAdapter(Message.class, new MessageTypeAdapter());
        builder.registerTypeAdapter(MessageBean.class, new MessageTypeAdapter());
        gsonConverterFactory = GsonConverterFactory.create(builder.create());
    }

    /**
     * Fixed pool of four threads, created once and never replaced. The tasks posted to it mostly
     * just build a request and call enqueue, and Retrofit runs the network call asynchronously
     * after that.
     */
    protected void ensureExecutor() {
        if (executor == null) executor = Executors.newFixedThreadPool(4);
    }

    /**
     * Uses the stored credentials when present. Before initializeUMS or updateCredentials have set
     * them, it falls back to the XSI session's login user id.
     */
    public String getUsername() {
        if (credentials != null) {
            return credentials.getUserId();
        }
        return XsiSessionManager.getInstance().getLoginUserId();
    }

    /**
     * Builds the service only when none exists. onUrlResolved therefore sets restInterface to null
     * first so that a new Retrofit instance takes effect. It then reapplies the logging level.
     */
    private void createRestInterface(Retrofit retrofit) {
        if (restInterface == null) {
            restInterface = retrofit.create(UMSRestInterface.class);
            refreshHttpClient();
        }
    }

    public LoginInfo getCredentials() {
        return credentials;
    }

    /**
     * With enterprise search enabled, the contacts come from SearchApi. Otherwise each id is
     * looked up in the XSI directory. Either way the Observable emits a single list of Contact.
     */
    private Observable<List<Contact>> fetchContacts(List<String> contacts) {
        if (AppUtils.isEnterpriseSearchEnabled()) {
            return SearchApi.getInstance().fetchContacts(contacts);
        } else {
            return Observable
                    .create(emitter -> loadContacts(contacts, emitter));
        }
    }

    /**
     * Looks up each id as a number and drops ids with no match, so the emitted list can be shorter
     * than the input, or empty. It emits once and then completes. The raw list must hold strings,
     * or the cast fails during iteration.
     */
    private static void loadContacts(List list, ObservableEmitter emitter) throws Exception {
        List<Contact> contacts = new ArrayList<>();
        for (String userId : (List<String>) list) {
            Contact contact = XsiSessionManager.getInstance().findXsiContactByNumber(userId);
            if (contact != null) {
                contacts.add(contact);
            }
        }
        emitter.onNext(contacts);
        emitter.onComplete();
    }

    /**
     * Marks the contact sync as waiting and resumes it on both completion and error, so a failed
     * search does not leave the sync parked. The lookup runs on the io scheduler, and each
     * resolved Contact2 reaches onNext on the main thread, one contact at a time.
     */
    private void syncEnterpriseContacts(List<String> contacts) {
        ContactsManager.getInstance().markSyncWaiting();
        // flatMap turns the emitted list into a stream of single converted contacts.
        // convertContact does its caching as each element passes through.
        fetchContacts(contacts)
                .flatMap(HttpManager::contactsToObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver() {
                    @Override
                    public void onNext(Object contact) {
                        // All per-contact work (resolving, alias and name caching) has already
                        // happened in convertContact; onContactSaved has an empty body.
                        onContactSaved((Contact2) contact);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("HttpManager", "Error while fetch enterprise search", e);
                        ContactsManager.getInstance().resumeSyncIfWaiting();
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("HttpManager", "Fetched all the enterprise contacts");
                        // Once every contact has been converted, it notifies observers of the
                        // messagesrefresh URI through the app database. It skips this when the
                        // database is not available.
                        Uri uri = Uri.parse(context.getString(R.string.messagesrefresh));
                        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (database != null) {
                            database.dispatchChange(false, uri);
                        }
                        ContactsManager.getInstance().resumeSyncIfWaiting();
                    }

                    public void onContactSaved(Contact2 contact) {
                    }
                });
    }

    /**
     * Converts a list of directory contacts to an Observable that
     * emits the resolved local contacts.
     */
    private static ObservableSource contactsToObservable(List contacts) throws Exception {
        // Each element of the list is cast to Contact and passed through convertContact in list
        // order.
        return Observable
                .fromIterable(contacts)
                .map(contact -> convertContact((Contact) contact));
    }

    /**
     * Resolves the directory entry to a local Contact2 and caches its aliases. It adds a
     * display-name key only when evictContact returns false and the name is non-empty. A null
     * input returns null without touching the cache.
     */
    private static Contact2 convertContact(Contact enterpriseContact) throws Exception {
        if (enterpriseContact != null) {
            Contact2 contact = ContactsManager.getInstance().resolveContact(enterpriseContact);
            ContactsManager.getInstance().cacheContactAliases(contact);
            if (!ContactsManager.getInstance().evictContact(contact)) {
                if (!TextUtils.isEmpty(contact.getDisplayName())) {
                    ContactsManager.getInstance().cacheContactByKey(contact, contact.getDisplayName());
                }
            }
            return contact;
        }
        return null;
    }

    /**
     * Ensures we have a connection to UMS.  Once it's
     * called once successfully it becomes
     * essentially a NO-OP.
     */
    public void ensureConnected() {
        // In Mobile Link mode UMS is not used. The method resets UMS state and returns, even if a
        // service already exists.
        if (AppUtils.isMobileLinkMode()) {
            Logger.debug("HttpManager", "Mobile Link Mode UMS Is Disabled");
            AppUtils.resetUmsState();
            return;
        }
        // Acts only when no service exists and credentials are known. With credentials still null
        // it does nothing, so initializeUMS, updateCredentials or fastLoginInitialize must have
        // supplied them first.
        if (restInterface == null) {
            if (credentials != null) {
                // initializeUMS hands gsonConverterFactory to the Retrofit builder, so the
                // converter has to exist before that call.
                if (gsonConverterFactory == null) createGsonConverter();
                initializeUMS(credentials.getUserId(), credentials.getPassword(), false);
            }
        }
    }

    /**
     * Runs only when token refresh is enabled. It fetches messages since the stored last sync time
     * and refreshes rooms when MyRoom is on. fetchMessagesSince itself still needs isUmsReady, so
     * before registration the fetch part does nothing.
     */
    public void syncOnResume() {
        if (AppUtils.isTokenRefreshEnabled()) {
            long time = PreferenceUtil.getLastMhSyncTime();
            fetchMessagesSince(time);
            if (RoomManager.getInstance().isMyRoomEnabled()) {
                MucInfoHelper.getInstance().refreshRooms(null, true);
            }
        }
    }

    /**
     * Stores new credentials and builds one OkHttp client: basic auth, user agent, base-URL
     * rewrite and a 60-second connect timeout. A Retrofit service is then built on the resolved
     * URL. The listener rebuilds Retrofit with the same client whenever the interceptor resolves a
     * new URL. With an empty URL it posts a 1005 notification, resets UMS state and stops before
     * building anything.
     */
    public void initializeUMS(String userId, String password, boolean sync) {
        Logger.debug("HttpManager", "initializeUMS");
        credentials = new LoginInfo(userId, password, null, null, false);
        String url = DnsResolver.getResolvedUrl();
        OkHttpClient.Builder builder = AppUtils.newOkHttpBuilder(clientBuilder);
        // Application interceptors run in the order added: auth header first, then user agent,
        // then the base-URL rewrite.
        builder.addInterceptor(new BasicAuthInterceptor(userId, password));
        builder.interceptors().add(new UserAgentInterceptor(AppUtils.getUserAgent()));
        BaseUrlInterceptor interceptor = new BaseUrlInterceptor();
        interceptor.setBaseUrl(url);
        builder.interceptors().add(interceptor);
        builder.connectTimeout(60l, TimeUnit.SECONDS);
        final OkHttpClient client = builder.build();
        // The listener method is synchronized on the listener object itself, so two resolutions
        // cannot interleave their rebuilds. It sets restInterface to null first because
        // createRestInterface builds only when the field is null.
        interceptor.setListener(new BaseUrlListener() {
            @Override
            public synchronized void onUrlResolved(String url) {
                retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .client(client)
                        .addConverterFactory(gsonConverterFactory)
                        .build();
                restInterface = null;
                createRestInterface(retrofit);
            }
        });
        // This check comes after the listener is attached. With an empty URL no Retrofit is built
        // here and restInterface keeps whatever value it had.
        if (TextUtils.isEmpty(url)) {
            Logger.debug("HttpManager", "DNS Resolved URL is empty: : Push Registration failed");
            AppNotification error = new AppNotification(1005,
                    String.format(context.getResources().getString(R.string.device_registration_failed), context.getString(R.string.unable_to_process)),
                    System.currentTimeMillis());
            ErrorLogManager.getInstance().addNotification(error);
            AppUtils.resetUmsState();
            return;
        }
        // Builds the first Retrofit instance on the same client the listener reuses, so the auth,
        // agent and URL interceptors apply to both.
        retrofit = new Retrofit.Builder().baseUrl(url)
                .client(client)
                .addConverterFactory(gsonConverterFactory)
                .build();
        createRestInterface(retrofit);
        // Token registration is skipped when the upgrade manager reports status 1001. In all other
        // cases it starts right after the service exists.
        if (UpgradeManager.getInstance().checkUpgradeStatus() != 1001) {
            registerFcmToken();
        }
    }

    /**
     * The getToken call runs on the caller's thread; only the follow-up work is moved to the
     * PushTokenTask thread. An IOException from getToken is logged and no task starts.
     */
    public void registerFcmToken() {
        Logger.debug("HttpManager", "Generate FCM Token");
        try {
            String token = FirebaseInstanceId.getInstance().getToken(context.getString(R.string.gcm_defaultSenderId), "FCM");
            //Starting a new thread  for blocking operation.
            new PushTokenTask(token).start();
        } catch (IOException exception) {
            Logger.error("HttpManager", exception.getMessage(), exception);
        }
    }

    /**
     * Does nothing until Retrofit exists. Otherwise it re-reads the configured level and sets it
     * on the shared logging interceptor, which changes logging for every client carrying it.
     */
    public void refreshHttpClient() {
        if (retrofit == null) return;
        clientBuilder.setLevel(AppUtils.getHttpConfig());
    }

    /**
     * Replaces credentials only when both username and password are non-empty, and keeps the old
     * ones otherwise. The BasicAuthInterceptor of an existing client keeps the pair it was built
     * with until initializeUMS runs again.
     */
    public void updateCredentials(ConfigDetailsBean config) {
        if (config != null && !TextUtils.isEmpty(config.getUsername()) && !TextUtils.isEmpty(config.getPassword())) {
            credentials = new LoginInfo(config.getUsername(), config.getPassword(), null, null, false);
        }
    }

    /**
     * Double-checked creation. It reads the field once into a local; only when that is null does
     * it take the lock, re-check and create the instance. Later calls return without locking.
     */
    public static HttpManager getInstance() {
        HttpManager current = instance;
        if (current == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new HttpManager();
                return instance;
            }
        }
        return current;
    }

    /**
     * Posts an online presence with priority -10, the user id as jid and the per-user client id as
     * resource. If the server returns an aggregated presence, GoogleApiManager gets it directly.
     * Otherwise a self-presence fetch runs with no callback, which ends in a SelfPresence
     * broadcast. Without a service nothing is sent.
     */
    public void sendOnlinePresence() {
        PresenceBean myPresence = new PresenceBean();
        myPresence.setJid(getUsername());
        myPresence.setRes(PreferenceUtil.getInstance().getOrCreateClientId(getUsername()));
        myPresence.setPriority(-10);
        myPresence.setShow(AppUtils.getAppContext().getString(R.string.internal_status_online));
        Callback<SetPresenceInfoResponse> presenceCallback = new Callback<SetPresenceInfoResponse>() {
            @Override
            public void onResponse(Call<SetPresenceInfoResponse> call, Response<SetPresenceInfoResponse> response) {
                SetPresenceInfoResponse presenceInfoResponse = response.body();
                // Retrofit leaves body() null for non-2xx responses, so this one check covers HTTP
                // errors as well as UMS error bodies. Both are only logged.
                if (presenceInfoResponse == null || presenceInfoResponse.isErrorResponse()) {
                    Logger.debug("HttpManager", "Error setting presence during login : " + response.code() + "::" + response.message());
                    return;
                }
                Logger.debug("HttpManager", "Presence set to Online during login");
                PresenceBean aggregatedPresence = presenceInfoResponse.getPresence();
                if (aggregatedPresence != null) {
                    Logger.debug("HttpManager", "Set Presence API returned aggregated presence.");
                    GoogleApiManager.getInstance().updatePresence(aggregatedPresence);
                } else {
                    Logger.debug("HttpManager", "Test-> get Presence HM");
                    fetchUserPresence(null);
                }
            }

            @Override
            public void onFailure(Call<SetPresenceInfoResponse> call, Throwable t) {
                Logger.error("HttpManager", "Error setting presence during login : ", t);
            }
        };
        if (restInterface != null) {
            restInterface.setPresence(myPresence.getRes(), myPresence).enqueue(presenceCallback);
        }
    }

    /**
     * Static setter; the value is shared by all instances and is kept across reset. It must be
     * called before the methods that read resources or the database.
     */
    public static void setContext(Context activityContext) {
        context = activityContext;
    }

    /**
     * Same as the two-argument form with no downstream callback; results are only saved and
     * broadcast.
     */
    public void fetchMessagesSince(final long time) {
        fetchMessagesSince(time, null);
    }

    /**
     * Needs the XSI session not to be connecting and UMS to be ready; otherwise it returns without
     * a callback. The request is built on the executor, and changeLogRequested keeps it to one
     * request in flight.
     */
    public void fetchMessagesSince(final long time, final Callback<MessageResponse> callback) {
        if (!XsiSessionManager.getInstance().isConnecting() && isUmsReady()) {
            ensureExecutor();
            Logger.info("HttpManager", "Getting updated messages with arguments" + time);
            if (restInterface != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // While a request is outstanding, a second call only logs and its
                            // callback is never invoked.
                            if (!changeLogRequested) {
                                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                                Call<MessageResponse> responseCall = restInterface.getChangeLog(udid, time);
                                Callback<MessageResponse> mhCallback = new Callback<MessageResponse>() {
                                    @Override
                                    public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                                        Logger.debug("HttpManager", "[changelog] onResponse");
                                        // && binds tighter than ||, so the branch is taken for a
                                        // non-null unsuccessful response, or for any response
                                        // while XSI is connecting. A successful 200 that arrives
                                        // while connecting has no 429 code, so it goes to
                                        // onFailure.
                                        if (response != null && !response.isSuccessful() || XsiSessionManager.getInstance().isConnecting()) {
                                            // Retry trace: retryCount starts at 2. The first 429
                                            // retries and leaves 1; the second retries and leaves
                                            // 0; the third falls through to failure. So there are
                                            // at most three requests. The flag stays set during
                                            // the waits, so other fetches are skipped.
                                            if (response.code() == 429 && retryCount > 0) {
                                                String retryAfter = response.headers().get("Retry-After");
                                                if (retryAfter != null) {
                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.postDelayed(() -> {
                                                        retryCount--;
                                                        // A Retrofit Call can be executed only once, so the
                                                        // retry enqueues a clone with this same callback.
                                                        // The delay is the Retry-After header in seconds,
                                                        // defaulting to 10 when it does not parse; for
                                                        // example "5" gives 5000 ms.
                                                        call.clone().enqueue(this);
                                                    }, AppUtils.parseIntOrDefault(retryAfter, 10) * 1000);
                                                    return;
                                                }
                                            }
                                            Logger.debug("HttpManager", "Error while fetching messages");
                                            // The failure text is the error body object when one
                                            // exists, otherwise the numeric status code as a
                                            // string; it is then routed through onFailure.
                                            String errorMessage = response != null && response.errorBody() != null ? response.errorBody().toString() : "" + response.code();
                                            onFailure(call, new Exception(errorMessage));
                                            return;
                                        }
                                        if (XsiSessionManager.getInstance().isConnecting()) {
                                            return;
                                        }
                                        // Clears the flag before the body is processed, so a new
                                        // fetch can start while messages are still being saved on
                                        // the worker thread.
                                        changeLogRequested = false;
                                        Callback downstreamcallback = callback;
                                        // Saving messages and the follow-up syncs run on a new
                                        // thread rather than on the callback thread, which on
                                        // Android is the main thread.
                                        new Thread(() -> {
                                            MessageResponse alertResponse = response.body();
                                            if (alertResponse != null) {
                                                List messages = alertResponse.getMessages();
                                                if (messages != null && messages.size() > 0) {
                                                    Logger.debug("HttpManager",
                                                            "Completed getAllMessages, fetched # messages : " + messages.size());
                                                    MessageRepository
                                                            .getInstance()
                                                            .saveMessages(messages);
                                                    // The stored sync time moves forward only when
                                                    // messages arrived, using the latest time from the
                                                    // response status. An empty result keeps the
                                                    // previous timestamp.
                                                    PreferenceUtil.setUserLong("KEY_LAST_MH_SYNC", ((MessageResponse) response.body()).getStatus().getLatestTime());
                                                } else {
                                                    Logger.debug("HttpManager",
                                                            "getAllMessages -> No new messages from the server");
                                                }
                                                long lastTime = PreferenceUtil.getLastContactSyncTime();
                                                Logger.debug("HttpManager", "SyncIssue::getContactStorage after message sync completed");
                                                // Contact storage sync is chained after every
                                                // successful message sync, and syncContactStorage in
                                                // turn chains vCard loading.
                                                syncContactStorage(lastTime);
                                                CallLogDatabase database = ((IrisApp) (context).getApplicationContext()).getDatabase();
                                                if (database != null) {
                                                    Uri uri = Uri.parse(context.getString(R.string.messageupdate) + "/server");
                                                    Logger.debug("HttpManager", "getAllMessages->dispatch for message update");
                                                    database.dispatchChange(false, uri);
                                                }
                                                // Success calls setErrorState with 1006, the same
                                                // code the failure paths use for their
                                                // notifications.
                                                ErrorLogManager.getInstance().setErrorState(1006, true);
                                                // The caller's callback runs on this worker thread,
                                                // not the main thread. With a null body nothing
                                                // after the null check runs, including this
                                                // callback.
                                                if (downstreamcallback != null) {
                                                    downstreamcallback.onResponse(call, response);
                                                }
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onFailure(Call<MessageResponse> call, Throwable t) {
                                        Logger.debug("HttpManager", "[changelog] onFailure");
                                        changeLogRequested = false;
                                        Logger.error("HttpManager", "getAllMessages Failed", t);
                                        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
                                        if (database != null) {
                                            database.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
                                        }
                                        if (NetworkState.getInstance().isConnected(context)) {
                                            AppNotification error = new AppNotification(1006,
                                                    context.getResources().getString(R.string.message_retrieval_failed),
                                                    System.currentTimeMillis());
                                            ErrorLogManager.getInstance().addNotification(error);
                                        }
                                        if (callback != null) {
                                            callback.onFailure(call, t);
                                        }
                                    }
                                };
                                Logger.debug("HttpManager", "[changelog] requested");
                                // The flag is set and retries reset just before enqueueing, so a
                                // concurrent call that arrives after this point is skipped.
                                changeLogRequested = true;
                                retryCount = 2;
                                responseCall.enqueue(mhCallback);
                            } else {
                                Logger.debug("HttpManager", "[changelog] already requested");
                            }
                        } catch (Exception exception) {
                            Logger.error("HttpManager", "getAllMessages Failed", exception);
                            changeLogRequested = false;
                            if (NetworkState.getInstance().isConnected(context)) {
                                AppNotification error = new AppNotification(1006,
                                        context.getResources().getString(R.string.message_retrieval_failed),
                                        System.currentTimeMillis());
                                ErrorLogManager.getInstance().addNotification(error);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Saves the outgoing message locally with status 16 before sending, then sends with the from
     * address carrying "/udid". In the callback it restores the local window id, sender, type and
     * recipient and saves again: status 2 on success, 8 on an error body or network failure. When
     * UMS is not ready nothing is saved or sent.
     */
    public void sendMessage(final SendMessageRequest request) {
        ensureExecutor();
        Logger.info("HttpManager", "Sending New Message");
        if (isUmsReady()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        final Message message = request.getMessage();
                        String body = message.getBody();
                        message.setBody(body);
                        String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                        final String from = message.getFrom();
                        // For example, from "user@domain" and client id "abc" is sent as
                        // "user@domain/abc". The original value is kept in `from` and written back
                        // in both callbacks.
                        message.setFrom(message.getFrom() + "/" + udid);
                        message.setMsgStatus(16);
                        message.setIsSender(true);
                        if (!TextUtils.isEmpty(message.getTo())) {
                            message.setTo(message.getTo().toLowerCase());
                        }
                        // getType() must be non-null. SMS is sent as type "chat" with custom type
                        // "SMS"; onResponse uses that custom type to turn the local copy back into
                        // SMS.
                        boolean isSMS = message.getType().equalsIgnoreCase("SMS");
                        if (isSMS) {
                            message.setType("chat");
                            message.setCustomType("SMS");
                        }
                        // Saved before the network call with the caller's window id, so the
                        // message is stored locally before the server answers.
                        MessageRepository.getInstance().saveMessage(message, from);
                        final String currentWindowId = message.getWindowId();
                        // The window id without its type is used while sending; currentWindowId
                        // keeps the original so both callbacks can restore it before saving.
                        message.setWindowId(message.getWindowWithoutType());
                        if (isSMS) {
                            // The SMS suffix is appended after the local save, so the stored
                            // recipient never carries it. onResponse strips it again with replace
                            // before the second save.
                            message.setTo(message.getTo() + AppUtils.getSmsSuffix());
                        }
                        AppUtils.playSound(R.raw.send_sound);
                        restInterface.sendNewMessage(udid, request).enqueue(new Callback<SendMessageResponse>() {
                            @Override
                            public void onResponse(Call<SendMessageResponse> call,
                                                   Response<SendMessageResponse> response) {
                                Logger.info("HttpManager", "Send New MessageBean Successful");
                                SendMessageResponse sendMessageResponse = response.body();
                                // A null body (any non-2xx) or an error body marks status 8, just
                                // like a network failure, but unlike onFailure it does not post
                                // the 1004 notification.
                                if (sendMessageResponse == null || sendMessageResponse.isErrorResponse()) {
                                    message.setMsgStatus(8);
                                } else {
                                    message.setMsgStatus(2);
                                }
                                message.setWindowId(currentWindowId);
                                message.setFrom(from);
                                if (message.getCustomType() != null && message.getCustomType().equalsIgnoreCase("SMS")) {
                                    message.setType("SMS");
                                    message.setTo(message.getTo().replace(AppUtils.getSmsSuffix(), ""));
                                }
                                MessageRepository.getInstance().saveMessage(message, from);
                            }

                            @Override
                            public void onFailure(Call<SendMessageResponse> call, Throwable t) {
                                Logger.info("HttpManager", "Send New MessageBean Failed");
                                message.setWindowId(currentWindowId);
                                message.setMsgStatus(8);
                                message.setFrom(from);
                                MessageRepository.getInstance().saveMessage(message, from);
                                AppNotification error = new AppNotification(1004,
                                        context.getResources().getString(R.string.message_delivery_failed),
                                        System.currentTimeMillis());
                                ErrorLogManager.getInstance().addNotification(error);
                            }
                        });
                    } catch (Exception exception) {
                        Logger.error("HttpManager", exception.getMessage(), exception);
                        AppNotification error = new AppNotification(1004,
                                context.getResources().getString(R.string.message_delivery_failed),
                                System.currentTimeMillis());
                        ErrorLogManager.getInstance().addNotification(error);
                    }
                }
            };

            executor.execute(runnable);
        }
    }

    /**
     * Checks the UMS version before registering. A null or error body posts a 1009 notification
     * and stops. Success sets error state 1009, applies the feature flags from the response, and
     * then registers: with the caller's callback, or through registerPush when the callback is
     * null. Without a service it returns before anything is sent.
     */
    public void checkUmsVersion(String token, Callback presenceCallback) {
        Logger.info("HttpManager", "Checking UMS version");
        Callback<VersionResponse> versionCallback = new Callback<VersionResponse>() {
            @Override
            public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
                VersionResponse versionResponse = response.body();
                if (versionResponse == null || versionResponse.isErrorResponse()) {
                    showVersionError(String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                            AppUtils.getAppContext().getString(com.bt.btcloudvoice.R.string.app_name)));
                    return;
                }
                ErrorLogManager.getInstance().setErrorState(1009, true);
                FeatureFlags.getInstance().applyFeatures(versionResponse);
                if (presenceCallback != null) {
                    Logger.info("HttpManager", "UMS version is compatible");
                    registerForPushMessage(token, presenceCallback);
                } else {
                    Logger.debug("HttpManager", "Token is set in getConfig, doing token registration");
                    registerPush(token);
                }
            }

            @Override
            public void onFailure(Call<VersionResponse> call, Throwable throwable) {
                Logger.error("HttpManager", throwable.getMessage(), throwable);
            }

            private void showVersionError(String errorMessage) {
                AppNotification error = new AppNotification(1009,
                        !ConfigManager.getInstance().isGatewayEnabled() ? context.getResources().getString(R.string.error_message_gateway) : errorMessage,
                        System.currentTimeMillis());
                ErrorLogManager.getInstance().addNotification(error);
                CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (database != null) {
                    database.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
                }
            }
        };
        if (restInterface == null) {
            return;
        }
        ensureExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Re-checks the service on the executor thread, since it may have been cleared
                // between scheduling and running.
                if (restInterface != null) restInterface.getVersion().enqueue(versionCallback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * On success it sets `registered` and then sends online presence, syncs messages and rooms,
     * requests the user's own vCard and sets error state 1005 to false. An error body resets UMS
     * state and posts 1005 with "code::message". A network failure posts 1005 with the throwable's
     * message but leaves UMS state alone.
     */
    public void registerPush(String token) {
        Logger.info("HttpManager", "Registering for GCM Push Message");
        registerForPushMessage(token, new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                RegistrationResponse registrationResponse = response.body();
                if (registrationResponse == null || registrationResponse.isErrorResponse()) {
                    Logger.info("HttpManager", "Push Registration Failed::" + response.code() + "::" + response.message());
                    AppUtils.resetUmsState();
                    showRegistrationError(response.code() + "::" + response.message());
                    return;
                }
                Logger.info("HttpManager", "Push Registration Successful");
                // Has to come before syncOnResume, because fetchMessagesSince requires isUmsReady,
                // which reads this flag.
                registered = true;
                sendOnlinePresence();
                syncOnResume();
                requestOwnVCardAsync();
                ErrorLogManager.getInstance().setErrorState(1005, false);
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable throwable) {
                Logger.error("HttpManager", "Push Registration Failed", throwable);
                showRegistrationError(throwable.getMessage());
            }

            // Both error paths post a 1005 notification and tell messageupdate observers, so
            // screens watching that URI are told about the failure.
            private void showRegistrationError(String errorMessage) {
                AppNotification error = new AppNotification(1005,
                        String.format(context.getResources().getString(R.string.device_registration_failed), errorMessage),
                        System.currentTimeMillis());
                ErrorLogManager.getInstance().addNotification(error);
                CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (database != null) {
                    database.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
                }
            }
        });
    }

    /**
     * Builds a DeviceRegistrationRequest from four flags (chat room, messaging, moderated MyRoom,
     * personal assistant push) plus token, app id, device type and versions, and registers it
     * under the lowercased user id and client id. Without a service it returns and the callback is
     * never invoked.
     */
    public void registerForPushMessage(String token, final Callback<RegistrationResponse> callback) {
        synchronized (lock) {
            // Only this null check is under the lock; the rest of the method runs unlocked.
            if (restInterface == null) {
                Logger.debug("HttpManager", "UMS Http service is null in registerForPushMessage, so ignoring the call");
                return;
            }
        }
        String appID = context.getPackageName();
        ConfigDetailsBean mConfigDetailsBean = getInstance().getConfigDetails();
        boolean isChatRoom = false;
        boolean isModeratedMyRoom = false;
        boolean isPAEnabled =
                FeatureFlags
                        .getInstance()
                        .isPersonalAssistantPushNotifications();
        boolean isMessagingEnabled = true;
        // Without config details, the chat-room and moderated flags stay false and messaging stays
        // true, so the registration asks for messaging.
        if (mConfigDetailsBean != null) {
            if (RoomManager.getInstance().isMyRoomEnabled()) {
                Logger.debug("HttpManager", "Push registrar for chat room");
                isModeratedMyRoom = FeatureFlags.getInstance().isModeratedMyRoom();
                isChatRoom = true;
            }

            // Messaging is turned off when a deployment model exists that reports no messaging
            // component; a null model leaves it on. If it is still on, the gateway flag from the
            // config then decides, so both conditions are needed.
            if (!(mConfigDetailsBean.getDeploymentModel() == null || mConfigDetailsBean.getDeploymentModel()
                    .isComponentPresent("messaging", true))) {
                isMessagingEnabled = false;
            }
            if (isMessagingEnabled) {
                isMessagingEnabled = mConfigDetailsBean.isMessageGatewayEnabled();
            }
        }
        final DeviceRegistrationRequest device = new DeviceRegistrationRequest(isChatRoom, isMessagingEnabled, isModeratedMyRoom, isPAEnabled);
        device.setToken(token);
        device.setAppId(appID);
        device.setDeviceType(context.getString(R.string.gcm_device_Type));
        device.setClientVersion(AppUtils.getAppVersion());
        device.setDeviceVersion(Build.VERSION.RELEASE);
        final String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
        // credentials must be non-null here. The user id is lowercased for the registration path.
        final String username = credentials.getUserId().toLowerCase();
        device.setClientVersion(AppUtils.getAppVersion());
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The v3 or v2 path is chosen on the executor thread, from the feature flag at
                // that moment rather than when the method was called.
                if (FeatureFlags.getInstance().getEnhancedPushRegistration()) {
                    Call<RegistrationResponse> responseCall = restInterface.register("v3", username, udid, device);
                    responseCall.enqueue(callback);
                } else {
                    Call<RegistrationResponse> responseCall = restInterface.register("v2", username, udid, device);
                    responseCall.enqueue(callback);
                }
            }
        });
    }

    /**
     * This API will make 'getPresenceInfo' call to logged in user to get the self-presence.
     *
     * @param callback This callback will be used to get the self presence.
     */
    public void fetchUserPresence(Callback<PresenceInfoResponse> callback) {
        // Runs only when presence is enabled. It asks for presence of the user's own jid alone and
        // uses the first entry of the reply. On success it updates GoogleApiManager, marks
        // presence as refreshed, and then forwards to the caller or, with no caller, broadcasts
        // SelfPresence. Failure also broadcasts when there is no caller, so listeners hear both
        // outcomes.
        if (AppUtils.isPresenceEnabled()) {
            Logger.debug("HttpManager", "Calling getUserPresence");
            List<String> jids = new ArrayList<>();
            jids.add(getUsername());
            getPresenceInfo(jids, new Callback<PresenceInfoResponse>() {

                private final Callback<PresenceInfoResponse> downstream = callback;

                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                    // Replies that arrive while XSI is connecting are dropped: no update, no
                    // callback and no broadcast.
                    if (XsiSessionManager.getInstance().isConnecting()) {
                        return;
                    }
                    PresenceInfoResponse presenceInfoResponse = response.body();
                    if (presenceInfoResponse == null || presenceInfoResponse.isErrorResponse()) {
                        Logger.debug("HttpManager", "Error in getUserPresence. " + response.code() +
                                "::" + response.code());
                        onFailure(call, new Throwable(response.message()));
                        return;
                    }
                    Logger.debug("HttpManager", "Calling getUserPresence successful. " +
                            presenceInfoResponse.toString());
                    List<PresenceBean> users = presenceInfoResponse.getUsers();
                    // A reply with no users is handled like an error and goes through onFailure.
                    if (users == null || users.size() <= 0) {
                        onFailure(call, new Throwable(response.message()));
                        return;
                    }
                    // The request carried only the user's own jid, so only the first entry is
                    // used.
                    PresenceBean selfPresence = presenceInfoResponse.getUsers().get(0);
                    if (selfPresence != null) {
                        GoogleApiManager
                                .getInstance()
                                .updatePresence(selfPresence);
                        GoogleApiManager
                                .getInstance()
                                .setPresenceRefresh(true);
                        if(downstream != null) {
                            downstream.onResponse(call, response);
                        }else{
                            broadcastSelfPresence();
                        }
                    } else {
                        onFailure(call, new Throwable(response.message()));
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                    Logger.error("HttpManager", t.getMessage(), t);
                    if(downstream != null) {
                        downstream.onFailure(call, t);
                    }else{
                        broadcastSelfPresence();
                    }
                }
            });
        }
    }

    /**
     * Sends an in-app local broadcast whose action comes from a string resource. The type
     * "SelfPresence" sits inside a Bundle stored under the "message" extra, so receivers must read
     * that bundle first.
     */
    private void broadcastSelfPresence() {
        Intent gcmIntent = new Intent(context.getString(R.string.gcm_broadcast_event_name));
        Bundle extras = new Bundle();
        extras.putString("type", "SelfPresence");
        gcmIntent.putExtra("message", extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(gcmIntent);
    }

    /**
     * Only one sync runs at a time: a call while contactSyncInProgress is set logs and returns. On
     * a response, a new thread parses and saves the storage and stores the server timestamp if it
     * is non-zero, then clears the flag, loads vCards and refreshes contacts. On failure it
     * refreshes contacts, posts 1007, clears the flag and requests only the user's own vCard.
     */
    public void syncContactStorage(final long timestamp) {
        // The monitor is held only while checking the flag and starting the request. The flag is
        // cleared later, from other threads, outside the monitor.
        synchronized (HttpManager.this) {
            if (contactSyncInProgress) {
                Logger.debug("HttpManager", "Contact Storage is in progress, ignoring duplicate request with timestamp " + timestamp);
                return;
            }
            contactSyncInProgress = true;
            Callback<ContactStorageResponse> storageCallback = new Callback<ContactStorageResponse>() {
                @Override
                public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
                    new Thread() {
                        @Override
                        public void run() {
                            ContactStorageResponse contactStorageResponse;
                            ContactsManager contactsManager = ContactsManager.getInstance();
                            try {
                                contactStorageResponse = response.body();
                                if (contactStorageResponse != null) {
                                    ContactBundle bundle = contactsManager.parseContactStorage(contactStorageResponse.getContactStorage());
                                    if (bundle != null) {
                                        contactsManager.saveContactStorage(bundle);
                                        Logger.debug("HttpManager", "getContactStorage successful. Fetched Contacts");
                                        // A zero timestamp from the server leaves the previous
                                        // sync time in place, so the next sync asks from the older
                                        // time again.
                                        if (contactStorageResponse.getTimestamp() != 0) {
                                            PreferenceUtil.setUserLong("KEY_LAST_CONTACT_SYNC", contactStorageResponse.getTimestamp());
                                        }
                                    } else {
                                        Logger.debug("HttpManager", "getContactStorage successful. No New Contacts  Found");
                                    }
                                } else if (timestamp == 0){
                                    throw new Exception("Unavailable.");
                                } else {
                                    Logger.debug("HttpManager", "getContactStorage response body is null.");
                                }
                            } catch (Exception e) {
                                Logger.error("HttpManager", e.getMessage(), e);
                                AppNotification error = new AppNotification(1007,
                                        context.getResources().getString(R.string.contact_parse_error),
                                        System.currentTimeMillis());
                                ErrorLogManager.getInstance().addNotification(error);
                            }
                            // Cleared after the parse and save whether they threw or not, and
                            // before vCard loading, so the next sync is not blocked by a failed
                            // parse.
                            contactSyncInProgress = false;
                            loadVCardsAsync();
                            ContactsManager.getInstance().refreshContacts();
                        }
                    }.start();
                }

                @Override
                public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                    Logger.error("HttpManager", t.getMessage(), t);
                    ContactsManager.getInstance().refreshContacts();
                    AppNotification error = new AppNotification(1007,
                            context.getResources().getString(R.string.contact_parse_error),
                            System.currentTimeMillis());
                    ErrorLogManager.getInstance().addNotification(error);
                    contactSyncInProgress = false;
                    // On a failed sync only the user's own vCard is requested, on a new thread,
                    // instead of the full database vCard load.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            requestOwnVCard();
                        }
                    }.start();
                }
            };

            fetchContactStorage(timestamp, storageCallback);
        }
    }

    /**
     * Enqueues from the executor. With no service it returns at once and the callback is never
     * invoked.
     */
    public void fetchContactStorage(final long timestamp, final Callback<ContactStorageResponse> callback) {
        if (restInterface == null) {
            return;
        }
        ensureExecutor();
        executor.execute(() -> runContactStorageRequest(timestamp, callback));
    }

    private void runContactStorageRequest(final long timestamp, Callback callback) {
        restInterface
                .getContactStorage(timestamp)
                .enqueue(callback);
    }

    /**
     * Blocks the calling thread until the callback has run. Retrofit on Android delivers callbacks
     * on the main thread, so this has to be called from another thread. With no service it returns
     * at once without waiting.
     */
    public void refreshContactStorage() {
        Logger.info("HttpManager", "Refreshing the contact storage");
        if (restInterface == null) {
            return;
        }
        final long timestamp = PreferenceUtil.getLastContactSyncTime();
        final Object waiter = new Object();
        // One-element array so the anonymous callback can set the flag. Reads and writes happen
        // under the waiter's monitor.
        final boolean[] answered = {false};
        fetchContactStorage(timestamp, new Callback<ContactStorageResponse>() {

            @Override
            public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
                ContactsManager contactsManager = ContactsManager.getInstance();
                ContactStorageResponse contactStorageResponse;
                try {
                    contactStorageResponse = response.body();
                    // A null body throws here; the catch logs it, and finally still releases the
                    // waiter, so the caller does not stay blocked.
                    ContactBundle bundle = contactsManager.parseContactStorage(contactStorageResponse.getContactStorage());
                    if (bundle != null) {
                        contactsManager.saveContactStorage(bundle);
                        if (contactStorageResponse.getTimestamp() != 0) {
                            PreferenceUtil.setUserLong("KEY_LAST_CONTACT_SYNC", contactStorageResponse.getTimestamp());
                        }
                    }
                } catch (Exception e) {
                    Logger.error("HttpManager", e.getMessage(), e);
                } finally {
                    notifyWaiter();
                }
            }

            @Override
            public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                notifyWaiter();
            }

            // The flag is set before notify, so a caller that has not started waiting yet sees it
            // already answered and skips wait.
            private void notifyWaiter() {
                synchronized (waiter) {
                    answered[0] = true;
                    waiter.notify();
                }
            }
        });


        try {
            // Blocks until the request callback has answered, also when it did so before this.
            synchronized (waiter) {
                while (!answered[0]) {
                    waiter.wait();
                }
            }
        } catch (Exception e) {
            Logger.error("HttpManager", e.getMessage(), e);
        }

    }

    /**
     * Jid count at the last vCard load. A load fetches again only when the count has grown, and
     * getVCards resets it to 0 when there is no REST interface.
     */
    private int lastVCardCount = 0;

    /**
     * Subscribes on the app's io scheduler; the work is a side effect of subscribing.
     * loadVCardsFromDatabase never emits, and subscribe is given no handlers.
     */
    public void loadVCardsAsync() {
        Observable.create(emitter -> loadVCardsFromDatabase(emitter))
                .subscribeOn(((IrisApp) context.getApplicationContext()).getAppInitializer().ioScheduler())
                .subscribe();
    }

    /**
     * Fetches only when the database holds more jids than at the last load. For example, with 100
     * seen and 120 now, it syncs enterprise contacts for all 120 and fetches vCards in batches
     * from index 0; with 120 again, it skips. Any exception is logged and swallowed.
     */
    private void loadVCardsFromDatabase(ObservableEmitter emitter) throws Exception {
        try {
            CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (database == null) {
                return;
            }
            List<String> jids = database.getJids();
            if (jids != null && jids.size() > lastVCardCount) {
                lastVCardCount = jids.size();
                syncEnterpriseContacts(jids);
                fetchVCardBatch(jids, 0);
            }

            // contains() compares case-sensitively. When the user's own id is missing from the jid
            // list, its vCard is requested separately.
            if (jids != null && !TextUtils.isEmpty(HttpManager.getInstance().getUsername()) && !jids.contains(HttpManager.getInstance().getUsername())) {
                requestOwnVCard();
            }
        } catch (Exception e) {
            Logger.error("HttpManager", "Error while fetch vCard", e);
        }
    }

    /**
     * A one-element batch, so fetchVCardBatch sends it in one request and stops.
     */
    public void requestOwnVCard() {
        List<String> jids = new ArrayList<>();
        jids.add(HttpManager.getInstance().getUsername());
        fetchVCardBatch(jids, 0);
    }

    private HashSet<String> pendingJids;
    private Runnable pendingRunnable = null;

    /**
     * Delays and merges requests. Each call cancels the pending run, adds the jid to a set and
     * posts again for 3 seconds later. For example, calls for a, b, a one second apart give one
     * fetch of {a, b}, 3 seconds after the last call. The HashSet drops duplicates.
     */
    public void scheduleVCardFetch(String jid) {
        if (pendingRunnable == null) {
            pendingJids = new HashSet<>();
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Copies the set before fetching and clears it after, so the next scheduled
                    // batch starts empty.
                    ArrayList<String> items = new ArrayList<>(pendingJids);
                    fetchVCardBatch(items, 0);
                    pendingJids.clear();
                }
            };
        }
        handler.removeCallbacks(pendingRunnable);
        pendingJids.add(jid);
        handler.postDelayed(pendingRunnable, 3000L);
    }

    /**
     * Needs the XSI session not to be connecting, a non-empty list and a database. Each response
     * in getVCards calls this again with the returned endIndex until startIndex reaches the list
     * size. For example, 120 jids go out as 0–50, 50–100 and 100–120, and then 120 ≥ 120 stops.
     */
    public void fetchVCardBatch(List<String> jids, int startIndex) {
        if (XsiSessionManager.getInstance().isConnecting()) {
            return;
        }

        if (jids == null || jids.size() <= 0) return;
        if (startIndex >= jids.size()) return;

        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database == null) {
            Logger.debug("HttpManager", "Database Manager instance is null");
            return;
        }

        // Requests are sent in batches of at most 50 jids.
        int endIndex;
        List<String> jidList;
        // Under 50 jids the whole list is sent and endIndex becomes the size, whatever startIndex
        // is, so the follow-up call stops. Exactly 50 jids take the else branch: 0–50, then stop.
        if (jids.size() < 50) {
            endIndex = jids.size();
            jidList = jids;
        } else {
            endIndex = startIndex + 50;
            if (endIndex > jids.size()) {
                endIndex = jids.size();
            }
            jidList = jids.subList(startIndex, endIndex);
        }
        VCardsRequest request = database.buildVCardsRequest(jidList);
        Logger.debug("HttpManager", "Getting VCard for contacts " + startIndex + " to " + endIndex);
        getVCards(request, jids, endIndex, false);
    }

    /**
     * A single request for the user's own id, flagged as own when the id matches getUsername
     * ignoring case. That flag can start the room-publish chain.
     */
    public void requestOwnVCardAsync() {
        requestVCard(getUsername());
    }

    /**
     * The request is built from the database; with no database it is null, nothing is sent and the
     * callback is never invoked. Unlike requestVCard, the raw response goes to the caller with no
     * cache update.
     */
    public void getVCard(String jid, final Callback<VCardResponse> callback) {
        final VCardsRequest request = buildVCardRequest(jid);
        if(request != null) {
            if (restInterface == null) {
                Logger.debug("HttpManager", "UMS Http Service mUMSHttpService is null");
                return;
            }
            ensureExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    restInterface
                            .getVCards(request)
                            .enqueue(callback);
                }
            });

        }
    }

    /**
     * Passes no jid list, so there is no batch continuation after the response. An empty jid or a
     * null request is only logged.
     */
    public void requestVCard(String jid) {
        VCardsRequest request = buildVCardRequest(jid);
        if(request != null && !TextUtils.isEmpty(jid)) {
            boolean isOwnVCard = jid.equalsIgnoreCase(getUsername());
            getVCards(request, null, 0, isOwnVCard);
        } else {
            Logger.debug("HttpManager", "[HttpManagerV2] Vcards Request is null for jid " + jid);
        }
    }

    /**
     * Wraps the jid in a one-element list; returns null when the app database is not available.
     */
    private VCardsRequest buildVCardRequest(String jid) {
        VCardsRequest request = null;
        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
        List<String> list = new ArrayList<>();
        list.add(jid);
        if(database != null) request = database.buildVCardsRequest(list);
        return request;
    }

    /**
     * Reads the user's own stored vCard, encodes it and publishes it with the given chat value.
     * setVCard returns without sending if the encoding is null.
     */
    public void publishVCardWithChat(String chat) {
        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database == null) return;
        VCardBean user = database.getVCardBean(getInstance().getUsername());
        String encodedVCardString = ContactsManager.getInstance().encodeVCard(user);
        setVCard(chat, encodedVCardString, null);
    }

    public void publishCurrentVCard() {
        publishVCardWithChat(null);
    }

    /**
     * Returns without sending when there is no service or vtext is null. When a non-empty chat
     * fails to publish, it is stored under "myroom_chat_jid" so resolveRoomChat can reuse it; on
     * success that key is removed. The bookkeeping runs before the caller's callback in onResponse
     * and after it in onFailure.
     */
    public void setVCard(final String chat, final String vtext, final Callback<SetVCardResponse> callback) {
        if (restInterface == null || vtext == null) {
            return;
        }
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SetVCardRequest vcardRequest = new SetVCardRequest();
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                vcardRequest.setUdid(udid);
                vcardRequest.setVcard(vtext);
                vcardRequest.setUdid(udid);
                String username = credentials.getUserId().toLowerCase();
                Callback<SetVCardResponse> vCardCallback = new Callback<SetVCardResponse>() {
                    @Override
                    public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                        SetVCardResponse setVCardResponse = response.body();
                        if (setVCardResponse == null || setVCardResponse.isErrorResponse()) {
                            Logger.debug("HttpManager", "Error while updating VCard" + response.code());
                            if (!TextUtils.isEmpty(chat)) {
                                PreferenceUtil.setUserString("myroom_chat_jid", chat);
                            }
                        } else {
                            Logger.debug("HttpManager", "VCard updated successfully");

                            if(!TextUtils.isEmpty(chat)) {
                                PreferenceUtil.removeUserKey("myroom_chat_jid");
                            }
                        }

                        if (callback != null) {
                            callback.onResponse(call, response);
                        }

                    }

                    @Override
                    public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                        Logger.debug("HttpManager", "Set vCardResponse : " + t);
                        if (callback != null) {
                            callback.onFailure(call, t);
                        }

                        if (!TextUtils.isEmpty(chat)) {
                            PreferenceUtil.setUserString("myroom_chat_jid", chat);
                        }
                    }
                };
                restInterface
                        .setVCard(username, vcardRequest)
                        .enqueue(vCardCallback);
            }
        });
    }

    /**
     * With no service it resets lastVCardCount to 0, so the next database load fetches everything
     * again. Otherwise it enqueues the request and handles the reply on the executor: it caches
     * the vCards, tells vcardupdate observers, and may start the own-vCard room chain. It then
     * continues with the next batch on both success and failure, so one failed batch does not stop
     * the rest.
     */
    public void getVCards(final VCardsRequest request, final List<String> jids, final int nextIndex, final boolean isOwnJid) {
        if (restInterface == null) {
            Logger.debug("HttpManager", "In getVCards() mUMSHttpService is null");
            lastVCardCount = 0;
            return;
        }
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                restInterface
                        .getVCards(request)
                        .enqueue(new Callback<VCardResponse>() {
                            @Override
                            public void onResponse(Call<VCardResponse> call, Response<VCardResponse> response) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            // A null body makes getVcards() throw; the catch logs
                                            // it and execution still reaches the batch
                                            // continuation below.
                                            VCardResponse vCardResponse = response.body();
                                            ContactsManager
                                                    .getInstance()
                                                    .initializeVCards(vCardResponse.getVcards(), true);

                                            if (vCardResponse.getVcards().size() > 0) {
                                                Uri uri = Uri.parse(context.getString(R.string.vcardupdate));
                                                CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
                                                if (database != null) {
                                                    database.dispatchChange(false, uri);
                                                }

                                                // Only the first vCard of the response is checked.
                                                // It starts the chain when the request was flagged
                                                // as the user's own or its jid equals the username
                                                // ignoring case, and no earlier chain is still
                                                // running.
                                                final VCardBean ownVCard = vCardResponse.getVcards().get(0);
                                                if (ownVCard != null && (isOwnJid || ownVCard.getJid().equalsIgnoreCase(getInstance().getUsername()))
                                                        && (vCardDisposable == null || vCardDisposable.isDisposed())) {

                                                    // Three steps: pick the room chat jid, update and
                                                    // save the stored vCard and publish it when
                                                    // something changed, then set the room config. If
                                                    // step two returns empty, the chain completes
                                                    // without reaching the success handler.
                                                    Observable<Boolean> chain = Observable
                                                            .just(ownVCard)
                                                            .flatMap((Function<VCardBean, ObservableSource<String>>) vCardBean -> resolveRoomChat(database, ownVCard, vCardBean))
                                                            .flatMap((Function<String, ObservableSource<VCardBean>>) roomChat -> updateRoomVCard(database, ownVCard, roomChat))
                                                            .flatMap((Function<VCardBean, ObservableSource<Boolean>>) bean -> publishRoomVCard(bean));

                                                    // Runs on the io scheduler and delivers to the main
                                                    // thread. A success saves MUC info; any error is
                                                    // only logged as a warning.
                                                    vCardDisposable = chain
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(success -> onPublishSuccess(success), error -> onPublishError(error));
                                                }
                                            } else {
                                                Logger.debug("HttpManager", "In onResponse() of getVCards() Response Code: " + response.code() +
                                                        " Response Message: " + response.message());
                                            }
                                        } catch (Exception e) {
                                            Logger.error("HttpManager", e.getMessage(), e);
                                        }
                                        if (jids != null) {
                                            fetchVCardBatch(jids, nextIndex);
                                        }
                                    }

                                    // Chooses the chat jid. If the stored vCard has no chat and
                                    // MyRoom is on, it uses a jid saved after an earlier failed
                                    // publish, or else asks the server to create one. If there is
                                    // no chat and MyRoom is off, it uses an empty string;
                                    // otherwise it keeps the existing chat. The stored vCard must
                                    // exist.
                                    private ObservableSource<String> resolveRoomChat(CallLogDatabase database, VCardBean original, VCardBean vCardBean) throws Exception {
                                        VCardBean oldVCard = database.getVCardBean(original.getJid());
                                        String MyRoomChatPreferrenceString = PreferenceUtil.getUserString("myroom_chat_jid", null);
                                        if (RoomManager.getInstance().isMyRoomEnabled() && TextUtils.isEmpty(oldVCard.getChat())) {
                                            if(!TextUtils.isEmpty(MyRoomChatPreferrenceString)) {
                                                return Observable.just(MyRoomChatPreferrenceString);
                                            } else {
                                                return getInstance().createRoomJid(oldVCard.getJid());
                                            }
                                        } else if (TextUtils.isEmpty(oldVCard.getChat())) {
                                            return Observable.just("");
                                        }
                                        return Observable.just(oldVCard.getChat());
                                    }

                                    // On phones only, it works out a conference number (from the
                                    // MeetMe bridge or UVS numbers), a SIP user profile, and
                                    // whether the conference number should be removed. Each value
                                    // is set to null when it matches the stored one. The chat jid
                                    // is used only if the stored vCard had none. If anything
                                    // changed, it saves the vCard and MUC info and publishes;
                                    // otherwise it returns empty.
                                    private ObservableSource<VCardBean> updateRoomVCard(CallLogDatabase database, VCardBean vCardBean, String roomChat) throws Exception {
                                        VCardBean oldVCard = database.getVCardBean(vCardBean.getJid());
                                        String userProfileFromVCard = vCardBean.getSipURI();
                                        String chatJid = null;
                                        String confCall = null;
                                        String userProfile = null;
                                        boolean isConfCallRemoved = false;
                                        if (!AppUtils.isTablet()) {
                                            CallTarget meetMe = CallingModuleManager.getInstance().getMeetMeBridge();
                                            UvsServiceInfo uvsServiceInfo = CallingModuleManager.getInstance().getUvsServiceInfo();
                                            if (meetMe != null && RoomManager.getInstance().isMeetMeEnabled()) {
                                                confCall = meetMe.getNumberValue();
                                                // Once the first test passes the second is always
                                                // false, so in effect: when a conference number is
                                                // already stored, the new one is dropped if it is
                                                // empty or equal ignoring case. For example, old
                                                // "123" with new "123" gives null; old "123" with
                                                // new "456" keeps "456"; no old value keeps the new
                                                // one.
                                                if (!TextUtils.isEmpty(oldVCard.getConfCall()) && (TextUtils.isEmpty(oldVCard.getConfCall()) || TextUtils.isEmpty(confCall) || confCall.equalsIgnoreCase(oldVCard.getConfCall()))) {
                                                    confCall = null;
                                                }
                                            } else if (uvsServiceInfo != null && RoomManager.getInstance().isUvsEnabled()) {
                                                // Uses the primary number, or the secondary when the
                                                // primary is empty, then appends ";" and the number
                                                // of each entry of type MyRoom. For example, primary
                                                // "100" with MyRoom entries "200" and "300" gives
                                                // "100;200;300". With neither number, confCall stays
                                                // null.
                                                StringBuffer stringBuffer = new StringBuffer();
                                                String primaryNumber = uvsServiceInfo.getPrimaryNumber();
                                                if (TextUtils.isEmpty(primaryNumber) && !TextUtils.isEmpty(uvsServiceInfo.getSecondaryNumber())) {
                                                    primaryNumber = uvsServiceInfo.getSecondaryNumber();
                                                }
                                                if (!TextUtils.isEmpty(primaryNumber)) {
                                                    stringBuffer.append(primaryNumber);
                                                    ArrayList<UvsServiceEntry> uvsDataServices = uvsServiceInfo.getEntries();
                                                    if (uvsDataServices != null) {
                                                        for (UvsServiceEntry details : uvsDataServices) {
                                                            if ("MyRoom".equalsIgnoreCase(details.getType())) {
                                                                stringBuffer.append(";").append(details.getNumber());
                                                            }
                                                        }
                                                    }
                                                    confCall = stringBuffer.toString();
                                                    if (!TextUtils.isEmpty(oldVCard.getConfCall())  && (TextUtils.isEmpty(oldVCard.getConfCall()) || TextUtils.isEmpty(confCall) || confCall.equalsIgnoreCase(oldVCard.getConfCall()))) {
                                                        confCall = null;
                                                    }
                                                }
                                            } else if ((!RoomManager.getInstance().isUvsEnabled()
                                                    && !RoomManager.getInstance().isMeetMeEnabled()
                                                    && !RoomManager.getInstance().isOtherMeetingEnabled())
                                                    || (!CallingModuleManager.getInstance().hasMeetMeBridges()
                                                    && TextUtils.isEmpty(oldVCard.getConfCall())
                                                    && RoomManager.getInstance().isMeetMeEnabled())) {
                                                isConfCallRemoved = true;
                                            }
                                            UCConfiguration ucConfig = CallController.getInstance().getUCConfiguration();
                                            // Built as "userPart@domain". Like confCall, it is
                                            // dropped when a SIP URI is already stored and the new
                                            // one is empty or equal ignoring case; for example,
                                            // stored "u@d" with new "u@d" gives null.
                                            userProfile = ucConfig.getUserPart() + "@" + ucConfig.getDomain();
                                            if (!TextUtils.isEmpty(userProfileFromVCard) && (TextUtils.isEmpty(userProfileFromVCard) || TextUtils.isEmpty(userProfile) ||
                                                    userProfile.equalsIgnoreCase(userProfileFromVCard))) {
                                                userProfile = null;
                                            }
                                        }
                                        if(TextUtils.isEmpty(oldVCard.getChat()) && !TextUtils.isEmpty(roomChat)) {
                                            chatJid = roomChat;
                                        }
                                        if (confCall != null || chatJid != null || userProfile != null || isConfCallRemoved) {
                                            // Re-reads the stored vCard instead of reusing
                                            // oldVCard. If that read returns null, the method
                                            // falls through to the empty result and nothing is
                                            // saved.
                                            VCardBean updatedVCard = database.getVCardBean(vCardBean.getJid());
                                            if (updatedVCard != null) {
                                                if (TextUtils.isEmpty(updatedVCard.getJid())) {
                                                    updatedVCard.setJid(vCardBean.getJid());
                                                }
                                                if (!TextUtils.isEmpty(chatJid)) {
                                                    updatedVCard.setChat(chatJid);
                                                }
                                                if (!TextUtils.isEmpty(confCall)) {
                                                    updatedVCard.setConfCall(confCall);
                                                }
                                                if (!TextUtils.isEmpty(userProfile)) {
                                                    updatedVCard.setSipURI(userProfile);
                                                }
                                                // Applied after confCall, so a removal overrides a
                                                // newly computed number.
                                                if (isConfCallRemoved) {
                                                    updatedVCard.setConfCall(null);
                                                }
                                                database
                                                        .saveVCard(updatedVCard);
                                                MucInfoHelper
                                                        .getInstance()
                                                        .saveMucInfo();
                                                // publishVCardForRoom emits the user's own stored
                                                // vCard once the server accepts it, and that vCard
                                                // feeds publishRoomVCard.
                                                return publishVCardForRoom(roomChat);
                                            }
                                        }

                                        return Observable.empty();
                                    }

                                    // Sets the room config only when the vCard has a chat.
                                    // Otherwise it emits false, and onPublishSuccess still saves
                                    // MUC info for it.
                                    private ObservableSource<Boolean> publishRoomVCard(VCardBean vCardBean) throws Exception {
                                        if((vCardBean != null && !TextUtils.isEmpty(vCardBean.getChat())) )
                                            return RoomManager
                                                    .getInstance()
                                                    .setRoomConfig(PreferenceUtil.getInstance().getOrCreateClientId(getUsername()),
                                                            vCardBean);
                                        else
                                            return Observable.just(false);
                                    }

                                    private void onPublishSuccess(Boolean response) throws Exception{
                                        MucInfoHelper.getInstance().saveMucInfo();
                                    }

                                    private void onPublishError(Throwable t) throws Exception{
                                        Logger.warn("HttpManager", t.getMessage());
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call<VCardResponse> call, Throwable t) {
                                Logger.debug("HttpManager", "vCardResponse : " + t);
                                // A failed batch still moves on to the next one. When jids is
                                // null, fetchVCardBatch returns at its null check.
                                fetchVCardBatch(jids, nextIndex);

                            }
                        });

            }
        });
    }

    /**
     * The v2 or v1 presence endpoint is chosen on the executor thread, from the flag at that
     * moment. With no service at scheduling time or at run time, nothing is sent and the callback
     * is never invoked.
     */
    public void getPresenceInfo(List<String> jids, Callback<PresenceInfoResponse> callback) {
        if (restInterface == null) {
            return;
        }
        ensureExecutor();
        final PresenceInfoRequest request = new PresenceInfoRequest();
        request.setJids(jids);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (restInterface != null) {
                    Call<PresenceInfoResponse> responseCall;
                    if (AppUtils.isV2PresenceEnabled()) {
                        responseCall = restInterface.getV2PresenceInfo(request);
                    } else {
                        responseCall = restInterface.getPresenceInfo(request);
                    }
                    responseCall.enqueue(callback);
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * When UMS is not ready it returns without calling the callback. The v2 endpoint is used when
     * the personal assistant feature is on. It depends on the executor already existing.
     */
    public void getPersonalAssistantData(final Callback<UMSPersonalAssistantData> callback) {
        if (!isUmsReady()) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                Call<UMSPersonalAssistantData> responseCall = null;
                if (FeatureFlags.getInstance().isPersonalAssistant()) {
                    responseCall = restInterface.getV2PersonalAssistantData(udid);
                } else {
                    responseCall = restInterface.getPersonalAssistantData(udid);
                }
                if (responseCall != null) responseCall.enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * Chooses the request shape and endpoint version in showSuperPresence.
     */
    public enum SuperPresenceType {
        SuperPresence,
        SuperPresenceV3,
        SuperPresenceV4
    }

    /**
     * Sends exactly one request per type. V4 sends show, priority, expiry, ring splash, transfer
     * number and alert-me-first. V3 sends the same without alert-me-first. The legacy type sends
     * only show and priority. V3 and V4 derive the show value from the aggregated presence; the
     * legacy type uses the plain show value.
     */
    public void showSuperPresence(SuperPresenceType type, final PresenceBean bean, final Callback<UMSResponse> callback) {
        if (!isUmsReady()) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String username = getUsername();
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(username);
                if (type == SuperPresenceType.SuperPresenceV4) {
                    ShowPresenceRequestV4 request = new ShowPresenceRequestV4();
                    request.setShow(bean.getShowValue(GoogleApiManager.getAggregatedPresence(bean)));
                    request.setPriority(bean.getPriority());
                    request.setExpirationDate(bean.getExpTime());
                    request.setRingsplash(bean.isRingSplash());
                    request.setXfernumber(bean.getAttendantNumber());
                    request.setAlertMeFirst(bean.getAlertMeFirst());
                    restInterface
                            .showSuperPresenceV4(udid, request)
                            .enqueue(callback);
                }
                if (type == SuperPresenceType.SuperPresenceV3) {
                    ShowPresenceRequestV3 request = new ShowPresenceRequestV3();
                    request.setShow(bean.getShowValue(GoogleApiManager.getAggregatedPresence(bean)));
                    request.setPriority(bean.getPriority());
                    request.setExpirationDate(bean.getExpTime());
                    request.setRingsplash(bean.isRingSplash());
                    request.setXfernumber(bean.getAttendantNumber());
                    restInterface
                            .showSuperPresenceV3(udid, request)
                            .enqueue(callback);
                } else if (type == SuperPresenceType.SuperPresence) {
                    ShowPresenceRequest request = new ShowPresenceRequest();
                    request.setShow(bean.getShowValue());
                    request.setPriority(bean.getPriority());
                    restInterface
                            .showSuperPresence(udid, request)
                            .enqueue(callback);
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * On any response, whatever the body says, it clears the cached presence in GoogleApiManager
     * and then forwards to the caller or broadcasts SelfPresence. On failure it only forwards, so
     * a caller-less failure sends no broadcast.
     */
    public void setSuperPresenceLocation(final PresenceBean.LocationStatus locationStatus, final Callback<UMSResponse> cb) {
        if (!isUmsReady()) return;
        Callback<UMSResponse> callback = new Callback<UMSResponse>() {

            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                GoogleApiManager
                        .getInstance()
                        .clearPresence();
                Callback downstream = cb;
                if(downstream != null) {
                    downstream.onResponse(call, response);
                }else{
                    broadcastSelfPresence();
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Callback downstream = cb;
                if(downstream != null) downstream.onFailure(call, t);
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                LocationRequest req = new LocationRequest(locationStatus);
                restInterface
                        .setSuperPresenceLocation(udid, req)
                        .enqueue(callback);
            }
        };

        executor.execute(runnable);
    }

    /**
     * Sends the caller's location text request under the client id; it depends on the executor
     * already existing.
     */
    public void setSuperPresenceLocationText(final LocationTextRequest req, final Callback<UMSResponse> callback) {
        if (!isUmsReady()) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .setSuperPresenceLocationText(udid, req)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * Wraps the text in a FreeTextRequest and sends it under the client id. When UMS is not ready,
     * nothing is sent and the callback is never invoked.
     */
    public void setSuperPresenceFreeText(final String text, final Callback<UMSResponse> callback) {
        if (!isUmsReady()) return;
        Runnable freeTextRunnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                FreeTextRequest req = new FreeTextRequest();
                req.setFreeText(text);
                restInterface
                        .setSuperPresenceFreeText(udid, req)
                        .enqueue(callback);
            }
        };
        executor.execute(freeTextRunnable);
    }

    /**
     * Each value maps to one delete endpoint in deleteSuperPresence.
     */
    public enum PresenceDeleteType {
        DeletePresence,
        DeletePresenceV3,
        DeletePresenceV4,
        DeleteFreeText,
        DeleteLocation
    };

    /**
     * Picks the delete call for the type and enqueues it under the client id. Every enum value has
     * a case, so a call is always built.
     */
    public void deleteSuperPresence(final PresenceDeleteType type, final Callback<UMSResponse> callback) {
        if (!isUmsReady()) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Call<UMSResponse> deletecall = null;
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                switch (type) {
                    case DeletePresence:
                        deletecall = restInterface.deleteSuperPresence(udid);
                        break;
                    case DeletePresenceV3:
                        deletecall = restInterface.deleteSuperPresenceV3(udid);
                        break;
                    case DeletePresenceV4:
                        deletecall = restInterface.deleteSuperPresenceV4(udid);
                        break;
                    case DeleteFreeText:
                        deletecall = restInterface.deleteSuperPresenceFreeText(udid);
                        break;
                    case DeleteLocation:
                        deletecall = restInterface.deleteSuperPresenceLocation(udid);
                        break;
                }
                if (deletecall != null) deletecall.enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * Builds a request with from "all" and a single message id "0", and sends it through
     * markMessagesRead, including the offline queueing.
     */
    public void markAllMessagesRead() {
        MessageListRequest req = new MessageListRequest();
        req.setFrom("all");
        List<MessageListRequest.MessageId> msgIdList = new ArrayList<>();
        MessageListRequest.MessageId msgId = new MessageListRequest.MessageId("0");
        msgIdList.add(msgId);
        req.setMessages(msgIdList);
        markMessagesRead(req);
    }

    /**
     * When offline, the request is queued in MessageRepository and not sent. When online, a
     * successful reply clears the "MessageReadOffline" preference. Observers of
     * messagestatusupdate are told after any reply, error or not; a network failure is only
     * logged.
     */
    public void markMessagesRead(final MessageListRequest req) {
        if (!isUmsReady()) return;
        if (!NetworkState.getInstance().isConnected(context)) {
            Logger.debug("HttpManager", "mark messages read and store offline");
            MessageRepository
                    .getInstance()
                    .queueMessagesRead(req);
            return;
        }
        Logger.debug("HttpManager", "Marking messages as read.");

        ensureExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                Callback<UMSResponse> callback = new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        UMSResponse umsResponse = response.body();
                        if (umsResponse == null || umsResponse.isErrorResponse()) {
                            Logger.debug("HttpManager", response.code() + "::" + response.message());
                        } else {
                            Logger.debug("HttpManager", "Successfully marked messages as Read");
                            PreferenceUtil.setUserString("MessageReadOffline", null);
                        }
                        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (database != null) {
                            database.dispatchChange(false, Uri.parse(context.getString(R.string.messagestatusupdate)));
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        Logger.error("HttpManager", t.getMessage(), t);
                    }
                };
                restInterface
                        .markMessagesAsRead(udid, req)
                        .enqueue(callback);
            }

        };
        executor.execute(runnable);
    }

    /**
     * Unlike the other wrappers, a missing service is reported through the callback, with a null
     * Call. The storage string is Base64-encoded without line wraps. The timestamp is wrapped as,
     * for example, `<timestamp xmlns="bsft-private-storage">123</timestamp>` and encoded the same
     * way. It enqueues from the caller's thread.
     */
    public void setContactStorage(String timeStamp, String contactStorageStr, Callback<UMSResponse> callback) {
        if (restInterface == null) {
            callback.onFailure(null, new IllegalStateException("UMS not ready"));
            return;
        }
        SetContactStorageRequest request = new SetContactStorageRequest();
        String encodedContactStorage = Base64.encodeToString(contactStorageStr.getBytes(), Base64.NO_WRAP);
        request.setContactStorage(encodedContactStorage);
        String timestampBlob = "<timestamp xmlns=\"bsft-private-storage\">" + timeStamp + "</timestamp>";
        request.setTimestampBlob(new String(Base64.encode(timestampBlob.getBytes(), Base64.NO_WRAP)));
        String username = credentials.getUserId().toLowerCase();
        restInterface
                .setContactStorage(username, request)
                .enqueue(callback);
    }

    /**
     * Sets the XSI connection state to 1, unregisters on a computation thread and clears the
     * session on the main thread, on success and failure alike, so logout completes locally even
     * when UMS does not answer.
     */
    public void logout(final Activity activity) {
        Logger.info("HttpManager", "[logout] Doing Logout process");
        XsiSessionManager.getInstance().setConnectionState(1);
        unregisterDeviceObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> onLogoutSuccess(activity, success), error -> onLogoutFailure(activity, error));
    }

    private void onLogoutSuccess(final Activity activity, Boolean isSuccess) throws Exception {
        clearSessionData(activity);
    }

    private void onLogoutFailure(final Activity activity, Throwable error) throws Exception {
        clearSessionData(activity);
    }

    private Observable<Boolean> unregisterDeviceObservable() {
        return Observable.create(emitter -> unregisterDevice(emitter));
    }

    /**
     * Any HTTP reply, even an error, counts as success. The FCM token is deleted on a new thread
     * on both reply and failure. With no service it signals an error at once and leaves the token
     * in place.
     */
    private void unregisterDevice(ObservableEmitter emitter) throws Exception {
        Callback<UMSResponse> callback = new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse umsResponse = response.body();
                if (umsResponse == null || umsResponse.isErrorResponse()) {
                    Logger.debug("HttpManager", "Error unregistering the device : " + response.code() + "::" + response.message());
                } else {
                    Logger.debug("HttpManager", "Device Unregistration Success Status:: " + response.code() + "::" + response.message());
                }
                deleteFirebaseTokenAsync();
                emitter.onNext(true);
                emitter.onComplete();
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.debug("HttpManager", "Device Unregistration Failed:: " + t.getMessage());
                deleteFirebaseTokenAsync();
                emitter.onError(new Throwable("UMS unregister failed"));
            }

            private void deleteFirebaseTokenAsync() {
                new Thread(() -> deleteFirebaseToken()).start();
            }

            private void deleteFirebaseToken() {
                try {
                    Logger.debug("HttpManager", "Deleting Firebase token");
                    FirebaseInstanceId.getInstance().deleteToken(context.getString(R.string.gcm_defaultSenderId), "FCM");
                } catch (Exception e) {
                    Logger.error("HttpManager", e.getMessage(), e);
                }
            }
        };

        if (restInterface == null) {
            emitter.onError(new Throwable("UMS unregister failed"));
            return;
        }
        String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
        String username = getUsername().toLowerCase();
        restInterface
                .unregisterDevice(username, udid)
                .enqueue(callback);
    }

    /**
     * Removes the stored config and profile keys, clears search contacts, logs out the calling
     * module and resets app caches. A null activity stops there. When offline, a warning dialog is
     * shown and only its positive button continues; when online, it goes straight to login, starts
     * the download intent and finishes the activity.
     */
    private void clearSessionData(Activity activity) {
        Logger.debug("HttpManager", "[logout] onUMSUnregister");
        PreferenceUtil.setUserString("RAW_UCAAS_CONFIG_DATA", null);
        PreferenceUtil.setUserString("RAW_CONFIG_DATA", null);
        PreferenceUtil.setUserString("CONFIG_DATA", null);
        PreferenceUtil.setUserString("PROFILE_DATA", null);
        PreferenceUtil.removeUserKey("config_persona_enabled");
        PreferenceUtil.removeUserKey("config_deploymenttype");

        SearchApi.getInstance().clearContacts();
        CallingModuleManager.logoutIfActive();
        ((IrisApp) AppUtils.getAppContext()).resetCaches();
        if (activity == null) return;
        if (!NetworkState.getInstance().isConnected(AppUtils.getAppContext())) {
            Logger.debug("HttpManager", "[logout] shows warning alert that messaging failed to deregister");
            AppUtils.showAlertDialog(activity, activity.getString(R.string.sign_out_warning),
                    activity.getString(R.string.offline_sign_out_message), activity.getString(R.string.ok), null,
                    (dialog, which) -> onSignOutConfirmed(activity, dialog, which));
        } else {
            LoginNavigator.navigateToLogin(activity);
            UpgradeManager.getInstance().launchDownloadIntent();
            activity.finish();
        }
    }

    /**
     * Other buttons leave the user on the current activity; only the positive button navigates to
     * login.
     */
    private static void onSignOutConfirmed(Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            LoginNavigator.navigateToLogin(activity);
            UpgradeManager.getInstance().launchDownloadIntent();
            activity.finish();
        }
    }

    /**
     * Sends under the client id when UMS is ready; it depends on the executor already existing.
     */
    public void getActiveRoomList(final Callback<MUCRoomListResponse> callback) {
        if (!isUmsReady()) return;
        Logger.debug("HttpManager", "Calling getActiveRoomList");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .getActiveRoomList(udid)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * An exception thrown while creating the call is logged, and then the callback is never
     * invoked.
     */
    public void fetchRoomConfiguration(final String roomJid, final String roomId, final Callback<MUCRoomConfigResponse> callback) {
        if (!isUmsReady()) {
            Logger.debug("HttpManager", "Calling fetchRoomConfiguration. Http Services is null");
            return;
        }
        Logger.debug("HttpManager", "Calling fetchRoomConfiguration");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    restInterface
                            .getRoomConfiguration(roomJid, roomId)
                            .enqueue(callback);
                } catch (Exception exception) {
                    Logger.error("HttpManager", exception.getMessage(), exception);
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Same shape as fetchRoomConfiguration: the room jid, room id and request go in the path and
     * body, and exceptions before enqueue are only logged.
     */
    public void authoriseJoinRoom(final String roomJid, final String roomId, final AuthoriseMUCJoinRoomRequest request, final Callback<UMSResponse> callback) {
        if (!isUmsReady()) {
            Logger.debug("HttpManager", "Calling authorise to JoinRoom. Http Services is null");
            return;
        }
        Logger.debug("HttpManager", "Calling authorise to JoinRoom");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    restInterface
                            .authoriseToJoinRoom(roomJid, roomId, request)
                            .enqueue(callback);
                } catch (Exception exception) {
                    Logger.error("HttpManager", exception.getMessage(), exception);
                }
            }
        };

        executor.execute(runnable);
    }

    /**
     * The subscriber calls pass the room jid, room id and user jid with no client id, unlike the
     * guest calls below, which put the client id first.
     */
    public void acceptSubscriber(final String roomJid, final String roomId, final String userJid, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
        Logger.debug("HttpManager", "Accept subscriber");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                restInterface
                        .acceptSubscriber(roomJid, roomId, userJid, request)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    public void rejectSubscriber(final String roomJid, final String roomId, final String userJid, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
        Logger.debug("HttpManager", "Reject subscriber");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                restInterface
                        .rejectSubscriber(roomJid, roomId, userJid, request)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }


    /**
     * Sends the client id, room jid, room id and guest request; it depends on the executor already
     * existing.
     */
    public void acceptGuestUser(final String roomJid, final String roomId, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
        Logger.debug("HttpManager", "Calling joinRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .acceptGuestUser(udid, roomJid, roomId, request)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    public void rejectGuestUser(final String roomJid, final String roomId, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
        Logger.debug("HttpManager", "Calling joinRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .rejectGuestUser(udid, roomJid, roomId, request)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * Joins the room under the client id; when UMS is not ready it returns without calling the
     * callback.
     */
    public void joinRoom(final String roomJid, final MUCJoinRoomRequest request, final Callback<UMSResponse> callback) {
        Logger.debug("HttpManager", "Calling joinRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .joinRoom(udid, roomJid, request)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    public void leaveRoom(final String roomJid, final Callback<UMSResponse> callback) {
        Logger.debug("HttpManager", "Calling leaveRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .leaveRoom(udid, roomJid)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * Fetches participants of the given room under the client id.
     */
    public void getParticipantList(final String roomJid, final Callback<MUCParticipantList> callback) {
        Logger.debug("HttpManager", "Calling getParticipantList");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .getParticipantList(udid, roomJid)
                        .enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * The only room call here that calls ensureExecutor before executing; the others depend on it
     * already existing.
     */
    public void getMUCQueue(final Callback<MUCQueueResponse> callback) {
        Logger.debug("HttpManager", "Calling getMUCQueue");
        if (!isUmsReady()) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
                restInterface
                        .getMUCQueue(udid)
                        .enqueue(callback);
            }
        };
        ensureExecutor();
        executor.execute(runnable);
    }

    /**
     * Fetches the room URL for this contact
     * and opens it.
     */
    public void callRoom(Contact managerContact, DisposableObserver callback) {
        // A null contact is reported to the observer as an error with the generic
        // unable-to-process text. Otherwise the room URL is looked up for the contact's manager on
        // the io scheduler, and the result is delivered on the main thread.
        if (managerContact == null) {
            Logger.debug("HttpManager", "Contact Info is null aborting callRoom");
            callback.onError(new Exception(context.getString(R.string.unable_to_process)));
            return;
        }
        SearchApi
                .getInstance()
                .getRoomUrl(managerContact.getManager())
                .subscribeOn(((IrisApp) context.getApplicationContext()).getAppInitializer().ioScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleRoomUrl(result, callback), e -> reportCallError(callback, e));
    }

    /**
     * Resets UMS state and opens the URL only when it is non-empty. It passes the value to the
     * observer and completes in both cases, so an empty result is still delivered as success.
     */
    private static void handleRoomUrl(AppUtils.Result result, DisposableObserver callback) throws Exception {
        AppUtils.resetUmsState();
        if (!TextUtils.isEmpty((String)result.getValue())) {
            AppUtils.openUri(Uri.parse((String)result.getValue()));
        }
        callback.onNext(result.getValue());
        callback.onComplete();
    }

    /**
     * The original error is replaced by the generic unable-to-process text before it reaches the
     * observer.
     */
    private static void reportCallError(DisposableObserver callback, Throwable e) throws Exception {
        callback.onError(new Exception(context.getString(R.string.unable_to_process)));
    }

    private void clearRestInterface() {
        if (restInterface != null) {
            restInterface = null;
        }
    }

    /**
     * Clears the old instance's service and then drops the instance. The static context is kept,
     * so the next getInstance starts from a fresh object that still uses the same context.
     */
    public static void reset() {
        if (instance != null) instance.clearRestInterface();
        instance = null;
    }

    public void setConfigDetails(ConfigDetailsBean configDetails) {
        this.configDetails = configDetails;
    }

    /**
     * Initializes UMS from the stored config details for fast login.
     */
    public void fastLoginInitialize() {
        // Acts only when config details exist and no service is built yet. It fills credentials
        // from the config when none are set, resolves DNS from the config, and then
        // ensureConnected builds the service with the resolved URL.
        if (configDetails != null && restInterface == null) {
            Logger.debug("HttpManager", "FastLogin Initialize UMS");
            if (credentials == null) {
                updateCredentials(configDetails);
            }
            DnsResolver.resolve(configDetails);
            ensureConnected();
        }
    }

    /**
     * Only in Mobile Link mode or with the gateway disabled, and only when the database exists: it
     * refreshes the call log and starts polling. Otherwise it does nothing.
     */
    public void resumeSession() {
        if (AppUtils.isMobileLinkMode() || (!ConfigManager.getInstance().isGatewayEnabled())) {
            CallLogDatabase database = ((IrisApp) (context).getApplicationContext()).getDatabase();
            if (database != null) {
                database.refreshCallLog();
                PollingScheduler.getInstance().start();
            }
        }
    }

    /**
     * Returns the shared logging interceptor that refreshHttpClient adjusts.
     */
    public HttpLoggingInterceptor getHttpClientBuilder() {
        return clientBuilder;
    }

    /*
     * requestBWKSPortalNumber - Requests the BroadWorks portal number for OTT deployments and stores it.
     */
    public String requestPortalNumber() {
        Logger.debug("HttpManager", "Inside requestBWKSPortalNumber( )");

        // For non-OTT deployments it returns null and stores nothing. For OTT it stores whatever
        // XSI returns, including null, under "BroadworksPortalNumber".
        if (!AppUtils.isOttDeployment()) {
            Logger.debug("HttpManager", "Not an OTT Deployment");
            return null;
        }

        String broadworksPortalNumber = null;

        Logger.debug("HttpManager", "OTT Deployment");
        broadworksPortalNumber = XsiSessionManager.getInstance().getPortalNumber();
        Logger.debug("HttpManager", "BroadWorksPortalNumber is: " + broadworksPortalNumber);
        PreferenceUtil.setUserString("BroadworksPortalNumber", broadworksPortalNumber);
        return broadworksPortalNumber;
    }

    /**
     * Skips empty jids and returns when presence subscription is not allowed. Otherwise it
     * subscribes with a callback that only logs the outcome.
     */
    public void subscribePresence(String jid) {

        if (TextUtils.isEmpty(jid)) return;
        boolean isSubscribeEnabled = FeatureFlags.getInstance().canUsePresenceSubscription();
        if(!isSubscribeEnabled) {
            Logger.debug("HttpManager", "No Sub not enabled, skipping presence subscription");
            return;
        }
        addPresenceSubscription(jid, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                Logger.debug("HttpManager", "onResponse addPresenceSubscription successful");
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.warn("HttpManager", "onResponse addPresenceSubscription failed");
            }
        });
    }

    /**
     * When UMS is not ready it returns without calling the callback. It depends on the executor
     * already existing.
     */
    public void addPresenceSubscription(String jid, Callback<UMSResponse> callback) {

        Logger.debug("HttpManager", "Calling addPresenceSubscription");
        if (!isUmsReady()) return;

        Runnable runnable = () -> sendPresenceSubscription(jid, callback);
        executor.execute(runnable);
    }

    private void sendPresenceSubscription(String jidToSubscribe, Callback callback) {
        String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
        // The target jid is lowercased before it goes into the request path, next to the caller's
        // client id.
        String username = jidToSubscribe.toLowerCase();

        restInterface
                .addPresenceSubscription(udid, username)
                .enqueue(callback);
    }

    /**
     * Needs both a built service and a successful push registration; a service alone is not
     * enough.
     */
    public boolean isUmsReady() {
        return restInterface != null && registered;
    }

    /**
     * A cold Observable: each subscription sends its own create-room request and emits the
     * returned room jid.
     */
    public Observable<String> createRoomJid(String roomOrUserJid) {
        return Observable.create(emitter -> createRoom(emitter));
    }

    /**
     * When UMS is not ready it fails the emitter at once. A null body is an error. An error
     * response uses the status code and message when a status object exists, and otherwise the
     * top-level code and message.
     */
    private void createRoom(ObservableEmitter emitter) throws Exception {
        ensureExecutor();
        Logger.debug("HttpManager", "[CreateRoom]  Create RoomJid");
        if (!isUmsReady()) {
            Logger.debug("HttpManager", "[CreateRoom]  Emptry RoomJid");
            emitter.onError(new Exception("[CreateRoom]  Emptry RoomJid"));
            return;
        }

        Callback<CreateRoomResponse> callback = new Callback<CreateRoomResponse>() {

            @Override
            public void onResponse(Call<CreateRoomResponse> call, Response<CreateRoomResponse> response) {
                CreateRoomResponse roomResponse = response.body();
                if (roomResponse == null) {
                    Logger.debug("HttpManager", "Response is null");
                    emitter.onError(new Exception("Response is null"));
                    return;
                }
                if (!roomResponse.isErrorResponse()) {
                    Logger.debug("HttpManager", "[CreateRoom]  onResponse roomJid created successful");
                    emitter.onNext(roomResponse.getRoomJid());
                    emitter.onComplete();
                } else {
                    if (roomResponse != null) {
                        if (roomResponse.getStatus() != null) {
                            Logger.warn("HttpManager", "[CreateRoom]  Error while create roomJid " + roomResponse.getStatus().getCode() + " :: " + roomResponse.getStatus().getMessage());
                            emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + roomResponse.getStatus().getCode() + " :: " + roomResponse.getStatus().getMessage()));
                        } else {
                            Logger.warn("HttpManager", "[CreateRoom]  Error while create roomJid " + roomResponse.getCode() + " :: " + roomResponse.getMessage());
                            emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + roomResponse.getCode() + " :: " + roomResponse.getMessage()));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CreateRoomResponse> call, Throwable t) {
                Logger.warn("HttpManager", "[CreateRoom] onResponse roomJid failed");
                emitter.onError(new Exception("[CreateRoom] onResponse roomJid failed"));
            }
        };

        Runnable runnable = () -> submitCreateRoom(callback);
        executor.execute(runnable);
    }

    /**
     * Sends a persistent room request with the profile's first and last name. The phone id is the
     * user's own number, or the extension when that is empty. Without a profile nothing is
     * enqueued.
     */
    private void submitCreateRoom(Callback callback) {
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
        Logger.debug("HttpManager", "[CreateRoom]  userProfileData "+(userProfileData != null));
        if (userProfileData != null) {
            String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
            MUCCreateRoom request = new MUCCreateRoom();
            request.setFirstName(userProfileData.getFirstName());
            request.setLastName(userProfileData.getLastName());
            String phoneId = userProfileData.getOwnPhoneNumber();
            if (TextUtils.isEmpty(phoneId)) phoneId = userProfileData.getExtension();
            request.setPhoneId(phoneId);
            request.setPersistent(true);
            restInterface
                    .createRoomJid(udid, request)
                    .enqueue(callback);
        }
    }

    /**
     * Encodes the user's own stored vCard and returns an Observable that publishes it with the
     * room jid. Without a database it returns an empty Observable, which completes with no item.
     */
    private Observable<VCardBean> publishVCardForRoom(String roomJid) {
        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            VCardBean userVCard = database.getVCardBean(getInstance().getUsername());
            String encodedVCardString = ContactsManager.getInstance().encodeVCard(userVCard);
            return Observable.create(emitter -> setRoomVCard(encodedVCardString, roomJid, userVCard, emitter));
        }
        return Observable.empty();
    }

    /**
     * Uses the same "myroom_chat_jid" bookkeeping as setVCard: it stores the room jid on failure
     * and removes it on success. A null or error body and a network failure both end in an error.
     * Success emits the user's vCard that was read before the request.
     */
    private void setRoomVCard(String encodedVCardString, String roomJid, VCardBean userVCard, ObservableEmitter emitter) throws Exception {
        SetVCardRequest vcardRequest = new SetVCardRequest();
        String udid = PreferenceUtil.getInstance().getOrCreateClientId(getUsername());
        vcardRequest.setUdid(udid);
        vcardRequest.setVcard(encodedVCardString);
        String username = credentials.getUserId().toLowerCase();
        Callback<SetVCardResponse> vCardCallback = new Callback<SetVCardResponse>() {
            @Override
            public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                Logger.debug("HttpManager", "VCard updated successfully");
                SetVCardResponse setVCardResponse = response.body();
                if (setVCardResponse == null || setVCardResponse.isErrorResponse()) {
                    Logger.debug("HttpManager", "Error while updating VCard" + response.code());
                    if (!TextUtils.isEmpty(roomJid)) {
                        PreferenceUtil.setUserString("myroom_chat_jid", roomJid);
                    }
                    emitter.onError(new Throwable("Set vCardResponse Failed"));
                    return;
                }

                Logger.debug("HttpManager", "VCard updated successfully");
                if(!TextUtils.isEmpty(roomJid)) {
                    PreferenceUtil.removeUserKey("myroom_chat_jid");
                }
                emitter.onNext(userVCard);
                emitter.onComplete();
            }

            @Override
            public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                Logger.debug("HttpManager", "Set vCardResponse : " + t);
                if (!TextUtils.isEmpty(roomJid)) {
                    PreferenceUtil.setUserString("myroom_chat_jid", roomJid);
                }

                emitter.onError(new Throwable("Set vCardResponse Failed"));
            }
        };
        restInterface
                .setVCard(username, vcardRequest)
                .enqueue(vCardCallback);
    }

    /**
     * Emits the raw Response once on any 2xx status. A non-2xx status and a network failure both
     * end in the same error.
     */
    public Observable<Response> setRoomConfig(String xsiUserName, String roomJid, MUCRoomSetConfig roomSetConfig) {
        return Observable.create(emitter -> setRoomConfigAsync(roomJid, xsiUserName, roomSetConfig, emitter));

    }

    private void setRoomConfigAsync(String roomJid, String xsiUserName, MUCRoomSetConfig roomSetConfig, ObservableEmitter emitter) throws Exception {
        Callback<ResponseBody> roomCallback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    emitter.onNext(response);
                    emitter.onComplete();
                } else {
                    emitter.onError(new Throwable("Set RoomConfig Failed"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                emitter.onError(new Throwable("Set RoomConfig Failed"));
            }
        };

        restInterface
                .setRoomConfig(roomJid, xsiUserName, roomSetConfig)
                .enqueue(roomCallback);
    }

    /**
     * Unlike fetchContactStorage, it enqueues directly from the caller's thread without the
     * executor. With no service, the callback is never invoked.
     */
    public void fetchContactStorageDirect(long timestamp, Callback<ContactStorageResponse> callback) {
        if (restInterface == null) return;
        restInterface
                .getContactStorage(timestamp)
                .enqueue(callback);
    }

    /**
     * When UMS is not ready it returns without calling the callback. Exceptions thrown before
     * enqueue are only logged.
     */
    public void getAutoDetectMyRoomCallInfo(Callback<MyRoomCallBridgeInfoResponse> callbackCallInfo) {
        if (!isUmsReady()) {
            Logger.debug("HttpManager", "Fetch myRoom CallInfo. Http Services is null");
            return;
        }

        Logger.debug("HttpManager", "Fetch myRoom callInfo during AutoDetect disabled mode");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    restInterface
                            .getAutoDetectDisabledMyRoomCallBridgeInfo()
                            .enqueue(callbackCallInfo);
                } catch (Exception exception) {
                    Logger.error("HttpManager", exception.getMessage(), exception);
                }
            }
        };
        executor.execute(runnable);
    }

}
