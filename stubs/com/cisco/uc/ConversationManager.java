// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: keeps the
// signed-in user's conversations and their messages in memory and reports each change.
package com.cisco.uc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConversationManager {

    public interface ConversationCreate {
        void onConversationCreated(Conversation conversation);
    }

    public interface ConversationListener {
        void onConversationsChanged();
    }

    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private ConversationListener listener;

    public void setListener(ConversationListener listener) {
        this.listener = listener;
    }

    public synchronized List<Conversation> getConversations() {
        return new ArrayList<>(conversations.values());
    }

    public synchronized Conversation getConversation(String conversationId) {
        return conversations.get(conversationId);
    }

    /**
     * Starts a conversation between the user and the given participants; a one-to-one conversation
     * with the same person is reused. A non-empty body is sent as its first message.
     */
    public void createConversation(Contact self, String title, boolean oneToOne, List<Contact> others,
                                   String body, ConversationCreate callback) {
        Conversation conversation = null;
        synchronized (this) {
            if (oneToOne) {
                for (Conversation existing : conversations.values()) {
                    if (existing.getOneToOne() && existing.getContactList().size() == 2
                            && existing.getContactList().get(1).getEmail().equalsIgnoreCase(others.get(0).getEmail())) {
                        conversation = existing;
                    }
                }
            }
            if (conversation == null) {
                List<Contact> contacts = new ArrayList<>(Arrays.asList(self));
                contacts.addAll(others);
                conversation = new Conversation(UUID.randomUUID().toString(), title, oneToOne, contacts);
                conversations.put(conversation.getConversationId(), conversation);
            }
        }
        if (body != null && !body.isEmpty()) {
            postMessage(conversation.getConversationId(), self, body);
        } else {
            changed();
        }
        if (callback != null) {
            callback.onConversationCreated(conversation);
        }
    }

    /**
     * Adds a text message from the sender; the conversation is made when it does not exist yet.
     */
    public Message postMessage(String conversationId, Contact sender, String text) {
        Conversation conversation;
        synchronized (this) {
            conversation = conversations.get(conversationId);
            if (conversation == null) {
                conversation = new Conversation(conversationId, null, true, new ArrayList<>(Arrays.asList(sender)));
                conversations.put(conversationId, conversation);
            }
        }
        Message message = new Message(UUID.randomUUID().toString(), sender, text, null, Message.TYPE_TEXT, new Date());
        conversation.addMessage(message);
        changed();
        return message;
    }

    public synchronized void removeConversation(String conversationId) {
        conversations.remove(conversationId);
        changed();
    }

    public synchronized void clear() {
        conversations.clear();
    }

    private void changed() {
        if (listener != null) {
            listener.onConversationsChanged();
        }
    }
}
