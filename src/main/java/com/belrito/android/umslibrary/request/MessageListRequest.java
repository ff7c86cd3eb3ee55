/*
 * The sender and the list of MessageId entries are set separately, and each entry wraps one id
 * string.
 */
package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Marks messages of one sender as read. A sender of "all" with the id "0" marks every message.
 */
public class MessageListRequest {

    private String from;
    private List<MessageId> messages;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMessages(List<MessageId> messages) {
        this.messages = messages;
    }

    /**
     * Static, so ids can be built without an enclosing request. Each id is fixed at construction.
     */
    public static class MessageId {

        private final String id;

        public MessageId(String id) {
            this.id = id;
        }
    }
}
