/*
 * A lazily created singleton that forwards an intent's data URI to
 * HomeScreenActivity.handleDeepLinkUri. Along with it goes the call room view, which anchors a
 * "callroom" link's menu.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Hands the link an intent carries (such as "scheme://dialpad") to the home screen, which opens
 * the screen the link's host names.
 */
public class IntentDispatcher {

    private static IntentDispatcher instance;

    public static synchronized IntentDispatcher getInstance() {
        if (instance == null) {
            instance = new IntentDispatcher();
        }
        return instance;
    }

    public void dispatch(Activity activity, Intent intent) {
        Uri uri = intent.getData();
        // Nothing happens for an intent without data, a URI without a host, or any activity other
        // than the home screen.
        if (uri != null && uri.getHost() != null && activity instanceof HomeScreenActivity) {
            // A "callroom" link offers the call type in the call room button's menu.
            ((HomeScreenActivity) activity).handleDeepLinkUri(uri, activity.findViewById(R.id.callRoomId));
        }
    }
}
