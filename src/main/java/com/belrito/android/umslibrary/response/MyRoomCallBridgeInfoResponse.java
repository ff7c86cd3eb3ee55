/*
 * Adds one encoded string to the envelope. Decoding is left to the caller, and the string is null
 * when absent.
 */
package com.belrito.android.umslibrary.response;

/**
 * The bridge that calls into the user's own room reach, as Base64 XML.
 */
public class MyRoomCallBridgeInfoResponse extends UMSResponse {

    private String myRoomCallBridgeData;

    public String getMyRoomCallBridgeData() {
        return myRoomCallBridgeData;
    }
}
