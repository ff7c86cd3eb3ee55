package com.belrito.android.umslibrary.request;

/**
 * Joins a room as the signed-in user. The server takes the user from the credentials.
 */
public class MUCJoinRoomRequest {
}
