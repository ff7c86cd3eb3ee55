/*
 * Null-safe text accessor: a null message and a null text both give "", so callers never receive
 * null.
 */
package com.belrito.android.common.ui;

import android.content.Context;

import com.cisco.uc.Message;

/**
 * The text a message shows: its markup text, or "" when it has none.
 */
public final class MessageText {

    private MessageText() {
    }

    public static String extract(Message message, Context context) {
        return message == null || message.getMessageText() == null ? "" : message.getMessageText();
    }
}
