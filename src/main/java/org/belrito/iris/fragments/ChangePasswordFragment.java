/*
 * Sets up a WebView with JavaScript, DOM storage and the app's user agent, plus a progress bar
 * tied to page loads. It then loads the URL from the user profile, or shows a message in place of
 * the page when there is no URL.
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

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.util.AppUtils;

/**
 * The user portal's password change page, named by the user's profile, in a WebView.
 */
public class ChangePasswordFragment extends BaseFragment {

    public static final String TAG = "ChangePasswordFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.change_password), null, null, null, null);
        final View progressBar = view.findViewById(R.id.progressBar);
        WebView webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());
        // Setting a client keeps navigation inside this WebView. The progress bar shows when each
        // page starts, including redirects, and hides when it finishes.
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
        UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
        // A profile that is not available is handled like one without a URL.
        String url = profile != null ? profile.getPortalPasswordChange() : null;
        if (TextUtils.isEmpty(url)) {
            // Hides both the progress bar and the web view, so only the message is left.
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            TextView emptyText = view.findViewById(R.id.emptyText);
            emptyText.setText(R.string.password_change_unavailable);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            webView.loadUrl(url);
        }
    }
}
