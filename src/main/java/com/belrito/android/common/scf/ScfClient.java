package com.belrito.android.common.scf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.markup.MarkupUtils;
import com.belrito.android.common.ui.ThemeStyle;
import com.belrito.android.logging.Logger;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Message;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.impl.SparkClientContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's side of the messaging and presence SDK for one signed-in user: it connects, keeps the
 * conversations with their read state, tracks which conversation is on screen, answers presence
 * and contact questions, and reports every change to the delegate on the main thread.
 *
 * Client state: 0 nothing shown, 1 the conversation list shown, 2 a conversation shown. Chat state
 * of a conversation: 0 never shown, 1 hidden, 3 on screen.
 */
public class ScfClient {

    private static final String TAG = "ScfClient";
    private static final String FRAGMENT_TAG = "scf_conversation";

    public interface ContactFoundCallback {
        void onResult(boolean found);
    }

    public interface ParticipantCallback {
        void onPresence(boolean found, int state, String note);
    }

    public interface AvatarUploadCallback {
        void onProgress(int format, int current);
    }

    private static ScfClient instance;

    private final ConversationManager conversationManager = new ConversationManager();
    private final PresenceManager presenceManager = new PresenceManager();
    private final Map<String, ScfConversation> conversations = new ConcurrentHashMap<>();
    private final Map<String, Integer> chatStates = new ConcurrentHashMap<>();
    private final Map<String, Bitmap> avatars = new ConcurrentHashMap<>();
    private final Set<String> monitoredChats = new HashSet<>();
    private final List<String> pendingMessages = new ArrayList<>();
    private ScfModuleDelegate delegate;
    private Handler handler;
    private ConversationFragment fragment;
    private boolean connected;
    private boolean syncEnabled = true;
    private String userEmail;
    private String localUserId;
    private int state;
    private int lastNotifiedUnread;
    private long lastNotifiedTime;

    private ScfClient() {
        conversationManager.setListener(this::onConversationsChanged);
    }

    public static synchronized ScfClient getInstance() {
        if (instance == null) {
            instance = new ScfClient();
        }
        return instance;
    }

    /**
     * Sets who is told of changes and the thread they are told on; the file authority and theme
     * serve attachments and the conversation screen.
     */
    public void initialize(ScfModuleDelegate delegate, Handler handler, String fileAuthority, ThemeStyle themeStyle) {
        this.delegate = delegate;
        this.handler = handler;
        Logger.debug(TAG, "initialized, files through " + fileAuthority);
    }

