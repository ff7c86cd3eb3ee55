/*
 * Adds the message list to the envelope. The latest time comes from the inherited Status, and the
 * list is null when the reply omits it.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.Message;

import java.util.List;

/**
 * The message changelog: the messages since the requested time. The status gives the time of
 * the latest one.
 */
public class MessageResponse extends UMSResponse {

    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
