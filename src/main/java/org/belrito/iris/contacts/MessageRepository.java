/*
 * Holds the session's messages in memory, grouped into per-window lists kept in save order,
 * together with a queue of read requests. store turns each Message into a new MessageBean. When
 * the same Message object was stored before, store also drops the old bean from the thread and
 * keeps its creation time. The query methods all read these lists: getAllMessages takes each
 * thread's last bean, searchMessages and getMessages return the newest beans through newest, and
 * getUnreadCount counts received beans with status zero. saveMessages empties the read queue after
 * storing and sends each request through HttpManager.
 */
package org.belrito.iris.contacts;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.MessageListRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;

/**
 * The messages of this session by conversation (window id), as they were sent or synced from the
 * messaging server, and the read marks made while offline, sent with the next sync. A message
 * saved again (e.g. once the server confirmed it) replaces its earlier copy.
 */
public class MessageRepository {

    /**
     * Status of a received message nobody has read yet.
     */
    private static final int STATUS_NEW = 0;

    private static MessageRepository instance;

    /**
     * Maps window id to beans in the order they were saved. The LinkedHashMap keeps threads in
     * first-seen order, which decides the thread that getMessages and the address fallback in
     * searchMessages find first.
     */
    private final Map<String, List<MessageBean>> threads = new LinkedHashMap<>();
    /**
     * An IdentityHashMap, so a message counts as saved again only when the very same Message
     * object is passed; an equal but distinct object adds a second bean.
     */
    private final Map<Message, MessageBean> saved = new IdentityHashMap<>();
    /**
     * Guarded by its own lock, not by this object's, so queueMessagesRead never waits on message
     * storage.
     */
    private final List<MessageListRequest> pendingReads = new ArrayList<>();

    private MessageRepository() {
    }

    public static synchronized MessageRepository getInstance() {
        if (instance == null) {
            instance = new MessageRepository();
        }
        return instance;
    }

    /**
     * A message the user sent, from the user's own address.
     */
    public synchronized void saveMessage(Message message, String from) {
        store(message, from, true);
    }

    /**
     * Messages synced from the server; the read marks queued offline go out now.
     */
    public void saveMessages(List<Message> messages) {
        synchronized (this) {
            for (Message message : messages) {
                store(message, message.getFrom(), message.isSender());
            }
        }
        List<MessageListRequest> reads;
        synchronized (pendingReads) {
            // The queue is copied and cleared under its lock, then sent outside it, so a request
            // queued meanwhile is kept for the next sync rather than sent twice.
            reads = new ArrayList<>(pendingReads);
            pendingReads.clear();
        }
        for (MessageListRequest read : reads) {
            HttpManager.getInstance().markMessagesRead(read);
        }
    }

    /**
     * Callers hold this object's lock (saveMessage is synchronized and saveMessages locks around
     * the loop), which guards threads and saved together.
     */
    private void store(Message message, String from, boolean isSender) {
        MessageBean old = saved.get(message);
        long now = System.currentTimeMillis();
        // Every save creates a bean with a fresh random message id, so the bean's id changes each
        // time its message is saved again; the creation time comes from the earlier copy and the
        // update time is now.
        MessageBean bean = new MessageBean(UUID.randomUUID().toString(), message.getWindowId(),
                message.getType(), null, from, message.getTo(), message.getBody(), from,
                message.getMsgStatus(), isSender, null, message.getWindowId(),
                old != null ? old.getCreatedTs() : now, now);
        List<MessageBean> thread = threads.get(message.getWindowId());
        if (thread == null) {
            thread = new ArrayList<>();
            threads.put(message.getWindowId(), thread);
        }
        // The old bean is removed from the thread of the current window id; if the message's
        // window id differs from its earlier save, the old bean stays in its former thread.
        if (old != null) {
            thread.remove(old);
        }
        // The replacement is appended, so a re-saved message becomes the thread's last entry.
        thread.add(bean);
        saved.put(message, bean);
    }

    /**
     * Read marks to send once the app is online again.
     */
    public void queueMessagesRead(MessageListRequest request) {
        synchronized (pendingReads) {
            pendingReads.add(request);
        }
    }

