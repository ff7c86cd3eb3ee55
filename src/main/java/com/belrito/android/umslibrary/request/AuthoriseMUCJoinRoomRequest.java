package com.belrito.android.umslibrary.request;

/**
 * Asks the room owner to let the signed-in user join a moderated room.
 */
public class AuthoriseMUCJoinRoomRequest {
}
