/*
 * Shows a link in a WebView inside a frameless dialog. A first creation with a link held asks
 * HomeScreenActivity for the link's details. The activity then calls loadUrl or loadCswUrl.
 * loadCswUrl hands the fetch to a CallSettingsManager that answers through this class's Logger
 * methods: logMessage with the HTML, logWarning with a new address and logError on failure. The
 * webView field doubles as the flag that the view is alive.
 */
package org.belrito.iris.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.LinkBean;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.Logger;
import org.belrito.iris.contacts.CallSettingsManager;
import org.belrito.iris.listeners.WebLinkCallback;
import org.belrito.iris.util.AppUtils;

/**
 * A configured web link in a full screen dialog. On opening it asks the activity to fill in the
 * link's values; the address comes back through loadUrl, or through loadCswUrl for a call
 * settings link, whose page is fetched with the user's hub login.
 */
public class WebLinkFragment extends BaseDialogFragment implements Logger {

    public static final String TAG = "WebLinkFragment";

    /**
     * Must be set before onViewCreated. When it is null, no details are requested and loadCswUrl
     * passes null on to CallSettingsManager.
     */
    private LinkBean.Link link;
    private WebLinkCallback callback;
    /**
     * Non-null only between onViewCreated and onDestroyView. loadUrl, loadCswUrl and runOnUi test
     * it so that calls arriving after the view is gone are ignored.
     */
    private WebView webView;
    private View progressBar;
    private TextView errorText;

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    public void setCallback(WebLinkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_link, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showCloseButton();
        progressBar = view.findViewById(R.id.progressBar);
        errorText = view.findViewById(R.id.emptyText);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());
        // The progress bar follows the WebView's own loads. loadCswUrl shows it before the HTML is
        // fetched, and logError hides it again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // savedInstanceState is null only on a first creation, so a dialog recreated after a
        // configuration change does not fetch the details again.
        if (savedInstanceState == null && link != null && getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).fetchContactDetails(link, true, true);
        }
    }

    @Override
    public void onDestroyView() {
        webView = null;
        super.onDestroyView();
    }

    /**
     * Hiding the error text lets a new load replace the message of an earlier failure.
     */
    public void loadUrl(String url) {
        if (webView != null) {
            errorText.setVisibility(View.GONE);
            webView.loadUrl(url);
        }
    }

    /**
     * Fetches the call settings page at the address with the hub login; it arrives in logMessage.
     */
    public void loadCswUrl(String url) {
        if (webView != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Each call creates its own manager with this fragment as its Logger, so a redirect
            // through logWarning starts a fresh one.
            new CallSettingsManager(getActivity(), this, link, url).loadCallSettings();
        }
    }

    @Override
    public void logMessage(@Nullable String html, @Nullable String absoluteUrl) {
        runOnUi(() -> {
            errorText.setVisibility(View.GONE);
            // The address serves as both the base URL, against which the HTML's relative links
            // resolve, and the history URL.
            webView.loadDataWithBaseURL(absoluteUrl, html, "text/html", "UTF-8", absoluteUrl);
        });
    }

    /**
     * The page moved to another address, which is fetched the same way.
     */
    @Override
    public void logWarning(@Nullable String url) {
        runOnUi(() -> loadCswUrl(url));
    }

    @Override
    public void logError(@Nullable Throwable throwable) {
        runOnUi(() -> {
            progressBar.setVisibility(View.GONE);
            // Falls back to the generic message when the throwable is null or its message is
            // empty.
            errorText.setText(throwable != null && !TextUtils.isEmpty(throwable.getMessage())
                    ? throwable.getMessage() : getString(R.string.unable_to_process));
            errorText.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Results may come from another thread, after the view is gone.
     */
    private void runOnUi(Runnable task) {
        // The webView check runs on the UI thread itself, so a view destroyed between posting and
        // running is still caught.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (webView != null) {
                    task.run();
                }
            });
        }
    }
}
