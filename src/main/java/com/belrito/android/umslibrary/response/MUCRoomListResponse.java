/*
 * Adds a list of room jids to the envelope; it is null, not empty, when the reply has none.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The jids of the rooms the user is in now.
 */
public class MUCRoomListResponse extends UMSResponse {

    private List<String> rooms;

    public List<String> getRooms() {
        return rooms;
    }
}
