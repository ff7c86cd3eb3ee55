/*
 * Wraps one Message fixed at construction. getMessage returns that same object, so changes made
 * through it alter the request.
 */
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.Message;

/**
 * Sends one chat or SMS message.
 */
public class SendMessageRequest {

    private final Message message;

    public SendMessageRequest(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