    /**
     * Signs the user in. Without a client id, secret or refresh token the callback hears that
     * credentials are missing.
     */
    public void connect(Context context, SparkClientContext clientContext, String refreshToken, String email,
                        ConnectionCallback callback, boolean presenceEnabled) {
        if (TextUtils.isEmpty(clientContext.clientId) || TextUtils.isEmpty(clientContext.clientSecret)
                || TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(email)) {
            if (callback != null) {
                callback.onCredentialsMissing();
            }
            return;
        }
        userEmail = email;
        localUserId = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).toString();
        connected = true;
        if (presenceEnabled) {
            presenceManager.updatePresence(localUserId, new Presence(2, null, null));
        }
        Logger.debug(TAG, "connected as " + email + " (" + clientContext.productName + ")");
        flushPending();
        post(() -> {
            if (callback != null) {
                callback.onConnected();
            }
            delegate.onAvatarRefresh();
            delegate.refreshConversations();
        });
    }

    public void logout(Context context) {
        connected = false;
        userEmail = null;
        localUserId = null;
        conversations.clear();
        chatStates.clear();
        pendingMessages.clear();
        conversationManager.clear();
        presenceManager.clear();
        lastNotifiedUnread = 0;
        lastNotifiedTime = 0;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getLocalUserId() {
        return localUserId;
    }

    private Contact self() {
        return new Contact(localUserId, userEmail, delegate.getDisplayName(localUserId, userEmail));
    }

    /**
     * A push with "conversationId", "email" and "text" adds that message. Without a connection it is
     * kept until the next connect and false is returned.
     */
    public synchronized boolean handlePush(HashMap<String, String> data, String from) {
        String conversationId = data.get("conversationId");
        String text = data.get("text");
        if (TextUtils.isEmpty(conversationId) || text == null) {
            return false;
        }
        String email = data.containsKey("email") ? data.get("email") : from;
        String name = data.containsKey("name") ? data.get("name") : email;
        if (!connected) {
            pendingMessages.add(conversationId + "\n" + email + "\n" + name + "\n" + text);
            return false;
        }
        String senderId = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).toString();
        conversationManager.postMessage(conversationId, new Contact(senderId, email, name), text);
        return true;
    }

    private synchronized void flushPending() {
        List<String> queued = new ArrayList<>(pendingMessages);
        pendingMessages.clear();
        for (String pending : queued) {
            String[] parts = pending.split("\n", 4);
            HashMap<String, String> data = new HashMap<>();
            data.put("conversationId", parts[0]);
            data.put("email", parts[1]);
            data.put("name", parts[2]);
            data.put("text", parts[3]);
            handlePush(data, parts[1]);
        }
    }

    public int getPendingCount() {
        return pendingMessages.size();
    }

    // ===== Conversations =====

    /**
     * Brings the wrappers up to date: a new last message from someone else makes a conversation
     * unread unless it is on screen.
     */
    private void onConversationsChanged() {
        for (Conversation conversation : conversationManager.getConversations()) {
            ScfConversation wrapper = conversations.get(conversation.getConversationId());
            if (wrapper == null) {
                wrapper = new ScfConversation();
                wrapper.setConversation(conversation);
                conversations.put(conversation.getConversationId(), wrapper);
            }
            List<Message> messages = conversation.getMessages();
            Message last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            if (last != null && last != wrapper.getLastMessage()) {
                boolean mine = last.getContact().getEmail().equalsIgnoreCase(userEmail);
                wrapper.setUnread(!mine && getChatState(conversation.getConversationId()) != 3);
            }
            wrapper.setLastMessage(last);
        }
        post(() -> {
            if (syncEnabled) {
                delegate.refreshConversations();
            }
            delegate.onUnreadChanged(getUnreadTotal(null));
            delegate.notifyChange();
            if (fragment != null) {
                fragment.refresh();
            }
        });
    }

    /**
     * Newest activity first.
     */
    public ArrayList<ScfConversation> getConversations() {
        ArrayList<ScfConversation> list = new ArrayList<>(conversations.values());
        Collections.sort(list, (a, b) -> b.getConversation().getLastReadableActivityDate()
                .compareTo(a.getConversation().getLastReadableActivityDate()));
        return list;
    }

    public ScfConversation findConversation(String conversationId) {
        return conversationId == null ? null : conversations.get(conversationId);
    }

    public Message findMessage(String conversationId, String messageId) {
        for (Message message : messagesOf(conversationId)) {
            if (message.getMessageId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    private List<Message> messagesOf(String conversationId) {
        Conversation conversation = conversationManager.getConversation(conversationId);
        return conversation != null ? conversation.getMessages() : new ArrayList<>();
    }

    public int getMessageCount(String conversationId) {
        return messagesOf(conversationId).size();
    }

    public Message getMessage(String conversationId, int index) {
        List<Message> messages = messagesOf(conversationId);
        return index >= 0 && index < messages.size() ? messages.get(index) : null;
    }

    public int getUnreadTotal(Context context) {
        int unread = 0;
        for (ScfConversation conversation : conversations.values()) {
            if (conversation.isUnread()) {
                unread++;
            }
        }
        return unread;
    }

    /**
     * Marks every conversation read.
     */
    public void clearAll() {
        for (ScfConversation conversation : conversations.values()) {
            conversation.setUnread(false);
        }
        post(() -> delegate.onUnreadChanged(0));
    }

    public void createOneToOne(String user2, String body, ConversationManager.ConversationCreate callback) {
        String id = UUID.nameUUIDFromBytes(user2.toLowerCase().getBytes()).toString();
        Contact other = new Contact(id, user2, delegate.getDisplayName(id, user2));
        List<Contact> others = new ArrayList<>();
        others.add(other);
        conversationManager.createConversation(self(), null, true, others, body, callback);
    }

    public void createGroup(String title, String body, ConversationManager.ConversationCreate callback) {
        conversationManager.createConversation(self(), title, false, new ArrayList<>(), body, callback);
    }

    public void createGroupWithMembers(String body, String[] members, String title,
                                       ConversationManager.ConversationCreate callback) {
        List<Contact> others = new ArrayList<>();
        for (String email : members) {
            String id = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).toString();
            others.add(new Contact(id, email, delegate.getDisplayName(id, email)));
        }
        conversationManager.createConversation(self(), title, false, others, body, callback);
    }

    public void removeConversation(String conversationId) {
        conversations.remove(conversationId);
        chatStates.remove(conversationId);
        conversationManager.removeConversation(conversationId);
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
        if (enabled) {
            post(() -> delegate.refreshConversations());
        }
    }

    /**
     * Forgets the avatars and asks for the conversation list again.
     */
    public void resetCache() {
        avatars.clear();
        post(() -> delegate.refreshConversations());
    }

    /**
     * Participant names come from the app's contacts, so a change there redraws the conversations.
     */
    public void reloadContacts() {
        post(() -> {
            delegate.onDataChanged();
            if (fragment != null) {
                fragment.refresh();
            }
        });
    }

    public Contact getContact(String contactId) {
        for (ScfConversation conversation : conversations.values()) {
            for (Contact contact : conversation.getConversation().getContactList()) {
                if (contact.getContactId().equals(contactId)) {
                    return contact;
                }
            }
        }
        return null;
    }

    // ===== Screen state and notifications =====

    public int getState() {
        return state;
    }

    public int getChatState(String conversationId) {
        Integer chatState = conversationId == null ? null : chatStates.get(conversationId);
        return chatState == null ? 0 : chatState;
    }

    public void setCurrentConversation(String conversationId) {
        for (String id : chatStates.keySet()) {
            chatStates.put(id, 1);
        }
        if (!TextUtils.isEmpty(conversationId)) {
            chatStates.put(conversationId, 3);
            ScfConversation conversation = conversations.get(conversationId);
            if (conversation != null && conversation.isUnread()) {
                conversation.setUnread(false);
                post(() -> delegate.onUnreadChanged(getUnreadTotal(null)));
            }
        }
    }

    public void dismiss(String windowId) {
        chatStates.put(windowId, 1);
    }

    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new ConversationFragment();
        }
        return fragment;
    }

    /**
     * Shows a conversation, or the conversation list for an empty id, over the current screen.
     */
    public void showConversation(String conversationId, FragmentManager fragmentManager) {
        ConversationFragment shown = (ConversationFragment) getFragment();
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);
        shown.setArguments(args);
        state = TextUtils.isEmpty(conversationId) ? 1 : 2;
        setCurrentConversation(conversationId);
        if (!shown.isAdded()) {
            shown.show(fragmentManager, FRAGMENT_TAG);
        } else {
            shown.refresh();
        }
    }

    public void hideConversation(String conversationId, FragmentManager fragmentManager) {
        if (fragment != null && fragment.isAdded()) {
            fragment.dismissAllowingStateLoss();
        }
        onHidden(conversationId);
    }

    private void onHidden(String conversationId) {
        state = 0;
        if (!TextUtils.isEmpty(conversationId)) {
            chatStates.put(conversationId, 1);
        }
    }

    /**
     * True when the unread count or the newest unread time has changed since the last notification.
     */
    public boolean shouldShowNotification(Context context, int unreadTotal, long newTimeStamp) {
        boolean changed = unreadTotal != lastNotifiedUnread || newTimeStamp > lastNotifiedTime;
        lastNotifiedUnread = unreadTotal;
        lastNotifiedTime = Math.max(lastNotifiedTime, newTimeStamp);
        return changed;
    }

    /**
     * Notifications are posted per conversation, so every known conversation may have one.
     */
    public Set<String> getNotifiedThreadIds(Context context) {
        return new HashSet<>(conversations.keySet());
    }

    public void clearNotification(Context context, String windowId) {
        android.app.NotificationManager manager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(windowId, 15001);
    }

    // ===== Presence and contacts =====

    public Presence getPresence(String userId) {
        return userId == null ? null : presenceManager.getPresence(userId);
    }

    public void setPresence(int durationSeconds, PresenceManager.SetPresenceCallback callback) {
        presenceManager.setPresence(localUserId, durationSeconds, callback);
    }

    /**
     * Reports the user's own presence again, ending an expired do not disturb.
     */
    public void refreshPresence() {
        Presence presence = getPresence(localUserId);
        if (presence != null) {
            presenceManager.updatePresence(localUserId, presence);
        }
    }

    public void addPresenceListener(PresenceManager.PresenceNotification listener) {
        presenceManager.addListener(listener);
    }

    public void removePresenceListener(PresenceManager.PresenceNotification listener) {
        presenceManager.removeListener(listener);
    }

    /**
     * Answers whether the e-mail belongs to a participant of any conversation.
     */
    public void monitorContact(String email, String chatId, ContactFoundCallback callback) {
        synchronized (monitoredChats) {
            monitoredChats.add(chatId);
        }
        boolean found = false;
        for (ScfConversation conversation : conversations.values()) {
            for (Contact contact : conversation.getConversation().getContactList()) {
                found |= contact.getEmail() != null && contact.getEmail().equalsIgnoreCase(email);
            }
        }
        callback.onResult(found);
    }

    /**
     * Reports a participant's presence now and on each later change of it.
     */
    public void monitorParticipant(String chatId, String id, ParticipantCallback callback) {
        synchronized (monitoredChats) {
            monitoredChats.add(chatId);
        }
        Presence presence = getPresence(id);
        callback.onPresence(presence != null, presence != null ? presence.getPresenceState() : 0, null);
        presenceManager.addListener(changed -> {
            if (changed == getPresence(id)) {
                callback.onPresence(true, changed.getPresenceState(), null);
            }
        });
    }

    public boolean isMonitored(String chatId) {
        synchronized (monitoredChats) {
            return monitoredChats.contains(chatId);
        }
    }

    public boolean isRegistered(String conversationId) {
        return connected && conversations.containsKey(conversationId);
    }

    // ===== Avatars =====

    public Bitmap getAvatar(String userId) {
        Bitmap bitmap = avatars.get(userId);
        return bitmap != null ? bitmap : delegate.loadCachedAvatar(userId);
    }

    public Bitmap getCachedAvatar(String userId) {
        return avatars.get(userId);
    }

    public Bitmap fetchAvatar(String userId) {
        return avatars.get(userId);
    }

    public void updateAvatar(Bitmap bitmap, AvatarUploadCallback callback) {
        if (localUserId != null && bitmap != null) {
            avatars.put(localUserId, bitmap);
            callback.onProgress(0, 100);
            post(() -> delegate.setAvatar(localUserId, bitmap));
        }
    }

    public void refreshAvatar(String userId) {
        Bitmap bitmap = avatars.get(userId);
        post(() -> delegate.setAvatar(userId, bitmap));
    }

    private void post(Runnable runnable) {
        if (delegate == null) {
            return;
        }
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * The conversation screen: the conversation list, or the messages of one conversation.
     */
    public static class ConversationFragment extends DialogFragment {

        private ArrayAdapter<String> adapter;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView list = new ListView(inflater.getContext());
            adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
            list.setAdapter(adapter);
            refresh();
            return list;
        }

        void refresh() {
            if (adapter == null) {
                return;
            }
            ScfClient client = getInstance();
            String conversationId = getArguments() != null ? getArguments().getString("conversationId") : null;
            adapter.clear();
            if (TextUtils.isEmpty(conversationId)) {
                for (ScfConversation conversation : client.getConversations()) {
                    Message last = conversation.getLastMessage();
                    String title = conversation.getConversation().getTitle();
                    adapter.add((TextUtils.isEmpty(title) ? conversation.getConversation().getConversationId() : title)
                            + (last != null ? ": " + MarkupUtils.toDisplayText(getContext(), last.getMessageText(), false, null) : ""));
                }
            } else {
                for (Message message : client.messagesOf(conversationId)) {
                    adapter.add(message.getContact().getDisplayName() + ": "
                            + MarkupUtils.toDisplayText(getContext(), message.getMessageText(), false, null));
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDismiss(@NonNull android.content.DialogInterface dialog) {
            super.onDismiss(dialog);
            getInstance().onHidden(getArguments() != null ? getArguments().getString("conversationId") : null);
        }
    }
}