    /**
     * The latest message of each conversation, newest conversation first.
     */
    public synchronized List<MessageBean> getAllMessages() {
        List<MessageBean> latest = new ArrayList<>();
        for (List<MessageBean> thread : threads.values()) {
            // "Latest" is the last bean saved in the thread, not the one with the greatest
            // timestamp; empty threads are skipped.
            if (!thread.isEmpty()) {
                latest.add(thread.get(thread.size() - 1));
            }
        }
        // Sorted by creation time, descending. Example: thread A's last bean created at 100 and
        // thread B's at 200 give [B, A].
        Collections.sort(latest, (a, b) -> Long.compare(b.getCreatedTs(), a.getCreatedTs()));
        return latest;
    }

    /**
     * A message by its id, or null.
     */
    public synchronized MessageBean getMessageById(String messageId) {
        for (List<MessageBean> thread : threads.values()) {
            for (MessageBean bean : thread) {
                // Linear scan over every thread; a null id never matches, so it gives null.
                if (messageId != null && messageId.equals(bean.getMessageId())) {
                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * The newest messages, at most limit, of the conversation with this window id, else of the
     * one with this peer address.
     */
    public synchronized ArrayList<MessageBean> searchMessages(String address, int limit, String windowId) {
        List<MessageBean> thread = threads.get(windowId);
        if (thread == null) {
            // Used when no thread has this window id: the first thread, in first-seen order, whose
            // first bean has the address as sender or recipient. A null address finds nothing and
            // gives an empty list.
            for (List<MessageBean> candidate : threads.values()) {
                MessageBean first = candidate.isEmpty() ? null : candidate.get(0);
                if (first != null && address != null
                        && (address.equals(first.getFrom()) || address.equals(first.getTo()))) {
                    thread = candidate;
                    break;
                }
            }
        }
        return newest(thread, limit);
    }

    /**
     * The newest messages, at most limit, of the room: its window id starts with the room id, so
     * the user id is not needed to find it.
     */
    public synchronized ArrayList<MessageBean> getMessages(String roomId, String userId, int limit) {
        for (Map.Entry<String, List<MessageBean>> entry : threads.entrySet()) {
            // The first key, in first-seen order, that starts with roomId wins; a null roomId
            // matches nothing and gives an empty list.
            if (roomId != null && entry.getKey() != null && entry.getKey().startsWith(roomId)) {
                return newest(entry.getValue(), limit);
            }
        }
        return new ArrayList<>();
    }

    private static ArrayList<MessageBean> newest(List<MessageBean> thread, int limit) {
        ArrayList<MessageBean> result = new ArrayList<>();
        if (thread != null) {
            // Walks from the end, so the result is newest first; e.g. thread [m1, m2, m3] with
            // limit 2 gives [m3, m2]. A limit of zero or less, or a null thread, gives an empty
            // list.
            for (int i = thread.size() - 1; i >= 0 && result.size() < limit; i--) {
                result.add(thread.get(i));
            }
        }
        return result;
    }

    /**
     * One conversation's messages, oldest first; null for an unknown conversation.
     */
    public synchronized ArrayList<MessageBean> getThreadMessages(String windowId) {
        List<MessageBean> thread = threads.get(windowId);
        // A copy, so callers may change the list without touching the stored thread; the beans
        // themselves are shared.
        return thread != null ? new ArrayList<>(thread) : null;
    }

    /**
     * The waiting requests to enter the room of a group conversation.
     */
    public ArrayList<MUCInfo> getMucInfos(String windowId) {
        ArrayList<MUCInfo> infos = new ArrayList<>();
        // Reads the waiting requests held by MucInfoHelper, not this repository, so no lock of
        // this object is taken. The room jid match ignores case, and a null window id gives an
        // empty list.
        for (MUCInfo info : MucInfoHelper.getInstance().getRequests()) {
            if (windowId != null && windowId.equalsIgnoreCase(info.getRoomJid())) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Received messages nobody has read yet.
     */
    public synchronized int getUnreadCount() {
        int count = 0;
        for (List<MessageBean> thread : threads.values()) {
            for (MessageBean bean : thread) {
                // Beans the user sent never count, whatever their status.
                if (!bean.isSender() && bean.getStatus() == STATUS_NEW) {
                    count++;
                }
            }
        }
        return count;
    }
}
