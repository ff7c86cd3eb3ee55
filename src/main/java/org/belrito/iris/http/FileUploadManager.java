/*
 * Called when the network returns. It reads the room chat jid kept in user preferences and
 * publishes the vCard through HttpManager again, but only when a jid is stored and the messaging
 * server is ready.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Uploads that failed for want of a network. Publishing the user's vCard with a new room chat
 * jid keeps that jid under "myroom_chat_jid" when it fails; it is published again once the
 * network is back.
 */
public class FileUploadManager {

    public static void onNetworkConnected() {
        String chat = PreferenceUtil.getUserString("myroom_chat_jid", null);
        if (!TextUtils.isEmpty(chat) && HttpManager.getInstance().isUmsReady()) {
            Logger.debug("FileUploadManager", "Publishing the vCard that failed before");
            HttpManager.getInstance().publishVCardWithChat(chat);
        }
    }
}
