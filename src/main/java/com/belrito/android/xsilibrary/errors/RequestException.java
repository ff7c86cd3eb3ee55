package com.belrito.android.xsilibrary.errors;

/**
 * The request did not get through to the server, or the server's answer could not be read.
 * Callers report it with code -1, as they do CommunicationException.
 */
public class RequestException extends CommunicationException {

    private final String reason;

    public RequestException(String reason) {
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        return reason;
    }
}
