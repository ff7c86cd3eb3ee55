/*
 * Connects the app to the ScfClient chat library and serves as the delegate that library calls
 * back into. It also wraps the client for the rest of the app. It logs in with stored credentials
 * and turns client conversations into MessageBean rows for the conversation list, posting or
 * cancelling the chat notification as it goes. It resolves names, avatars and presence from the
 * app's contact stores, and limits conversation refreshes to one per second. Each contact lookup
 * that misses pushes an e-mail into a subject; the subject batches the e-mails, resolves them
 * through subscriber search, caches the results and reloads the client's contacts.
 */
package org.belrito.iris.repository;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.markup.MarkupUtils;
import com.belrito.android.common.markup.Mentions;
import com.belrito.android.common.scf.AvatarCallback;
import com.belrito.android.common.scf.ChangeListener;
import com.belrito.android.common.scf.ConnectionCallback;
import com.belrito.android.common.scf.ContactCapabilities;
import com.belrito.android.common.scf.PresenceRequestCallback;
import com.belrito.android.common.scf.ScfClient;
import com.belrito.android.common.scf.ScfConversation;
import com.belrito.android.common.scf.ScfModuleDelegate;
import com.belrito.android.common.ui.MessageText;
import com.belrito.android.common.ui.ThemeStyle;
import com.belrito.android.common.ui.ViewStyler;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Message;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchResult;
import com.cisco.uc.impl.SparkClientContext;
import com.google.gson.Gson;
import com.bt.btcloudvoice.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.cache.AvatarCache;
import org.belrito.iris.contacts.ContactLookup;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.contacts.RoomManager;
import org.belrito.iris.customviews.AvatarDrawableBuilder;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.SearchApi;
import org.belrito.iris.listeners.SearchCallback;
import org.belrito.iris.listeners.SearchListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.util.PreferenceUtil;

/**
 * One instance per process, reached through getInstance. clearInstance logs out and drops it, so
 * the next getInstance builds a new one and initializes the client again with it as delegate.
 */
public class ScfModuleManager implements ScfModuleDelegate {

    private final ScfClient scfClient;
    /**
     * True for about one second after a refresh starts; refresh requests that arrive while it is
     * set are folded into pendingUpdate.
     */
    private boolean updating = false;
    /**
     * Records that at least one refresh was asked for during the busy window, so exactly one more
     * refresh runs when the window ends, however many requests came in.
     */
    private boolean pendingUpdate = false;
    /**
     * E-mails whose directory search came back empty; searchContact skips them so they are not
     * searched again. logout clears this set.
     */
    private HashSet<String> notFoundIds = new HashSet<>();
    /**
     * E-mails with a directory search in flight; searchContact skips them so one contact is not
     * searched twice at once.
     */
    private HashSet<String> pendingSearchIds = new HashSet<>();
    private ChangeListener changeListener;
    private SearchCallback searchListener;
    /**
     * One-shot listener: setAvatar fires it on the next non-null avatar and then clears it.
     */
    private AvatarCallback avatarCallback;
    private MucListener mucListener;
    private static ScfModuleManager instance;
    private Context context;
    private AvatarDrawableGenerator avatarLoader;
    /**
     * Receives the e-mail of every contact that findContact cannot resolve; subscribeContacts
     * consumes it in batches.
     */
    private PublishSubject<String> unknownContactSubject;

    /**
     * The subject is created before initialize because the client may call delegate methods that
     * reach findContact. A PublishSubject delivers only to current subscribers, so e-mails pushed
     * before subscribeContacts runs are not buffered.
     */
    private ScfModuleManager(Context appContext) {
        this.context = appContext;
        this.avatarLoader = new AvatarDrawableGenerator(this.context);
        scfClient = ScfClient.getInstance();
        unknownContactSubject = PublishSubject.create();
        // Registers this object as the client's delegate, with the main-thread handler for
        // callbacks, the file-provider authority for shared files and ThemeStyler for colours.
        scfClient.initialize(this, AppUtils.getMainHandler(), FileProviderAuthorities.getAuthority(this.context), new ThemeStyler());
        subscribeContacts();
    }

    /**
     * Builds the instance lazily on first call, always with the application context, so the
     * notification code can cast the context to IrisApp.
     */
    public static ScfModuleManager getInstance() {
        if (instance == null) {
            instance = new ScfModuleManager(AppUtils.getAppContext());
        }
        return instance;
    }

    @Override
    public boolean isSessionValid() {
        return AppUtils.isSessionActive();
    }

