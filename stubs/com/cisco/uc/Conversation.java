// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: a one-to-one
// or group conversation with its participants and messages, oldest message first.
package com.cisco.uc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {

    private final String conversationId;
    private final String title;
    private final boolean oneToOne;
    private final List<Contact> contactList;
    private final List<Message> messages = new ArrayList<>();
    private Date lastReadableActivityDate;

    public Conversation(String conversationId, String title, boolean oneToOne, List<Contact> contactList) {
        this.conversationId = conversationId;
        this.title = title;
        this.oneToOne = oneToOne;
        this.contactList = contactList;
        this.lastReadableActivityDate = new Date();
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getTitle() {
        return title;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    public List<Contact> getContactList() {
        return contactList;
    }

    public Date getLastReadableActivityDate() {
        return lastReadableActivityDate;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * Appends a message; a text message also moves the last activity date to its sent time.
     */
    public synchronized void addMessage(Message message) {
        messages.add(message);
        if (message.getType() == Message.TYPE_TEXT && message.getSentTime() != null) {
            lastReadableActivityDate = message.getSentTime();
        }
    }
}
