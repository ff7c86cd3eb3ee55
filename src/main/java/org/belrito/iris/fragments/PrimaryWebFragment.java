/*
 * Hosts a web view for a configured link. The link's address is not loaded directly: reload asks
 * the home screen activity to resolve it, and the resolved address arrives in loadUrl. Page start
 * and finish callbacks keep the loading and pageLoaded flags and the progress bar in step. Those
 * flags decide whether refreshPage reloads the current page or resolves the link again, and
 * whether events reach the page at all. A retained instance saves the web view's state in
 * onDestroyView and restores it on the next view instead of reloading.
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

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * The web page landing page. Its link is a template: the activity fills in the user's values
 * (fetchContactDetails) and hands the address back through loadUrl. The page is told of the
 * app's lifecycle and of presence updates through DOM events ("lifecycle" with the event code,
 * "presence").
 */
public class PrimaryWebFragment extends BaseFragment {

    public static final String TAG = "PrimaryWebFragment";

    /**
     * Set only by setLandingPage; setLink and updateLink change link and leave this one.
     */
    private LinkBean.Link landingPage;
    private LinkBean.Link link;
    private WebView webView;
    private View progressBar;
    /**
     * Set on each finished load and cleared when setPageLoaded(false) is called.
     */
    private String loadedPage;
    private boolean pageLoaded;
    /**
     * True from reload or page start until page finish; refreshPage does nothing while it is set.
     */
    private boolean loading;
    /**
     * Only holds a value while a retained instance is between views.
     */
    private Bundle webViewState;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle toolbarArgs = new Bundle();
        toolbarArgs.putSerializable("target", DeploymentModel.TargetType.WEB_VIEW);
        // The toolbar is told whether this fragment sits in the menu frame.
        toolbarArgs.putBoolean("leftMenu", getId() == R.id.menu_frame);
        setupToolbar(toolbarArgs);
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);
        // JavaScript must be on for the evaluateJavascript calls in dispatchPageEvent to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setLoading(true);
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // url is the address the web view finished, which can differ from the template in
                // link.
                loadedPage = url;
                setPageLoaded(true);
                setLoading(false);
                setProgressVisibility(View.GONE);
            }
        });
        // A retained fragment keeps its page over a new view.
        if (webViewState != null) {
            // Cleared after use so a later view does not restore this state again.
            webView.restoreState(webViewState);
            webViewState = null;
        } else {
            // Otherwise the link is resolved; with no usable link or activity the view stays
            // blank.
            reload();
        }
    }

    @Override
    public void onDestroyView() {
        // A fragment that is not retained loses its fields with the instance, so its page state is
        // not kept.
        if (getRetainInstance() && webView != null) {
            webViewState = new Bundle();
            webView.saveState(webViewState);
        }
        // Cleared so later loadUrl calls and page events become no-ops until a new view exists.
        webView = null;
        super.onDestroyView();
    }

    /**
     * The landing page link, which is also the link shown.
     */
    public void setLandingPage(LinkBean.Link landingPage) {
        this.landingPage = landingPage;
        this.link = landingPage;
    }

    public String getLandingPageUrl() {
        return landingPage != null ? landingPage.getUrl() : null;
    }

    public void setLink(LinkBean.Link link) {
        // Only changes link; nothing loads until the next reload or refreshPage.
        this.link = link;
    }

    /**
     * Takes a changed link without loading it again.
     */
    public void updateLink(LinkBean.Link link) {
        this.link = link;
    }

    /**
     * The template address of the link shown.
     */
    public String getUrl() {
        return link != null ? link.getUrl() : null;
    }

    /**
     * The address of the last page that finished loading.
     */
    public String getLoadedPage() {
        return loadedPage;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
        // Clearing pageLoaded also forgets the loaded address.
        if (!pageLoaded) {
            loadedPage = null;
        }
    }

    /**
     * Keeps the fragment, and the page it shows, over a configuration change.
     */
    public void setRetainState(boolean retain) {
        setRetainInstance(retain);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Asks the activity to fill in the link's values; the address comes back through loadUrl.
     */
    public void reload() {
        // Needs a link with an address and the home screen activity to resolve it; otherwise
        // nothing happens and no spinner is shown.
        if (link == null || TextUtils.isEmpty(link.getUrl()) || !(getActivity() instanceof HomeScreenActivity)) {
            return;
        }
        // Marked loading before the request so refreshPage will not start a second one;
        // onPageFinished clears it.
        setLoading(true);
        setProgressVisibility(View.VISIBLE);
        ((HomeScreenActivity) getActivity()).fetchContactDetails(link, false, false);
    }

    /**
     * Loads the page shown again, or the link if no page has loaded yet.
     */
    public void refreshPage() {
        // A finished page reloads in place; with no finished page the link is resolved again;
        // while loading nothing happens.
        if (webView != null && pageLoaded && !loading) {
            webView.reload();
        } else if (!loading) {
            reload();
        }
    }

    public void loadUrl(String url) {
        // An address that arrives while there is no view is dropped.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Goes one page back in the web view's history; false when there is none.
     */
    public boolean canGoBack() {
        // This both checks and navigates, so a true result means back has already been handled.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * 100: the app came to the foreground; 101: the page is in front again.
     */
    public void notifyLifecycleEvent(int event) {
        dispatchPageEvent("lifecycle", String.valueOf(event));
    }

    public void updatePresence() {
        // The detail is the JavaScript literal null, so the page's event.detail is null.
        dispatchPageEvent("presence", "null");
    }

    private void dispatchPageEvent(String name, String detail) {
        // Events sent before the first page finishes are dropped, not queued.
        if (webView != null && pageLoaded) {
            // detail is inserted as JavaScript source, e.g. event 100 gives {detail: 100}; name is
            // placed inside single quotes.
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + name + "', {detail: " + detail + "}));", null);
        }
    }
}
