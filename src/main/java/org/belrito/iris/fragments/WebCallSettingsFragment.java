/*
 * Loads the call settings page for this screen. initViews configures the WebView, resets the retry
 * counter and starts a fetch through CallSettingsManager, using the URL chosen by
 * loadCallSettingsUrl. The manager reports back through three callback methods, and each switches
 * to the UI thread only while the activity still exists. logMessage puts fetched HTML into the
 * WebView, logWarning starts a new fetch for a given URL, and logError shows an error page. Once
 * the WebView is loading, its client records each started page in currentUrl and acts on
 * authentication, connection and HTTP errors only for that page; errors for other URLs go to the
 * default handling.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.logging.Logger;
import com.bt.btcloudvoice.R;

import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.contacts.CallSettingsManager;

/**
 * Shows the call settings web page inside a WebView and turns load, HTTP and authentication
 * failures into an inline HTML error page. authRetries allows one automatic reload each time the
 * screen loads the page, and currentUrl is the page that errors are checked against.
 */
public class WebCallSettingsFragment extends BaseFragment implements org.belrito.iris.callbacks.Logger {
    /**
     * Log tag used by every log call in this fragment.
     */
    public static final String TAG = "q";
    
    private ProgressBar progressBar;
    private WebView webView;
    private View rootView;
    /**
     * This counts reloads caused by authentication failures. initViews resets it to 0 when the
     * screen loads the page, so each load gets one retry before the failure message is shown.
     */
    private AtomicInteger authRetries = new AtomicInteger();
    private String currentUrl;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("Web Call Settings");
        // The options menu is only enabled on phones; tablets go through setupToolbarMenu instead.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // initViews already starts the page load; the three calls after it are empty hooks.
        initViews(view);
        initData();
        initListeners();
        initState();
    }

    @Override
    public void onDestroy() {
        hideKeyboard();
        super.onDestroy();
    }

    public void initViews(View view) {
        getToolbar();
        setToolbarTitle(getString(R.string.call_settings), null, null, null, null);
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);
        configureWebView();
        authRetries.set(0);
        loadCallSettingsUrl();
    }

    public void initData() { }

    public void initListeners() { }

    public void initState() { }

    /**
     * File and content access are turned off, while JavaScript and DOM storage are on for the
     * page. Multiple windows are enabled so that new windows requested by the page reach
     * onCreateWindow.
     */
    private void configureWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());
        webView.setBackgroundColor(BrandingHelper.resolveColor(requireContext(), R.color.ContentBackground));
        // Hardware layers are used on KitKat and later, software layers before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.d(TAG, "Webview->Console " +
                        "sourceId:" + consoleMessage.sourceId() +
                        "\n" + "msg:" + consoleMessage.message() +
                        "\n" + " line:" + consoleMessage.lineNumber());
                // Returning true marks the console message as handled, so only this log line
                // records it.
                return true;
            }

            // A new window request is completed by putting a fresh WebView into the transport
            // carried by resultMsg and sending the message back to its target.
            @Override
            public boolean onCreateWindow
                    (WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                ViewGroup group = (ViewGroup) webView.getParent();
                
                WebView newWebView = new WebView(AppUtils.getAppContext());
                
                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                webViewTransport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.d(TAG, "onPageFinished, URL : " + url);
                setProgressVisibility(View.GONE);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.d(TAG, "onPageStarted : " + url);
                // Every page start overwrites currentUrl, so the error handlers below only act on
                // errors for the page that started most recently.
                currentUrl = url;
                setProgressVisibility(View.VISIBLE);
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.d(TAG, "onReceivedSslError");
                // The default behaviour of the base client cancels the load when an SSL error
                // occurs.
                super.onReceivedSslError(view, handler, error);
            }
            
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger.d(TAG, "onReceivedHttpAuthRequest");
                String url = view.getUrl();
                
                // Reload once on the first authentication request, then report failure
                if (authRetries.get() == 0 && url != null && url.equalsIgnoreCase(currentUrl)) {
                    // Example: the first request moves the counter from 0 to 1 and reloads; a
                    // second request sees 1 and shows the failure message instead.
                    authRetries.incrementAndGet();
                    loadCallSettingsUrl();
                }
                else {
                    // The string resource takes the call settings screen name as its format
                    // argument.
                    String errorMessage = String.format (AppUtils.getAppContext()
                            .getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                    showErrorMessage(errorMessage);
                }
            }
            
            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger.d(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.d(TAG, "onReceivedError");
                Logger.d(TAG, "Error Code: " + errorCode + " Description: " + description);
                String url = view.getUrl();
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION ||
                            errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        if (authRetries.get() == 0) {
                            authRetries.incrementAndGet();
                            loadCallSettingsUrl();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext()
                                    .getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorMessage(errorMessage);
                        }
                    }
                    else if (errorCode == WebViewClient.ERROR_CONNECT ||
                            errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                            errorCode == WebViewClient.ERROR_TIMEOUT) {
                        String errorMessage = String.format (AppUtils.getAppContext()
                                .getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorMessage(errorMessage);
                    }
                }
                else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
            
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger.d(TAG, "onReceivedHttpError");
                if (errorResponse != null)
                    Logger.d(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                
                // The request's own URL is preferred, with the WebView's current URL as the
                // fallback, so errors for sub-resources on other URLs fall to super.
                String url = (request.getUrl() != null) ? request.getUrl().toString() : view.getUrl();
                // A missing response gives status 0, which matches no branch below, so nothing is
                // shown.
                int statusCode = (errorResponse != null) ? errorResponse.getStatusCode() : 0;
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    // 401 and 403 are treated as authentication failures and follow the same
                    // one-retry rule as the other callbacks.
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                            statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if (authRetries.get() == 0) {
                            authRetries.incrementAndGet();
                            loadCallSettingsUrl();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext()
                                    .getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorMessage(errorMessage);
                        }
                    }
                    else if ((statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR &&
                            statusCode <= 599) ||
                            statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        String errorMessage = String.format(AppUtils.getAppContext()
                                .getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorMessage(errorMessage);
                    }
                }
                else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }
            
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.d(TAG, "onReceivedError M");
                if (error != null)
                    Logger.d(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                
                String url = view.getUrl();
                // A null error gives code 0, which matches no branch, so nothing is shown.
                int errorCode = (error != null) ? error.getErrorCode() : 0;
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION ||
                            errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        if (authRetries.get() == 0) {
                            authRetries.incrementAndGet();
                            loadCallSettingsUrl();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext()
                                    .getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorMessage(errorMessage);
                        }
                    }
                    else if (errorCode == WebViewClient.ERROR_CONNECT ||
                            errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                            errorCode == WebViewClient.ERROR_TIMEOUT) {
                        String errorMessage = String.format (AppUtils.getAppContext()
                                .getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorMessage(errorMessage);
                    }
                }
                else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }

    /**
     * Builds a small HTML page whose background and text colour follow the app theme, and loads it
     * into the WebView in place of the current content.
     */
    public void showErrorMessage(String errorMessage) {
        Logger.d(TAG, "Hub::log Loading error view with errorMessage ("+ errorMessage +" )");
        String alignedCenter = "<div style=\"text-align:center;margin-top:2px;text-align:left;\">";
        String textStyle = "<style>\n" +
                "    body { background-color: " + AppUtils.getColorString(R.color.ContentBackground) +"; " +
                "font-family: sans-serif; " +
                "color:" + (AppUtils.isDarkTheme(requireContext()) ? "white" : "black") +";" +
                "}\n" +
                "</style>\n";
        
        String content = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                textStyle+
                "</head>\n" +
                "<body>";
        content += alignedCenter + "<div><p>" + errorMessage + "</p></div>";
        
        // The mime type is null, which the WebView treats as text/html; the base URL is null as
        // well.
        webView.loadDataWithBaseURL(null, content, null, "utf-8", null);
    }
    
    private void setProgressVisibility(int viewVisibility) {
        progressBar.setVisibility(viewVisibility);
    }
    
    /**
     * Inflates main_menu into the dialog toolbar and runs onPrepareOptionsMenu on that menu, so
     * item state matches the options-menu path. It then sets the arrow navigation icon with no
     * listener.
     */
    @Override
    protected void setupToolbarMenu(Toolbar mToolbar, BaseDialogFragment dialogFragment,
                                    Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        dialogFragment.inflateMenu(mToolbar, R.menu.main_menu,onMenuItemClickListener);
        onPrepareOptionsMenu(mToolbar.getMenu());
        dialogFragment.setNavigationIcon(mToolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }
    
    /**
     * Toolbar item clicks use the same handling as the options menu.
     */
    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        return this.onOptionsItemSelected(item);
    }
    
    /**
     * resId is not used; the arrow drawable is always passed. The host activity must be a
     * HomeScreenActivity, otherwise the cast throws.
     */
    @Override
    protected void setNavigationButton(boolean setVisible, int resId, View.OnClickListener onClickListener) {
        HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
        homeScreenActivity.setNavigationState(setVisible, onClickListener, R.drawable.action_top_nav_arrow);
    }
    
    /**
     * The URL comes from the bundled string resource when AppUtils says so, and otherwise from the
     * HTTP config details when they exist. A null or empty result becomes "", and that is still
     * passed to loadUrl.
     */
    private void loadCallSettingsUrl(){
        String callSettingUrl = null;
        
        if (AppUtils.useBundledCallSettingsUrl()) {
            callSettingUrl = getString(R.string.webCallSettingsUrl);
        }
        else if (HttpManager.getInstance().getConfigDetails() != null){
            callSettingUrl = HttpManager.getInstance().getConfigDetails().getWebCallSettingsUrl();
        }
        
        callSettingUrl = TextUtils.isEmpty(callSettingUrl) ? "" : callSettingUrl;
        loadUrl(callSettingUrl);
    }
    
    private void loadUrl(String url) {
        setProgressVisibility(View.VISIBLE);
        // The fetch is delegated to CallSettingsManager, and results come back through the
        // Logger methods below. The progress bar stays visible until the page finishes
        // or handleError runs.
        new CallSettingsManager(getActivity(), this, null, url).loadCallSettings();
    }
    
    /**
     * Any failure, including the NullPointerException from requireNonNull when no activity is
     * attached, is logged and swallowed so onDestroy can go on.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(
                    getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        catch (Exception ex) {
            Logger.e(TAG, "", ex);
        }
    }
    
    /**
     * This may be called off the UI thread. Nothing happens once the activity is gone or
     * finishing, which avoids touching views that no longer exist.
     */
    @Override
    public void logError(@Nullable Throwable throwable) {
        if (!isActivityGone()) {
            runOnUiThread(() -> handleError(throwable));
        }
    }
    
    /**
     * The throwable's message is shown when it is non-empty; otherwise the generic not-reachable
     * text is used. The progress bar is hidden here because no page finish follows a failed fetch.
     */
    private void handleError(@Nullable Throwable throwable) {
        String errorMessage = null;
        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
            errorMessage = throwable.getMessage();
            Logger.e(TAG, throwable.getMessage(), throwable);
        }
        else
            errorMessage = String.format (AppUtils.getAppContext().getString(R.string.hub_not_reachable_error)
                    , AppUtils.getAppContext().getString(R.string.call_settings));
        
        setProgressVisibility(View.GONE);
        showErrorMessage(errorMessage);
    }
    
    /**
     * Starts a fresh fetch for the supplied URL through loadUrl on the UI thread, again only while
     * the activity is alive.
     */
    @Override
    public void logWarning(@Nullable String url) {
        if (!isActivityGone()) {
            runOnUiThread(() -> runLoadUrl(url));
        }
    }
    
    private void runLoadUrl(@Nullable String url) {
        loadUrl(url);
    }
    
    /**
     * The fetched HTML is loaded on the UI thread, with absoluteUrl as its base.
     */
    @Override
    public void logMessage(@Nullable String html, @Nullable String absoluteUrl) {
        if (!isActivityGone()) {
            runOnUiThread(() -> loadHtml(absoluteUrl, html));
        }
    }
    
    private void loadHtml(@Nullable String url, @Nullable String html) {
        // The URL is used both as the base for relative links and as the history entry, and the
        // HTML is passed as UTF-8 text/html.
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
    }
    
    /**
     * Returns true when there is no host activity or the activity is finishing; the three
     * callbacks do nothing in that case.
     */
    private boolean isActivityGone() {
        return getActivity() == null || getActivity().isFinishing();
    }
}
