package com.belrito.android.umslibrary.response;

/**
 * The server's answer to a sent message: only its status.
 */
public class SendMessageResponse extends UMSResponse {
}
