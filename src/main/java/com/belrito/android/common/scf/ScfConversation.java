/*
 * Wraps a library conversation with the app's display state. The setters fill it in, and
 * shouldAlert decides whether the last message needs an alert. markAlerted records that message's
 * id, so the next shouldAlert for the same message returns false.
 */
package com.belrito.android.common.scf;

import android.content.Context;

import com.cisco.uc.Conversation;
import com.cisco.uc.Message;

/**
 * A conversation as the app shows it: the conversation, its last message and whether it is unread
 * and has already sounded an alert.
 */
public class ScfConversation {

    private Conversation conversation;
    private Message lastMessage;
    private boolean unread;
    /**
     * Id of the last message already alerted; null until markAlerted runs.
     */
    private String alertedMessageId;

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * An unread last message alerts once, when notifications are allowed.
     */
    public boolean shouldAlert(Context context) {
        // Example: unread with last message "m1" alerts; after markAlerted it does not, until a
        // last message "m2" arrives. The notification permission is checked on every call.
        return unread && lastMessage != null && !lastMessage.getMessageId().equals(alertedMessageId)
                && androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void markAlerted() {
        alertedMessageId = lastMessage != null ? lastMessage.getMessageId() : null;
    }
}
