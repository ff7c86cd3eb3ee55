/*
 * Adds one room jid to the envelope, and it is null when the reply omits it.
 */
package com.belrito.android.umslibrary.response;

/**
 * The jid of the room just created.
 */
public class CreateRoomResponse extends UMSResponse {

    private String roomJid;

    public String getRoomJid() {
        return roomJid;
    }
}
