package com.belrito.android.umslibrary.response;

/**
 * The server's answer to the push registration of this device: only its status.
 */
public class RegistrationResponse extends UMSResponse {
}
