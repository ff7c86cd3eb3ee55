package com.belrito.android.umslibrary.response;

/**
 * The server's answer to publishing the user's vCard: only its status.
 */
public class SetVCardResponse extends UMSResponse {
}
