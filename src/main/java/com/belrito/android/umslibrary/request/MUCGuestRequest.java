/*
 * The nickname sits in a final field fixed at construction, and nothing here reads it back.
 */
package com.belrito.android.umslibrary.request;

/**
 * Answers a request to enter a room: the nickname the guest or subscriber asked to enter with.
 */
public class MUCGuestRequest {

    private final String nick;

    public MUCGuestRequest(String nick) {
        this.nick = nick;
    }
}