    /**
     * Throttles refreshes. The first call runs at once and starts a helper thread that reopens the
     * gate after one second. With calls at 0 ms, 300 ms and 600 ms, the first runs, the other two
     * only set pendingUpdate, and at about 1000 ms the helper runs one more refresh. When a search
     * listener is set it is told to refresh, which is expected to come back through
     * getConversations. Otherwise the list is built only for its notification side effects and
     * then thrown away.
     */
    @Override
    public synchronized void refreshConversations() {
        if (!updating) {
            updating = true;
            Logger.d("[scf]", "onConversationUpdated");
            if (searchListener != null) {
                searchListener.onRefreshConversations();
            } else {
                getSCFConversations();
            }

            new Thread() {
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                    // The flag is cleared before pendingUpdate is checked so that the chained
                    // refreshConversations call passes the guard and starts a new one-second
                    // window of its own.
                    updating = false;
                    if (pendingUpdate) {
                        pendingUpdate = false;
                        refreshConversations();
                    }
                }
            }.start();
        } else {
            pendingUpdate = true;
        }
    }

    @Override
    public void setAvatar(String contactId, Bitmap avatarBitmap) {
        if (avatarBitmap != null) {
            AvatarCache.getInstance(context).put(contactId,
                    new BitmapDrawable(context.getResources(), avatarBitmap),
                    null, null, null);
            if (avatarCallback != null) {
                // Clearing after the call keeps the callback one-shot; setAvatarCallback must be
                // called again to hear about the next avatar.
                avatarCallback.onAvatarForceUpdated();
                avatarCallback = null;
            }
        }
    }

    @Override
    public void onSearchResults(String name, SearchResult[] searchResults) {
        if (searchListener != null) {
            searchListener.onSearchResults(name, toMessageBeans(searchResults));
        }
    }

    /**
     * Each search result's item id is tried first, then its secondary id, both as conversation id
     * and as message id. Results that match no conversation are left out, so the output can be
     * shorter than the input. The row is built from a fresh ScfConversation that shares the found
     * conversation, so setting the matched message as last message leaves the stored conversation
     * untouched. When neither id matches a message, setLastMessage is not called on the copy.
     */
    private ArrayList<MessageBean> toMessageBeans(SearchResult[] searchResults) {
        ArrayList<MessageBean> messageBeans = new ArrayList<>();
        for (SearchResult searchResult : searchResults) {
            ScfConversation conversation = findConversation(searchResult.getItemId());
            if (conversation == null) {
                conversation = findConversation(searchResult.getSecondaryId());
            }
            if (conversation != null) {
                ScfConversation fakeConversation = new ScfConversation();
                fakeConversation.setConversation(conversation.getConversation());
                fakeConversation.setUnread(!conversation.isUnread());
                Message message = findMessage(conversation.getConversation().getConversationId(),
                        searchResult.getItemId());
                if (message == null) {
                    message = findMessage(conversation.getConversation().getConversationId(),
                            searchResult.getSecondaryId());
                }
                if (message != null) {
                    fakeConversation.setLastMessage(message);
                }
                messageBeans.add(toMessageBean(fakeConversation));
            }
        }
        return messageBeans;
    }

    /**
     * Uses the session e-mail if set. Otherwise it reads the stored profile JSON with Gson and
     * takes its CI e-mail. When neither yields an e-mail and a callback is given, it marks the
     * session invalid, reports missing credentials and stops. With a null callback, as from
     * handlePush, it goes on to connectWithEmail, whose credential check then fails. After a
     * parsing exception it reports onError and still falls through to connectWithEmail.
     */
    public void connect(final ConnectionCallback connectionStateCallback) {
        String email = AppUtils.getUserEmail();

        if (TextUtils.isEmpty(email)) {
            try {
                final UserProfileData userProfileData;
                final String userProfile = PreferenceUtil.getUserString("PROFILE_DATA", null);
                if (!TextUtils.isEmpty(userProfile)) {
                    userProfileData = new Gson().fromJson(userProfile, UserProfileData.class);
                } else {
                    userProfileData = null;
                }
                if (userProfileData != null && userProfileData.getCiEmail() != null) {
                    email = userProfileData.getCiEmail();
                } else if (connectionStateCallback != null) {
                    AppUtils.setSessionValid(false);
                    connectionStateCallback.onCredentialsMissing();
                    return;
                }
            } catch (Exception e) {
                if (connectionStateCallback != null) {
                    connectionStateCallback.onError();
                }
            }
        }
        connectWithEmail(connectionStateCallback, email);
    }

    /**
     * The e-mail is stored before the credential check, so it is saved even when the connect is
     * refused.
     */
    private void connectWithEmail(ConnectionCallback connectionStateCallback, String email) {
        AppUtils.setUserEmail(email);
        final String clientId = PreferenceUtil.getInstance().getCiClientId();
        final String clientSecret = PreferenceUtil.getInstance().getCiClientSecret();
        final String refreshToken = PreferenceUtil.getInstance().getCiRefreshToken();
        final String ciUrl = PreferenceUtil.getInstance().getCiUrl();

        // All five values must be non-empty to connect; any single empty one takes the else
        // branch, which marks the session invalid.
        if (!(TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(clientId)
                || TextUtils.isEmpty(clientSecret)
                || TextUtils.isEmpty(ciUrl)
                || TextUtils.isEmpty(email))) {
            // The device-registration URL comes from dynamic branding; without branding it stays
            // null and is passed to the client as null.
            DynamicBrandingResponse branding = BrandingHelper.getBranding();
            String wdmUrl = null;
            if (branding != null) {
                wdmUrl = branding.getWdmUrl();
            }
            SparkClientContext clintContext = new SparkClientContext();
            clintContext.clientId = clientId;
            clintContext.clientSecret = clientSecret;
            // The client keeps its database under the app's private files directory.
            clintContext.dbPath = context.getFilesDir().getAbsolutePath();
            clintContext.wdmDeviceType = "UCONE_ANDROID";

            clintContext.appVersion = AppUtils.getAppVersion();
            clintContext.osVersion = Build.VERSION.RELEASE;
            clintContext.osLang = Locale.getDefault().getLanguage();
            clintContext.platformInfo = "";
            clintContext.appType = "Android";
            clintContext.productName = context.getString(R.string.app_name);
            clintContext.wdmUrl = wdmUrl;
            clintContext.ciUrl = ciUrl;
            clintContext.userAgent = AppUtils.getUserAgent();

            // The presence setting is read at connect time, so changing it later does not change
            // this session's presence handling.
            scfClient.connect(context, clintContext,
                    refreshToken, email, connectionStateCallback, AppUtils.isPresenceEnabled());
        } else {
            AppUtils.setSessionValid(false);
            if (connectionStateCallback != null) {
                connectionStateCallback.onCredentialsMissing();
            }
        }
    }

    /**
     * Clears the stored e-mail and the not-found set before the client logs out, so a later login
     * searches for previously missing contacts again.
     */
    public void logout() {
        AppUtils.setUserEmail(null);
        notFoundIds.clear();
        PreferenceUtil.getInstance().clearCredentials();
        scfClient.logout(context);
    }


    /**
     * Builds one conversation-list row. Type starts at 2 and becomes 4 only when there is a last
     * message and the conversation is unread. Without a last message the row gets a random UUID
     * id, an empty body and the local user as sender. Created and updated times are both the last
     * readable activity date. Name lookups go through findContact, so unknown participants are
     * queued for subscriber search as a side effect.
     */
    public MessageBean toMessageBean(ScfConversation conversation) {
        String from;
        String toUserName;
        String chatType;
        long timeStamp;
        int type;
        String myEmail = scfClient.getUserEmail();
        String peer = null;
        String windowId = conversation.getConversation().getConversationId();
        String messageBody = "";
        boolean outgoing = true;
        List<Contact> contactList = conversation.getConversation().getContactList();
        // For a one-to-one chat the peer name comes from the participants other than the local
        // user, matched by e-mail. An app-contact name is kept and the loop goes on. A participant
        // without one sets the library display name and ends the loop. If the instance is cleared
        // meanwhile the loop stops and the name falls back to "Unknown".
        if (conversation.getConversation().getOneToOne()) {
            toUserName = null;
            for (Contact contact : contactList) {
                if (instance == null) {
                    break;
                }
                if (contact.getEmail().equals(myEmail)) {
                    continue;
                }

                String name = getDisplayName(contact.getContactId(), contact.getEmail());
                if (TextUtils.isEmpty(name)) {
                    peer = contact.getDisplayName();
                    break;
                }
                peer = name;
            }
            if (TextUtils.isEmpty(peer)) {
                peer = "Unknown";
            }
            toUserName = peer;
            chatType = "chat";
        } else {
            chatType = "groupchat";
            toUserName = getConversationTitle(conversation);
        }
        timeStamp = conversation.getConversation().getLastReadableActivityDate().getTime();
        String messageId = UUID.randomUUID().toString();
        Message message = conversation.getLastMessage();
        type = 2;

        // Outgoing when the sender's e-mail matches the local user. Then the recipient is the peer
        // or the group title. Otherwise the row is incoming, the recipient is the local user, and
        // the sender is the app-contact name or, failing that, the library display name.
        if (message != null) {
            messageId = message.getMessageId();
            if (myEmail.equals(message.getContact().getEmail())) {
                from = myEmail;
                if (conversation.getConversation().getOneToOne()) {
                    toUserName = peer;
                } else {
                    toUserName = getConversationTitle(conversation);
                }
            } else {
                outgoing = false;
                toUserName = myEmail;
                from = getDisplayName(message.getContact().getContactId(), message.getContact().getEmail());
                if (TextUtils.isEmpty(from)) {
                    from = message.getContact().getDisplayName();
                }
            }
            // The body is the message text converted to display text; the attachment labels below
            // are used only when that conversion leaves nothing.
            messageBody = MarkupUtils.toDisplayText(context, MessageText.extract(message, context), false, null).toString();
            if (TextUtils.isEmpty(messageBody)) {
                if (message.getAttachments() != null && message.getAttachments().size() > 0) {
                    // A first attachment of type 5 gets no label, so its body stays empty. For
                    // other types, one attachment gets the single label and two or more get the
                    // plural label.
                    if (((Attachment) message.getAttachments().get(0)).getType() != 5) {
                        if (message.getAttachments().size() == 1) {
                            messageBody = context.getString(com.bt.btcloudvoice.R.string.attachment_default);
                        } else {
                            messageBody = context.getString(com.bt.btcloudvoice.R.string.attachment_default_multiple);
                        }
                    }
                }
            }
            if (conversation.isUnread()) {
                type = 4;
            }
        } else {
            from = myEmail;
        }

        return new MessageBean(messageId, windowId, chatType, toUserName, from,
                AppUtils.getCurrentUserId(),
                messageBody, peer, type, outgoing, "", "", timeStamp, timeStamp);
    }

    /**
     * An explicit conversation title always wins. Otherwise the other participants' short names
     * are joined with " + ". A participant found as a contact with first name "Ann" and an unknown
     * one whose display name is "Bob Stone" give "Ann + Bob". A found contact without a first name
     * gets its formatted name. A conversation whose only participant is the local user gives an
     * empty string.
     */
    public String getConversationTitle(ScfConversation conversation) {
        String chatTitle = conversation.getConversation().getTitle();
        if (!TextUtils.isEmpty(chatTitle)) {
            return chatTitle;
        }
        StringBuilder title = new StringBuilder();
        for (Contact contact : conversation.getConversation().getContactList()) {
            if (!contact.getEmail().equals(scfClient.getUserEmail())) {
                Contact2 contact2 = findContact(contact.getContactId(), contact.getEmail());
                if (title.length() != 0) {
                    title.append(" + ");
                }
                if (contact2 != null) {
                    if (!TextUtils.isEmpty(contact2.getFirstName())) {
                        title.append(contact2.getFirstName());
                    } else {
                        title.append(AppUtils.formatContactName(contact2, true));
                    }
                } else {
                    String name = contact.getDisplayName();
                    // Unknown participants contribute only the first space-separated word of their
                    // trimmed display name.
                    String sname = name.trim().split(" ")[0];
                    title.append(sname);
                }
            }
        }
        return title.toString();
    }

    public Fragment getFragment() {
        return scfClient.getFragment();
    }

    /**
     * Both showFragment and hideFragment pass the conversation id and the caller's fragment
     * manager straight to the client, which does the fragment work.
     */
    public void showFragment(String conversationId, FragmentManager fragmentManager) {
        scfClient.showConversation(conversationId, fragmentManager);
    }

    public void hideFragment(String conversationId, FragmentManager fragmentManager) {
        scfClient.hideConversation(conversationId, fragmentManager);
    }

    public int getState() {
        return scfClient.getState();
    }


    public void setSearchListener(SearchCallback searchListener) {
        this.searchListener = searchListener;
    }

    public ScfConversation findConversation(String conversationId) {
        return scfClient.findConversation(conversationId);
    }

    /**
     * The result feeds getSCFConversations, where a true result counts the conversation in
     * mentionsCount and keeps it out of the latest-message and alert logic. A mention is found
     * only when the text carries the mention markup and names the local user or the group id. When
     * the conversation's chat state is 0 the client-wide state decides. With a mention, only
     * client state 2 gives true; without one, any client state but 0 does. Otherwise a mention
     * gives true only at chat state 3, and no mention gives true at any chat state but 1.
     */
    private boolean shouldNotify(String conversationId, String messageText) {
        boolean shouldNotify;

        boolean mention = false;
        boolean active = false;
        if (messageText != null && messageText.contains("spark-mention")) {
            mention = messageText.contains(MarkupUtils.userMention(getLocalUserId())) ||
                    messageText.contains(MarkupUtils.groupMention(Mentions.GROUP_ID));
        }
        int chatState = scfClient.getChatState(conversationId);

        if (chatState == 0) {
            if (mention) {
                active = scfClient.getState() == 2;
            } else {
                active = scfClient.getState() != 0;
            }
        } else {
            if (mention) {
                active = chatState == 3;
            } else {
                active = chatState != 1;
            }
        }

        shouldNotify = active;
        return shouldNotify;
    }

    /**
     * True only for chat states 2 and 3; every other state, 0 included, counts as not active.
     */
    public boolean isActiveWindow(String conversationId) {
        int chatState = scfClient.getChatState(conversationId);
        return (chatState == 3 || chatState == 2);
    }

    private Message findMessage(String conversationId, String messageId) {
        return scfClient.findMessage(conversationId, messageId);
    }


    public void dismiss(String windowId) {
        scfClient.dismiss(windowId);
    }

    /**
     * Builds every list row and, as a side effect, decides the notification. Conversations with no
     * participants are skipped. If the instance is cleared mid-loop, the rows built so far are
     * returned and the notification step still runs. The returned rows all have view type 1, which
     * compareBeans uses for ordering.
     */
    private ArrayList<MessageBean> getSCFConversations() {
        ArrayList<MessageBean> messageBeans = new ArrayList<>();
        ArrayList<ScfConversation> conversations = scfClient.getConversations();
        MessageBean latest = null;
        long newTimeStamp = 0;
        int unreadTotal = 0;
        int newMessages = 0;
        int mentionsCount = 0;
        for (ScfConversation conversation : conversations) {
            if (instance == null) {
                break;
            }
            if (conversation.getConversation().getContactList().isEmpty()) {
                continue;
            }
            MessageBean messageBean = toMessageBean(conversation);

            // use the last message's sent time when it is newer than the conversation's activity date
            if (!TextUtils.isEmpty(messageBean.getWindowId())) {
                // The last message is at count-1.
                int lastIndex = ScfClient.getInstance().getMessageCount(messageBean.getWindowId());
                lastIndex = lastIndex - 1;
                // With one message, count minus one is 0, so that message is checked; with no
                // messages, -1 skips the check.
                if (lastIndex >= 0) {
                    Message lastMessage = ScfClient.getInstance().getMessage(messageBean.getWindowId(), lastIndex);

                    // Only a type-1 message with a sent time later than the row's activity-date
                    // timestamp moves the row's created and updated times forward.
                    if (lastMessage != null && lastMessage.getType() == 1 && lastMessage.getSentTime() != null
                            && lastMessage.getSentTime().getTime() > messageBean.getTimeStamp()) {
                        messageBean.setCreatedTs(lastMessage.getSentTime().getTime());
                        messageBean.setUpdatedTs(lastMessage.getSentTime().getTime());
                    }

                }
            }

            // An empty body, such as a last message whose only attachment has type 5, starts a
            // search back through older messages for one with text or attachments.
            if (TextUtils.isEmpty(messageBean.getBody()) &&
                    !TextUtils.isEmpty(messageBean.getWindowId())) {

                    int lastIndex = ScfClient.getInstance().getMessageCount(messageBean.getWindowId());
                    // The scan for the newest non-empty message starts one before the last one and
                    // goes down to index 0. For example, with 5 messages it checks indices 3, 2, 1
                    // and 0.
                    lastIndex = lastIndex - 2;
                    if (lastIndex >= 0) {
                        for (int i = lastIndex; i >= 0; i--) {
                            Message message = ScfClient.getInstance().getMessage(messageBean.getWindowId(), i);
                            if (message != null) {
                                if(!TextUtils.isEmpty(MessageText.extract(message, context)) ||
                                        (message.getAttachments() != null &&
                                                message.getAttachments().size() > 0)){
                                    // This replaces the stored conversation's last message, not a
                                    // copy, so later reads of getLastMessage and the notification
                                    // code see the older message. The rebuilt row takes its
                                    // timestamps from toMessageBean again.
                                    conversation.setLastMessage(message);
                                    messageBean = toMessageBean(conversation);
                                    break;
                                }
                            }
                        }

                    }

            }

            messageBean.setMessageViewType(1);
            messageBeans.add(messageBean);
            // Only unread conversations with a last message are counted. Those for which
            // shouldNotify is true add to mentionsCount and skip the rest of this block.
            if (conversation.isUnread() && conversation.getLastMessage() != null) {
                unreadTotal++;
                if (shouldNotify(conversation.getConversation().getConversationId(), conversation.getLastMessage().getMessageText())) {
                    mentionsCount++;
                    continue;
                }
                // Keeps the unread row with the newest created time as the one the notification
                // shows; ties keep the earlier row.
                if (latest == null || latest.getCreatedTs() < messageBean.getCreatedTs()) {
                   latest = messageBean;
                   newTimeStamp = messageBean.getCreatedTs();
                }

                // Only conversations the client says should alert are counted, and only type-1
                // last messages add to newMessages. markAlerted then records them so the same
                // message does not sound twice.
                if (conversation.shouldAlert(context)) {
                    if (conversation.getLastMessage().getType() == 1) {
                        newMessages++;
                    }
                    conversation.markAlerted();
                }
            }
        }

        // With 3 unread conversations, one of them passing shouldNotify, the notification count is
        // 2. A count of 0 cancels instead. Any count above 0 means some unread conversation
        // reached the latest-row step, so latest is non-null whenever the notification is built.
        // The notification is silent unless a new type-1 message was found.
        if (!conversations.isEmpty()) {
            boolean sound = newMessages > 0;
            if (scfClient.shouldShowNotification(context, unreadTotal, newTimeStamp)
                    || sound) {
                showNotification(latest, !sound, unreadTotal - mentionsCount);
            }
        }

        Logger.d("[scf]", "getSCFConversations: " + messageBeans.size());
        return messageBeans;
    }

    public int getUnreadTotal() {
        return scfClient.getUnreadTotal(context);
    }

    public void clearAll() {
        scfClient.clearAll();
    }

    /**
     * Posts one notification per thread, tagged with the thread id and using the fixed id shared
     * with the cancel methods. A count of 0 cancels every thread the client has notified instead.
     */
    private void showNotification(MessageBean latest, boolean isSilent, int count) {
        NotificationManager mNotifyMgr =
                ((IrisApp) context).getNotificationManager();
        if (count == 0) {
            Logger.d("SCF_NOTIFICATION", "canceling notification");
            cancelAllNotifications();
        } else {
            Logger.d("SCF_NOTIFICATION", "updating notification");
            Intent resultIntent = new Intent(context, HomeScreenActivity.class);
            resultIntent.putExtra("threadId", latest.getWindowId());
            if (latest.getType() != null) {
                resultIntent.putExtra("launch-type", latest.getType());
            }
            resultIntent.putExtra("launch-action", "message");
            // A random request code gives each PendingIntent its own identity, so
            // FLAG_UPDATE_CURRENT does not rewrite the extras of an intent made for another
            // thread.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            new SecureRandom().nextInt(),
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            String message = latest.getBody();

            final boolean lolipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            NotificationCompat.Builder mBuilder;
            // The silent and sound builds use separate channel ids; on systems with channels the
            // channel's own settings decide the sound, not the code further down.
            if (isSilent) {
                String soundNotification = "CHAT_NOTIFICATIONS_SILENT";
                mBuilder = new NotificationCompat.Builder(context, soundNotification);
            } else {
                String soundNotification = "CHAT_NOTIFICATIONS_SOUND";
                mBuilder = new NotificationCompat.Builder(context, soundNotification);
            }
            // Looks up the sender by the row's from value as an IM id; when no contact matches,
            // the from value itself is shown.
            Contact2 contact = ContactsManager.getInstance().findContactByImpId(latest.getFrom());
            String sendersName;
            if (contact != null) {
                sendersName = AppUtils.formatContactName(contact, true);
            } else {
                sendersName = latest.getFrom();
            }

            // Group rows use the conversation title, or the generic new-message text when the
            // title is empty, with the sender and body formatted into the body line. One-to-one
            // rows use the sender as title.
            if (latest.getType().equalsIgnoreCase("groupchat")) {
                String groupName;
                ScfConversation conversation = ScfModuleManager.getInstance().findConversation(latest.getWindowId());
                String title = ScfModuleManager.getInstance().getConversationTitle(conversation);
                if (TextUtils.isEmpty(title)) {
                    groupName = context.getString(com.bt.btcloudvoice.R.string.notification_new_message);
                } else {
                    groupName = title;
                }
                String text = String.format(context.getString(com.bt.btcloudvoice.R.string.group_msg_body),
                        sendersName, MarkupUtils.toDisplayText(context, latest.getBody(), false, null));
                mBuilder.setContentTitle(groupName);
                mBuilder.setContentText(text);
            } else {
                if (TextUtils.isEmpty(sendersName)) {
                    sendersName = context.getString(com.bt.btcloudvoice.R.string.notification_new_message);
                }
                mBuilder.setContentTitle(sendersName);
                mBuilder.setContentText(MarkupUtils.toDisplayText(context, message, false, null));
            }

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setLights(0xFFFFFFFF, 500, 500);
            // The branded colour and the white small icon are applied only on Lollipop and newer;
            // older versions use the launcher mipmap.
            if (lolipop) {
                int color = BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.PrimaryBackground);

                mBuilder.setColor(color);
                mBuilder.setSmallIcon(com.bt.btcloudvoice.R.drawable.ic_launcher_white);
            } else {
                mBuilder.setSmallIcon(com.bt.btcloudvoice.R.mipmap.ic_launcher);
            }

            Notification notification = mBuilder.build();
            // The count is the number of unread conversations minus those counted as mentions, not
            // a message count.
            notification.number = count;
            if (!isSilent) {
                // Looks for a raw sound resource named after the lowercased row type;
                // getIdentifier returns 0 when none exists, and then the system default sound is
                // used.
                String notificationType = latest.getType() == null ? null : latest.getType().toLowerCase();
                boolean needsDefault = true;
                if (notificationType != null) {

                    String thisPackage = context.getPackageName();

                    int thisResource = context.getResources().getIdentifier(notificationType, "raw", thisPackage);
                    if (thisResource != 0) {
                        needsDefault = false;
                        notification.sound = Uri.parse("android.resource://" + thisPackage + "/" + thisResource);
                    }
                }
                if (needsDefault) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The old notification for this thread is cleared in the client's bookkeeping before
            // the new one is posted under the same tag and id.
            clearNotificationFor(latest.getWindowId());
            mNotifyMgr.notify(latest.getWindowId(), 15001, notification);
        }
    }

    /**
     * createOneToOne, createGroup and createGroupWithMembers pass straight to the client, which
     * reports the new conversation through the given callback.
     */
    public void createOneToOne(String user2, String body, ConversationManager.ConversationCreate callback) {
        scfClient.createOneToOne(user2, body, callback);
    }

    public void createGroup(String title, String body, ConversationManager.ConversationCreate callback) {
        scfClient.createGroup(title, body, callback);
    }

    public void createGroupWithMembers(String body, String[] members,
                                       String title,
                                       ConversationManager.ConversationCreate callback) {
        scfClient.createGroupWithMembers(body, members, title, callback);
    }

    /**
     * Merges the chat rows with the caller's system rows and sorts them together. The list from
     * getSCFConversations is modified in place, while the caller's list is only read.
     */
    @NonNull
    public List<MessageBean> getConversations(final List<MessageBean> systemMessages) {
        List<MessageBean> beans = getSCFConversations();
        if (systemMessages != null) {
            beans.addAll(systemMessages);
        }
        Collections.sort(beans, (o1, o2) -> compareBeans(o1, o2));
        return beans;
    }

    /**
     * Rows with view type 2 come before all others whatever their time; within a view type, and
     * between two types that are both not 2, the newer timestamp comes first. Rows of type 2 at
     * time 100 and type 1 at time 500 sort as type 2 first, while two type-1 rows at 100 and 200
     * sort 200 first.
     */
    private static int compareBeans(MessageBean o1, MessageBean o2) {
        if (o1.getMessageViewType() == o2.getMessageViewType()) {
            return Long.compare(o2.getTimeStamp(), o1.getTimeStamp());
        } else {
            if (o1.getMessageViewType() == 2) {
                return -1;
            } else if (o2.getMessageViewType() == 2) {
                return 1;
            } else {
                return Long.compare(o2.getTimeStamp(), o1.getTimeStamp());
            }
        }
    }

    /**
     * getAvatar passes the IM id to the client unchanged; unlike loadCachedAvatar, this path does
     * not read or fill AvatarCache.
     */
    public Bitmap getAvatar(String imId) {
        return scfClient.getAvatar(imId);
    }

    public void updateAvatar(Bitmap bitmap) {
        // Uploads the local user's avatar; the progress callback ignores its format and progress
        // values.
        scfClient.updateAvatar(bitmap, (format, current) -> noopCallback(format, current));
    }

    /**
     * Stores the one-shot callback and then asks the client to refresh the local avatar; the
     * refreshed bitmap arrives through setAvatar, which fires the callback.
     */
    public void setAvatarCallback(AvatarCallback avatarCallback) {
        this.avatarCallback = avatarCallback;
        scfClient.refreshAvatar(getLocalUserId());
    }

    private static void noopCallback(int format, int current) {
    }

    @Override
    public void bindAvatar(ImageView avatar, String name, Bitmap bitmap,
                           String id, String email, boolean online) {

        Contact2 dbContact = findContact(id, email);
        int type = AvatarDrawableGenerator.Companion.getTypeAvatar();

        if (online) {
            PresenceBean presence = null;
            if (AppUtils.isPresenceEnabled()) {
                presence = getPresenceBean(id);
            } else if (dbContact != null) {
                presence = GoogleApiManager.getInstance().getPresenceBean(dbContact.getContactId());
                if (presence == null) {
                    presence = GoogleApiManager.getInstance().findPresenceBean(dbContact, null);
                }
            }
            AvatarDrawableBuilder avatarDrawable;
            if (bitmap != null) {
                BitmapDrawable bitmapDrawable =
                        new BitmapDrawable(context.getResources(), bitmap);
                avatarDrawable = AvatarDrawableBuilder.fromDrawable(bitmapDrawable)
                        .withPresence(presence).withType(type).build();
            } else {
                String initials = AppUtils.getInitials(name, null);
                avatarDrawable = AvatarDrawableBuilder
                        .fromSize(context.getResources().getDimensionPixelSize(com.bt.btcloudvoice.R.dimen.RestrictiveLabelStyle))
                        .withPresence(presence)
                        .withType(type)
                        .withInitials(initials,
                                BrandingHelper.resolveColor(AppUtils.getAppContext(), com.bt.btcloudvoice.R.color.AvatarBackground));
            }

            avatar.setImageDrawable(avatarDrawable);
        } else {
            if (bitmap != null) {
                avatar.setImageBitmap(AppUtils.toCircularBitmap(bitmap));
            } else {
                avatarLoader.loadAvatarForNameParts(null, avatar, name,
                        null, type, null);
            }
        }
    }

    @Override
    public void onUnreadChanged(int unreadTotal) {
        if (searchListener != null) {
            searchListener.onUnreadChanged(unreadTotal);
        }
    }


    /**
     * Synchronized so concurrent pushes do not start overlapping connects. A push the client
     * cannot handle while disconnected starts a connect with no callback, so a credential failure
     * only marks the session invalid.
     */
    public synchronized boolean handlePush(HashMap<String, String> data, String from) {
        boolean handled = scfClient.handlePush(data, from);
        if (!handled && !scfClient.isConnected()) {
            connect(null);
        }
        return handled;
    }

    @Override
    public String getGcmToken() {
        return PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
    }

    @Override
    public String getDisplayName(String contactId, String email) {
        Contact2 contact = findContact(contactId, email);
        if (contact != null) {
            return AppUtils.formatContactName(contact, true);
        }
        return null;
    }

    @Override
    public ContactCapabilities getContactInfo(String contactId, String email) {
        ContactCapabilities info = new ContactCapabilities();
        Contact2 contact = findContact(contactId, email);
        if (contact != null) {
            info.setInContacts(true);
            info.setCanCall(DialManager.getInstance().canCallNow());
            info.setCanChat(true);
            String chatId = RoomManager.getInstance().getChatId(contact.getContactId(),
                    contact.getDisplayName());

            info.setHasOneToOneRoom(!TextUtils.isEmpty(chatId) && !MucInfoHelper.getInstance().isMucRoom(chatId));
            info.setHasGroupRoom(!TextUtils.isEmpty(chatId) && MucInfoHelper.getInstance().isMucRoom(chatId));
            info.setOneToOneRoomType(RoomManager.getInstance().getRoomType(contact.getContactId()) == 1);
        }
        return info;
    }

    public void reloadContacts() {
        scfClient.reloadContacts();
    }


    @Override
    public void onAvatarRefresh() {
        BitmapDrawable avatar = AvatarCache.getInstance(context).get(
                HttpManager.getInstance().getUsername()
        );
        if (avatar != null) {
            updateAvatar(avatar.getBitmap());
        }
    }

    @Override
    public void onDataChanged() {
        if (searchListener != null) {
            searchListener.onDataChanged();
        }
    }

    @Override
    public void notifyChange() {
        if (changeListener != null) {
            changeListener.onChange();

        }
    }

    @Override
    public Bitmap loadCachedAvatar(String impId) {
        Bitmap bitmap;
        BitmapDrawable cached = AvatarCache.getInstance(context).get(impId);
        if (cached == null) {
            bitmap = scfClient.getCachedAvatar(impId);
            if (bitmap != null) {
                AvatarCache.getInstance(context).put(impId,
                        new BitmapDrawable(context.getResources(), bitmap),
                        null, null, null);
            }
        } else {
            bitmap = cached.getBitmap();
        }
        return bitmap;
    }

    @Override
    public Bitmap loadRemoteAvatar(String imId) {
        Bitmap bitmap;
        BitmapDrawable cached = AvatarCache.getInstance(context).get(imId);
        if (cached == null) {
            bitmap = scfClient.fetchAvatar(imId);
            if (bitmap != null) {
                AvatarCache.getInstance(context).put(imId,
                        new BitmapDrawable(context.getResources(), bitmap),
                        null, null, null);
            }
        } else {
            bitmap = cached.getBitmap();
        }
        return bitmap;
    }

    @Override
    public void onReAuthRequired() {
        Logger.d("ScfModuleManager", " onReAuthRequired");
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.setAction("action_logout");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean isAvailable() {
        return NetworkState.getInstance().isConnected(context);
    }

    /**
     * Supplies the client's UI theme. Each colour is resolved through branding at call time, so
     * branding changes show up without building a new styler.
     */
    public static class ThemeStyler extends ThemeStyle {

        @Override
        public void styleEditText(EditText editText) {
            ViewStyler.applyEditTextStyle(editText);
        }

        @Override
        public void styleButton(Button button) {
            ViewStyler.applyButtonStyle(button.getContext(), button);
        }

        @Override
        public Drawable getAvatarPlaceholder() {
            // The placeholder is a tinted dial-pad drawable used wherever the client has no avatar
            // to show.
            return AppUtils.getTintedDrawable(com.bt.btcloudvoice.R.drawable.dialpad_call, com.bt.btcloudvoice.R.color.ContentBackground);
        }

        @Override
        public int getContentBackgroundColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.ContentBackground);
        }

        @Override
        public int getPrimaryContentTextColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.PrimaryContentText);
        }

        @Override
        public int getSecondaryContentTextColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.SecondaryContentText);
        }

        @Override
        public int getTertiaryContentTextColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.TertiaryContentText);
        }

        @Override
        public int getDimmedTextColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.DimmedText);
        }

        @Override
        public int getChatBackgroundColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.ChatBackground);
        }

        @Override
        public int getIncomingBalloonColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.IncomingChatBalloonBackground);
        }

        @Override
        public int getOutgoingBalloonColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.OutgoingChatBalloonBackground);
        }

        @Override
        public int getPrimaryTextColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.PrimaryText);
        }

        @Override
        public int getPrimaryButtonColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.PrimaryButton);
        }

        @Override
        public int getPrimaryBackgroundColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.PrimaryBackground);
        }

        @Override
        public int getSeparatorColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.Separators);
        }

        @Override
        public int getSymbolicOrangeColor(Context context) {
            return BrandingHelper.resolveColor(context, com.bt.btcloudvoice.R.color.SymbolicOrange);
        }
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public String getLocalUserId() {
        return scfClient.getLocalUserId();
    }

    /**
     * Returns the lookup result for the first participant whose e-mail differs from the local
     * user's, even when that lookup returns null; later participants are not tried. An unknown
     * conversation gives null.
     */
    public Contact2 getOtherContact(String conversationId) {
        ScfConversation conversation = findConversation(conversationId);
        if (conversation != null) {
            for (Contact contact : conversation.getConversation().getContactList()) {
                if (!contact.getEmail().equals(ScfClient.getInstance().getUserEmail())) {
                    Contact2 contact2 = findContact(contact.getContactId(), contact.getEmail());
                    return contact2;
                }
            }
        }
        return null;

    }

    public void setCurrentConversation(String conversationId) {
        scfClient.setCurrentConversation(conversationId);

    }

    public boolean isMonitored(String tag) {
        return scfClient.isMonitored(tag);
    }

    /**
     * Tries the contact cache by id, then the server lookup. Only when both miss is the e-mail
     * pushed to the subject, which later resolves it in a batch and reloads client contacts.
     */
    public Contact2 findContact(String contactId, String email) {
        Contact2 contact = ContactsManager.getInstance().getCachedContact(contactId);
        if (contact == null) {
            contact = findContactOnServer(contactId);
        }

        if (contact != null) {
            return contact;
        }
        unknownContactSubject.onNext(email);
        return null;
    }

    /**
     * Any exception from the lookup is swallowed and treated as not found, as is an empty resolved
     * user id.
     */
    public Contact2 findContactOnServer(String contactId) {
        try {
            String userId = ContactLookup.getInstance()
                    .lookupUserId(contactId);

            if (!TextUtils.isEmpty(userId)) {
                return ContactsManager.getInstance().findContact(userId);
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    /**
     * Returns the other participant's id for a one-to-one chat, matched against the local user id.
     * In every other case, such as a group, an unknown conversation or no other participant, it
     * returns the conversation id itself.
     */
    public String getOtherUserId(String conversationId) {
        ScfConversation conversation = findConversation(conversationId);
        if (conversation != null) {
            Conversation c = conversation.getConversation();
            if (c != null) {
                if (c.getOneToOne()) {
                    List<Contact> contacts = conversation.getConversation().getContactList();
                    for (Contact contact : contacts) {
                        if (!contact.getContactId().equals(scfClient.getLocalUserId())) {
                            return contact.getContactId();
                        }
                    }
                }
            }
        }
        return conversationId;
    }


    /**
     * Caches only contacts that have a nickname, keyed by it. Client contacts are reloaded once
     * for every non-null list, even an empty one.
     */
    private void verifyContacts(ArrayList<com.belrito.android.xsilibrary.directory.Contact> contacts) {
        if (contacts != null) {
            for (com.belrito.android.xsilibrary.directory.Contact contact : contacts) {
                if (contact != null) {
                    if (contact.getNickname() != null) {
                        Logger.d("[ SCF ]", "Contact Found verifyCIFound " + contact.getSipUri());
                        ContactsManager.getInstance().cacheContactInfo(contact, contact.getNickname());
                    }
                }
            }
            scfClient.reloadContacts();
        }
    }

    /**
     * Logs out before dropping the instance, so stored credentials and the session e-mail are
     * cleared too.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance.logout();
        }
        instance = null;
    }


    public static void resetCache() {
        if (instance != null) {
            instance.scfClient.resetCache();
        }
    }

    public void startSync() {
        scfClient.setSyncEnabled(true);
    }

    public void stopSync() {
        scfClient.setSyncEnabled(false);
    }

    /**
     * Sends one participant update per member to the MUC listener. The local user is marked owner.
     * The listener is read into a local first, so a clearMucListener between the check and the
     * call cannot turn it null.
     */
    public void updateParticipants(String tag) {
        ScfConversation conversation = findConversation(tag);
        if (conversation != null) {
            for (Contact contact : conversation.getConversation().getContactList()) {
                MUCParticipant participant = toParticipant(contact);
                if(contact.getContactId().equals(getLocalUserId())){
                    participant.setAffiliation("owner");
                }
                MucListener listener = mucListener;
                if (listener != null) {
                    listener.notifyParticipantChanged(tag, participant);
                }
            }
        }
    }

    public boolean isRegistered(String tag) {
        return scfClient.isRegistered(tag);
    }

    public void setMucListener(MucListener mucListener) {
        this.mucListener = mucListener;
    }

    public void clearMucListener() {
        this.mucListener = null;
    }

    /**
     * Names come from the server contact when the id resolves, with the contact id as nickname;
     * otherwise from the library's display name and e-mail.
     */
    private MUCParticipant toParticipant(Contact contact) {
        String userId = contact.getContactId();
        Contact2 contact2 = findContactOnServer(userId);
        MUCParticipant participant = new MUCParticipant();
        participant.setPhoneId(contact.getContactId());
        if (contact2 != null) {
            participant.setFirstName(AppUtils.formatContactName(contact2, true));
            participant.setNickname(contact2.getContactId());
        } else {
            participant.setFirstName(contact.getDisplayName());
            participant.setNickname(contact.getEmail());
        }
        return participant;
    }


    public void removeConversation(String conversationId) {
        scfClient.removeConversation(conversationId);
    }

    public int getPendingCount() {
        return scfClient.getPendingCount();
    }

    /**
     * Only positive results reach the MUC listener; a not-found result is dropped.
     */
    public void monitorContact(String email, final String chatId) {
        scfClient.monitorContact(email, chatId, (found) -> notifyContactFound(email, chatId, found));
    }

    private void notifyContactFound(String email, String chatId, boolean found) {
        if (found && mucListener != null) {
            mucListener.notifyRoomChanged(email, chatId);
        }
    }

    /**
     * Starts one participant monitor per id; each monitor reports back with its own id and the
     * chat id.
     */
    public void monitorContacts(final String chatId, ArrayList<String> contactList) {
        for (final String id : contactList) {
            scfClient.monitorParticipant(chatId, id, (found, state, note) ->
                    onPresenceChanged(id, chatId, found, state, note));
        }
    }


    /**
     * Reports a participant only when it was found, a MUC listener is set and the client knows the
     * contact; the state and note values are not used.
     */
    private void onPresenceChanged(String id, String chatId, boolean found, int state, String note) {
        if (found) {
            if (mucListener != null) {
                Contact contact = getContact(id);
                if (contact != null) {
                    MUCParticipant participant = toParticipant(contact);
                    mucListener.notifyParticipantChanged(chatId, participant);
                }
            }
        }
    }

    public Contact getContact(String contactId) {
        return scfClient.getContact(contactId);
    }

    /**
     * Maps client presence states 2 to 8 to a bean with a fixed priority and label; any other
     * state, or no presence, gives null. Only states 3 and 4 carry a date, from the last-active
     * time and the expiry time.
     */
    public PresenceBean getPresenceBean(String recipient) {
        Presence presence = scfClient.getPresence(recipient);
        if (presence != null) {
            PresenceBean bean;
            switch (presence.getPresenceState()) {
                case 2:
                    bean = new PresenceBean();
                    bean.setPriority(-10);
                    bean.setShow(context.getString(com.bt.btcloudvoice.R.string.internal_status_online));
                    return bean;
                case 3:
                    bean = new PresenceBean();
                    bean.setPriority(-30);
                    bean.setShow(context.getString(com.bt.btcloudvoice.R.string.internal_status_away));
                    bean.setScfDate(presence.getLastActiveTime());
                    return bean;
                case 4:
                    bean = new PresenceBean();
                    bean.setPriority(100);
                    bean.setShow(context.getString(com.bt.btcloudvoice.R.string.internal_status_dnd));
                    bean.setScfDate(presence.getExpiresTime());
                    return bean;
                case 5:
                    bean = new PresenceBean();
                    bean.setPriority(105);
                    bean.setShow(context.getString(com.bt.btcloudvoice.R.string.internal_status_away));
                    return bean;
                case 6:
                    bean = new PresenceBean();
                    bean.setPriority(80);
                    bean.setShow(context.getString(com.bt.btcloudvoice.R.string.internal_status_dnd));
                    return bean;
                case 7:
                    bean = new PresenceBean();
                    bean.setPriority(60);
                    bean.setShow(context.getString(com.bt.btcloudvoice.R.string.internal_status_dnd));
                    return bean;
                case 8:
                    bean = new PresenceBean();
                    bean.setPriority(128);
                    bean.setShow(context.getString(com.bt.btcloudvoice.R.string.internal_status_dnd));
                    return bean;
                default:
                    break;
            }
        }


        return null;
    }

    public void refreshPresence() {
        scfClient.refreshPresence();
    }

    /**
     * Matches the bean's label against the duration strings and sets a duration in seconds. The
     * one-hour label gives 3600 and the one-day label gives 86400. Any other label leaves 0.
     */
    public void setPresence(PresenceBean bean, PresenceManager.SetPresenceCallback setPresenceCallback) {
        int presenceDuration = 0;
        String presence = bean.getShow();
        if (presence.equals(context.getString(com.bt.btcloudvoice.R.string.scf_presence_time_half))) {
            presenceDuration = 60 * 30;
        } else if (presence.equals(context.getString(com.bt.btcloudvoice.R.string.scf_presence_time_one))) {
            presenceDuration = 60 * 60;
        } else if (presence.equals(context.getString(com.bt.btcloudvoice.R.string.scf_presence_time_two))) {
            presenceDuration = 60 * 60 * 2;
        } else if (presence.equals(context.getString(com.bt.btcloudvoice.R.string.scf_presence_time_four))) {
            presenceDuration = 60 * 60 * 4;
        } else if (presence.equals(context.getString(com.bt.btcloudvoice.R.string.scf_presence_time_eight))) {
            presenceDuration = 60 * 60 * 8;
        } else if (presence.equals(context.getString(com.bt.btcloudvoice.R.string.scf_presence_time_day))) {
            presenceDuration = 60 * 60 * 24;
        }

        scfClient.setPresence(presenceDuration, setPresenceCallback);
    }

    /**
     * True only for presence state 4, the state getPresenceBean labels do-not-disturb with an
     * expiry date.
     */
    public boolean isDoNotDisturb() {
        ScfClient scfClient = this.scfClient;
        Presence presence = scfClient.getPresence(scfClient.getLocalUserId());
        return presence != null && presence.getPresenceState() == 4;
    }

    public void addPresenceListener(PresenceManager.PresenceNotification presenceNotification) {
        scfClient.addPresenceListener(presenceNotification);
    }

    public void removePresenceListener(PresenceManager.PresenceNotification presenceNotification) {
        scfClient.removePresenceListener(presenceNotification);
    }


    /**
     * When local contact details already have a contact id, the callback gets the peer id and the
     * client's presence, which may be null, at once. Otherwise a directory search is dispatched
     * and the presence is resolved from its results.
     */
    public void requestContactPresence(final String contactId, final PresenceRequestCallback callback) {
        Logger.d("[scf presence]", "requestContactPresence");

        ContactDetails details = AppUtils.findContactDetails((String) null, contactId);

        if (details == null || TextUtils.isEmpty(details.getContactId())) {
            ContactsManager.getInstance().dispatchSearch(true,
                    contactId, ContactsManager.getInstance().getDefaultSearchSources(),
                    new DirectoryListener() {
                        @Override
                        public void onContactsFetched(ArrayList<com.belrito.android.xsilibrary.directory.Contact> contacts, String searchText, AccountType type, int total) {
                            // Fetched results go through the same path as changed results, with
                            // the single account type wrapped in a list.
                            onContactsChanged(contacts, Arrays.asList(type), searchText);
                        }

                        @Override
                        public void onContactsChanged(ArrayList<com.belrito.android.xsilibrary.directory.Contact> contacts, List<AccountType> types, String searchText) {
                            ContactDetails contactDetails = null;
                            // The first search hit's manager and pager values are used to find
                            // local details; with no hits, the local lookup by contact id is
                            // retried. If neither yields a contact id, only a warning is logged
                            // and the callback is never called.
                            if (contacts != null && contacts.size() > 0) {
                                contactDetails = AppUtils.findContactDetails(contacts.get(0).getManager(), contacts.get(0).getPager());
                            } else {
                                contactDetails = AppUtils.findContactDetails((String) null, contactId);
                            }

                            if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getContactId())) {
                                List<String> peerIds = new ArrayList<>();
                                peerIds.add(contactDetails.getContactId());
                                callback.onPeersResolved(peerIds);
                                Presence presence = scfClient.getPresence(contactDetails.getContactId());
                                callback.onPresence(presence);
                            } else {
                                Logger.warn("[scf presence]", "Can't monitor presence!");
                            }
                        }

                        @Override
                        public void onError(XsiException error) {

                        }
                    }, -1, true);
        } else {
            List<String> peerIds = new ArrayList<>();
            peerIds.add(details.getContactId());
            callback.onPeersResolved(peerIds);
            Presence presence = scfClient.getPresence(details.getContactId());
            callback.onPresence(presence);
        }
    }

    // batches the e-mails of unknown contacts and resolves them through the subscriber lookup
    private void subscribeContacts() {
        // Emits a batch every 15 seconds or as soon as 50 e-mails have gathered, whichever comes
        // first. A burst of 120 e-mails gives batches of 50 and 50, then 20 when the timer fires.
        // Empty timer batches are filtered out. DROP discards batches that arrive while downstream
        // has no demand.
        unknownContactSubject.buffer(15, TimeUnit.SECONDS, 50)
                .toFlowable(BackpressureStrategy.DROP)
                .filter((Predicate<List<String>>) list -> {
                    return list.size() > 0;
                })
                .flatMap((Function) ((Function<List, Flowable>) list -> {
                    Logger.d("SCFModuleManager", "subContactIds size " + list.size());
                    // The HashSet removes repeated e-mails within a batch. A failed search becomes
                    // an empty stream, so that batch is lost but the subscription keeps running.
                    return SearchApi.getInstance().searchSubscribers(new HashSet(list), SubscriberDetailsRequest.SearchType.EMAIL).toFlowable(BackpressureStrategy.DROP)
                            .onErrorResumeNext(Flowable.empty());
                }))

                .flatMap((Function) ((Function<List, Flowable>) list -> {
                    return fetchContacts(list);
                }))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe((Consumer<List>) list -> {
                    Logger.d("SCFModuleManager", "processed result " + list.size());
                    if (list.size() > 0) {
                        for (com.belrito.android.xsilibrary.directory.Contact contact : (List<com.belrito.android.xsilibrary.directory.Contact>) list) {
                            if (contact.getNickname() != null || contact.getSipUri() != null) {
                                ContactsManager.getInstance().cacheContactInfo(contact, (contact.getNickname() == null ?
                                        contact.getSipUri() : contact.getNickname()));
                            }
                        }
                        scfClient.reloadContacts();
                    }
                }, (Consumer<Throwable>) e -> {
                    Logger.d("SCFModuleManager", e.getMessage() != null ? e.getMessage() : "");
                });
    }

    /**
     * Turns subscriber responses into directory contacts and emits them as one list, then
     * completes. Responses whose message is "Not Found" and that carry CI details are not added; a
     * directory search is started for their e-mail instead. CI details supply the SIP URI and
     * nickname the subscriber uses as cache key.
     */
    private Flowable<List<com.belrito.android.xsilibrary.directory.Contact>> fetchContacts(final List<SubscriberDetailsResponse> contacts) {

        return Flowable.create(
                emitter -> {
                    List<com.belrito.android.xsilibrary.directory.Contact> list = new ArrayList<>();
                    for (SubscriberDetailsResponse item : contacts) {
                        if (item.getMessage() != null && item.getMessage().equalsIgnoreCase("Not Found")
                                && item.getCiDetails() != null) {
                            Logger.d("[ SCF ]", "Contact Not Found on subscriberDetails" + item.getCiDetails().getEmail());
                            searchContact(item.getCiDetails().getEmail());
                        } else {
                            com.belrito.android.xsilibrary.directory.Contact contact2 = new com.belrito.android.xsilibrary.directory.Contact();
                            contact2.setPager(item.getImpid());
                            contact2.setManager(item.getBwuserid());
                            contact2.setEmail(item.getFirstname());
                            contact2.setCompany(item.getLastname());

                            contact2.setAssistant(item.getEmailAddress());
                            contact2.setMobileNumber(item.getExtension());
                            contact2.setWorkNumber(item.getPrimaryphonenumber());

                            if (item.getCiDetails() != null) {
                                contact2.setSipUri(item.getCiDetails().getEmail());
                                contact2.setNickname(item.getCiDetails().getId());
                            }
                            list.add(contact2);
                        }
                    }

                    emitter.onNext(list);
                    emitter.onComplete();
                }, BackpressureStrategy.DROP);
    }


    /**
     * Searches the directory at most once at a time per e-mail and not at all for e-mails already
     * recorded as not found. Completion and update callbacks clear the pending entry and record
     * empty results, keyed by the imtag the search reports. Found contacts are cached through
     * verifyContacts.
     */
    private void searchContact(String contactId) {

        if (!notFoundIds.contains(contactId) && !pendingSearchIds.contains(contactId)) {
            pendingSearchIds.add(contactId);
            ContactsManager.getInstance().searchContactsFromSources(2, contactId,
                    ContactsManager.getInstance().getDefaultSearchSources(),
                    new SearchListener() {
                        @Override
                        public void onSearchCompleted(ArrayList<com.belrito.android.xsilibrary.directory.Contact> contacts,
                                                      List<AccountType> accountTypes,
                                                      String imtag) {

                            verifyContacts(contacts);
                            if (contacts == null || contacts.size() == 0) {
                                Logger.d("[ SCF ]", "Contact Not Found onSearchCompleted " + imtag);
                                notFoundIds.add(imtag);
                            }
                            pendingSearchIds.remove(imtag);
                        }

                        @Override
                        public void onSearchUpdated(ArrayList<com.belrito.android.xsilibrary.directory.Contact> contacts,
                                                    String imtag,
                                                    AccountType accountType,
                                                    int contactSearchId) {

                            verifyContacts(contacts);
                            if (contacts == null || contacts.size() == 0) {
                                Logger.d("[ SCF ]", "Contact Not Found onSearchUpdated " + imtag);
                                notFoundIds.add(imtag);
                            }
                            pendingSearchIds.remove(imtag);
                        }

                        @Override
                        public void onContactsFound(ArrayList<com.belrito.android.xsilibrary.directory.Contact> contacts,
                                                    String imtag) {

                            // Found contacts are cached, but the pending entry stays until a
                            // completion or update callback arrives.
                            verifyContacts(contacts);
                        }

                        @Override
                        public void onError(XsiException e) {

                        }
                    }, false, 0);
        }
    }


    public boolean hasConversations() {
        // Reports the client's connection state, not whether any conversation exists.
        return scfClient.isConnected();
    }

    /**
     * Must equal the id that showNotification posts with, since notifications are cancelled by tag
     * and id together.
     */
    private static final int NOTIFICATION_ID = 15001;
    public void clearNotificationFor(String windowId) {
        scfClient.clearNotification(context, windowId);
    }

    /**
     * Cancels the notification of every thread the client has recorded as notified; threads it has
     * not recorded are left alone.
     */
    private void cancelAllNotifications() {
        Set<String> threadIds = scfClient.getNotifiedThreadIds(context);
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String threadId : threadIds) {
            mNotifyMgr.cancel(threadId, NOTIFICATION_ID);
        }
    }

    /**
     * Cancels one thread's notification by its tag and the shared id; the client's record of
     * notified threads is not changed.
     */
    public void cancelNotification(String threadId) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(threadId, NOTIFICATION_ID);
    }
}
