// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: one
// message of a conversation. Type 1 is a text message.
package com.cisco.uc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message {

    public static final int TYPE_TEXT = 1;

    private final String messageId;
    private final Contact contact;
    private final String messageText;
    private final List<Attachment> attachments;
    private final int type;
    private final Date sentTime;

    public Message(String messageId, Contact contact, String messageText, List<Attachment> attachments, int type,
                   Date sentTime) {
        this.messageId = messageId;
        this.contact = contact;
        this.messageText = messageText;
        this.attachments = attachments != null ? attachments : new ArrayList<>();
        this.type = type;
        this.sentTime = sentTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public Contact getContact() {
        return contact;
    }

    public String getMessageText() {
        return messageText;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public int getType() {
        return type;
    }

    public Date getSentTime() {
        return sentTime;
    }
}
