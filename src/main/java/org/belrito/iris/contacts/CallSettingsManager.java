/*
 * Fetches the call settings page by posting a JSON description of the user and the app to a fixed
 * URL, and reports the outcome through an org.belrito.iris.callbacks.Logger callback.
 * loadCallSettings checks connectivity and waits for a hub token from XsiSessionManager.
 * createSettingsSource then builds the body with buildRequestBody and wraps requestCallSettings in
 * an Observable. A body goes to logMessage, a failure to logError, and a redirect to a different
 * location to logWarning. The service and parameter lists come from the link passed in, or from
 * HttpManager's config details when the link is null. A 401 gets one fresh token fetch per
 * instance, counted in retryCount.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.bt.btcloudvoice.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallSettingsManager {
    private static final String TAG = "CSWManager";

    private org.belrito.iris.callbacks.Logger callback;
    private Context context;
    private List<ServiceSettings> services;
    private List<CallSettingParameter> callParameters;
    /**
     * The target of the POST and the value compared with a redirect's Location header; a reported
     * redirect does not change it.
     */
    private String url;

    /**
     * Counts 401 retries for this instance. Once it is 1, any later 401 becomes an error, and
     * nothing in this class resets it.
     */
    private AtomicInteger retryCount = new AtomicInteger();

    /**
     * With a null link and no config details in HttpManager, services and callParameters stay
     * null, and buildRequestBody leaves both sections out.
     */
    public CallSettingsManager(Context context, org.belrito.iris.callbacks.Logger callback, LinkBean.Link link, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
        if (link == null) {
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
            if (configDetailsBean != null) {
                services = configDetailsBean.getServices();
                callParameters = configDetailsBean.getParameters();
            }
        } else {
            services = link.getServices();
            callParameters = link.getParameters();
        }
    }

    /**
     * Results arrive on the callback. The redirect path calls logWarning straight from the request
     * thread, while load and error go through the observeOn scheduler.
     */
    public void loadCallSettings() {
        // Offline failures are reported at once on the calling thread, before any token is
        // requested.
        if (!NetworkState.getInstance().isConnected(AppUtils.getAppContext())) {
            Logger.debug(TAG, "no internet connection unable to load call setting");
            callback.logError(new Exception(String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings))));
            return;
        }
        Logger.debug(TAG, "fetch login token");
        // Carries the request body from the token step to the request step; createSettingsSource
        // fills it before the request Observable is created.
        AtomicReference<String> postJsonString = new AtomicReference<>();
        // subscribeOn starts the token chain on the background worker, and observeOn delivers
        // notifyLoaded and notifyError on the main thread.
        XsiSessionManager.getInstance().observeHubAuthentication().flatMap(token -> createSettingsSource(postJsonString, token)).subscribeOn(AndroidSchedulers.from(AppUtils.getBackgroundWorker())).observeOn(AndroidSchedulers.mainThread()).subscribe((s) -> notifyLoaded(s), (t) -> notifyError(t));
    }

    /**
     * A JSON failure while building the body becomes an error Observable, so it reaches
     * notifyError the same way an HTTP failure does. An empty token returns null instead of an
     * Observable.
     */
    private Observable<String> createSettingsSource(AtomicReference<String> postJsonString, String token) throws Exception {
        if (!TextUtils.isEmpty(token)) {
            Logger.debug(TAG, "Hub::log authenticateHubUser token received");
            try {
                postJsonString.set(buildRequestBody(token));
            } catch (JSONException e) {
                Logger.error(TAG, "Error while create call settings param", e);
                return Observable.error(new Throwable("Error while create call settings param" + e.getMessage()));
            }
            // The request runs only when the Observable is subscribed, on whichever thread
            // subscribes to it.
            return Observable.create(settingSubscriber -> requestCallSettings(postJsonString, settingSubscriber));
        }
        return null;
    }

    private void requestCallSettings(AtomicReference<String> postJsonString, ObservableEmitter settingSubscriber) throws Exception {
        // Keeps only the cookies from the latest response to this client and hands them back for
        // any request it makes. Each call builds a new jar, so no cookies carry over between
        // calls.
        CookieJar cookieJar = new CookieJar() {

            private List cookies;

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                this.cookies = cookies;
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                if (cookies != null) {
                    return cookies;
                }
                return new ArrayList<>();
            }
        };
        // Redirects are not followed, so 301, 302 and 307 reach the status handling below and the
        // new location can go to the callback.
        OkHttpClient client = AppUtils.newOkHttpBuilder(HttpManager.getInstance().getHttpClientBuilder()).cookieJar(cookieJar).followRedirects(false).build();
        // The body is the JSON prepared earlier; the protocol version header comes from a string
        // resource and the user agent from AppUtils.
        Request request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postJsonString.get())).header("X-BELRITO-PROTOCOL-VERSION", context.getString(R.string.x_belrito_protocol_version)).header("User-Agent", AppUtils.getUserAgent()).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                String message = response.message();
                // On the first 401 for this instance, the count goes up, a whole new load starts
                // (connectivity check, token, request), and this stream completes with no value.
                // That means this subscription calls neither notifyLoaded nor notifyError, and the
                // new load reports the result. A later 401 fails with the server's reason phrase.
                if (response.code() == 401) {
                    if (retryCount.get() == 0) {
                        retryCount.incrementAndGet();
                        //request for new token and set again
                        loadCallSettings();
                        settingSubscriber.onComplete();
                        return;
                    } else {
                        settingSubscriber.onError(new Exception(message));
                        return;
                    }
                } else if (response.code() == 301 || response.code() == 302 || response.code() == 307) {
                    // If the Location header is missing or equals the current URL, ignoring case,
                    // the code falls through to the error below with the reason phrase.
                    String newLocationUrl = response.header("Location");
                    Logger.debug(TAG, "URL Redirect " + response.code() + " new location " + newLocationUrl);
                    if (newLocationUrl != null && !newLocationUrl.equalsIgnoreCase(url)) {
                        // logWarning gets the new URL. The stream then completes with no value, so
                        // no load or error callback follows.
                        callback.logWarning(newLocationUrl);
                        settingSubscriber.onComplete();
                        return;
                    }
                } else if (response.code() >= 500 && response.code() <= 599 || response.code() == 404 || response.code() == 405) {
                    message = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                }
                settingSubscriber.onError(new Exception(message));
            } else {
                // The body is read in full as a string before the finally block closes the
                // response.
                String responseString = response.body().string();
                settingSubscriber.onNext(responseString);
                settingSubscriber.onComplete();
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            settingSubscriber.onError(e);
        } finally {
            // This also runs after each early return above, so every response that was received
            // gets closed.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Receives the response body on success and hands it to onSettingsLoaded together with the
     * URL that was requested.
     */
    private void notifyLoaded(String html) throws Exception {
        callback.logMessage(html, url);
    }


    /**
     * Gets any error from the chain, including failures of the token observable, of building the
     * body and of the HTTP request.
     */
    private void notifyError(Throwable t) throws Exception {
        callback.logError(t);
    }

    /**
     * Builds the POST body. A JSONException inside one service entry, or in the services block, is
     * logged and only that part is skipped. A JSONException anywhere else stops the remaining
     * fields, and the fields added so far are still returned as JSON text.
     */
    private String buildRequestBody(String token) throws JSONException {
        JSONObject requestBodyJson = new JSONObject();
        try {
            String userId = XsiSessionManager.getInstance().getLoginInfo().getUserId();
            requestBodyJson.put("userId", userId);
            // The token goes in the body, after a fixed scheme word, not in a header.
            requestBodyJson.put("authorization", "BroadWorksSSO " + token);
            requestBodyJson.put("appName", context.getString(R.string.internal_app_name));
            requestBodyJson.put("appVersion", context.getString(R.string.internal_app_version));//NOSONAR
            requestBodyJson.put("deviceMobileNo", PreferenceUtil.getUserPhoneNumber(""));
            requestBodyJson.put("language", Locale.getDefault().toString());
            // The platform value follows the isTablet boolean resource for the current
            // configuration.
            requestBodyJson.put("platform", context.getResources().getBoolean(R.bool.isTablet) ? "android_Tab" : "android_Mob");//NOSONAR
            if (services != null && services.size() > 0) {
                try {
                    JSONArray servicesArray = new JSONArray();
                    for (ServiceSettings settings : services) {
                        try {
                            String serviceName = settings.getName();
                            boolean isServiceVisible = settings.isVisible();
                            JSONObject serviceJson = new JSONObject();
                            serviceJson.put("name", serviceName);
                            serviceJson.put("visible", isServiceVisible);
                            servicesArray.put(serviceJson);
                        } catch (JSONException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                    }
                    requestBodyJson.put("services", servicesArray);
                } catch (JSONException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
            // Branding reports the font family from AppTheme, three text sizes and twelve named
            // colors.
            JSONObject brandingJson = new JSONObject();
            int[] attrsSystem = new int[]{android.R.attr.fontFamily};
            TypedArray typedArray = context.obtainStyledAttributes(R.style.AppTheme, attrsSystem);
            brandingJson.put("fontStyle", typedArray.getString(0));//NOSONAR
            // The attribute is read before recycle, which hands the array back to the framework
            // for reuse.
            typedArray.recycle();
            JSONObject fontSizeJson = new JSONObject();
            // getDimension returns pixels, and dividing by scaledDensity gives the sp size; for
            // example, 32 px at a scaledDensity of 2.0 gives 16.0.
            fontSizeJson.put("RestrictiveButtonStyle", context.getResources().getDimension(R.dimen.RestrictiveButtonStyle) / context.getResources().getDisplayMetrics().scaledDensity);
            fontSizeJson.put("RestrictiveLabelStyle", context.getResources().getDimension(R.dimen.RestrictiveLabelStyle) / context.getResources().getDisplayMetrics().scaledDensity);
            fontSizeJson.put("RestrictiveSmallLabelStyle", context.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / context.getResources().getDisplayMetrics().scaledDensity);
            brandingJson.put("fontSize", fontSizeJson);
            JSONObject colorJson = new JSONObject();
            colorJson.put("PrimaryButton", AppUtils.getColorString(R.color.PrimaryButton));
            colorJson.put("ContentBackground", AppUtils.getColorString(R.color.ContentBackground));
            colorJson.put("ControlBackground", AppUtils.getColorString(R.color.ControlBackground));
            colorJson.put("PrimaryBackground", AppUtils.getColorString(R.color.PrimaryBackground));
            colorJson.put("PrimaryText", AppUtils.getColorString(R.color.PrimaryText));
            colorJson.put("PrimaryContentText", AppUtils.getColorString(R.color.PrimaryContentText));
            colorJson.put("SecondaryContentText", AppUtils.getColorString(R.color.SecondaryContentText));
            colorJson.put("TertiaryContentText", AppUtils.getColorString(R.color.TertiaryContentText));
            colorJson.put("DimmedText", AppUtils.getColorString(R.color.DimmedText));
            colorJson.put("Separators", AppUtils.getColorString(R.color.Separators));
            colorJson.put("SymbolicGreen", AppUtils.getColorString(R.color.SymbolicGreen));
            colorJson.put("SymbolicRed", AppUtils.getColorString(R.color.SymbolicRed));
            brandingJson.put("color", colorJson);
            requestBodyJson.put("branding", brandingJson);
            // Each parameter becomes a top-level field whose JSON type comes from its type string,
            // ignoring case. For example, value "30" with type "Integer" is stored as the number
            // 30, "true" with "boolean" becomes true, and an unknown type keeps the text. Entries
            // with a null value or type are skipped. A key equal to an earlier field such as
            // userId replaces that field.
            if (callParameters != null && callParameters.size() > 0) {
                for (CallSettingParameter param : callParameters) {
                    String key = param.getKey();
                    String value = param.getValue();
                    String type = param.getType();
                    if (value == null || type == null) {
                        continue;
                    }
                    switch (type.toLowerCase()) {
                        case "boolean":
                            requestBodyJson.put(key, Boolean.parseBoolean(value));
                            break;
                        case "integer":
                            requestBodyJson.put(key, Long.parseLong(value));
                            break;
                        case "decimal":
                            requestBodyJson.put(key, Double.parseDouble(value));
                            break;
                        default:
                            requestBodyJson.put(key, value);
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error while create call settings param", e);
        }

        return requestBodyJson.toString();
    }
}
