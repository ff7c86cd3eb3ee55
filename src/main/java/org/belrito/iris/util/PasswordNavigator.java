/*
 * Reads the password-change address from the XSI session's user profile and opens it with a view
 * intent. When there is no profile, or the address is empty, it shows a long toast instead.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * Opens the user portal's password change page from the user profile in the browser.
 */
public final class PasswordNavigator {

    private PasswordNavigator() {
    }

    public static void openUpdatePassword(Activity activity) {
        UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
        String url = profile != null ? profile.getPortalPasswordChange() : null;
        // A missing profile and an empty address both end here, so the user gets a message rather
        // than an intent with nothing to open.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, R.string.password_change_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
