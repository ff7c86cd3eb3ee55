package com.belrito.android.xsilibrary.errors;

/**
 * The server could not be reached at all (no connection, unknown host, timeout).
 */
public class NetworkException extends RequestException {

    public NetworkException(String reason) {
        super(reason);
    }
}
