/*
 * Routes each Firebase message by its "type" data field, in a fixed order of checks. Call types go
 * to the VoIP manager. The voicemail type is parsed into a count for CallController. Messaging
 * types are copied into a Bundle and sent as a local broadcast. A push without a type reaches the
 * SCF module only while SCF is enabled. Any other type is logged and dropped.
 */
package org.belrito.iris.push;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.push.MwiEvent;
import com.belrito.android.common.push.PushEvent;
import com.belrito.android.logging.Logger;
import com.bt.btcloudvoice.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.util.AppUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the servers' pushes and hands each to the part of the app that its type names: call
 * pushes to the SIP client, voicemail counts to the call controller, the messaging server's events
 * to the home screen, and pushes without a type to the SCF client.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PushMessagingService";

    /**
     * The messaging server's types, which the home screen's push receiver reads.
     */
    private static final List<String> MESSAGING_TYPES = Arrays.asList(PushEvent.newTextType,
            PushEvent.selfPresenceType, PushEvent.mucInviteType, PushEvent.gcJoinType,
            "MUC_JOIN_REQUEST", "MUC_JOIN_ACCEPTED", "MUC_JOIN_REJECTED");

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A mutable copy of the message data, handed whole to the call, voicemail and SCF
        // handlers.
        HashMap<String, String> data = new HashMap<>(message.getData());
        String type = data.get("type");
        Logger.d(TAG, "push " + type + " from " + message.getFrom());
        if (PushEvent.newCallType.equals(type) || PushEvent.callUpdateType.equals(type)) {
            CallController.getInstance().getSipCallManager().getVoIPManager().onPushNotification(data);
        } else if (PushEvent.mwiType.equals(type)) {
            MwiEvent event = new MwiEvent();
            event.parseParams(data);
            CallController.getInstance().setUnreadVoiceMailCount(event.getNewVoicemailCount());
        } else if (MESSAGING_TYPES.contains(type)) {
            Bundle extras = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            // A room answer's details are read from its "data" bundle.
            extras.putBundle("data", new Bundle(extras));
            // The broadcast action is read from a string resource and the extras go under
            // "message". LocalBroadcastManager keeps the broadcast inside the app.
            Intent intent = new Intent(getString(R.string.gcm_broadcast_event_name));
            intent.putExtra("message", extras);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (type == null && AppUtils.isScfEnabled()) {
            ScfModuleManager.getInstance().handlePush(data, message.getFrom());
        }
    }
}
