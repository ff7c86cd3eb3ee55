package com.belrito.android.xsilibrary.core;

/**
 * The error document an XSI server sends: its summary and its error code.
 */
public class ErrorPayload {

    private final String message;
    private final int code;

    public ErrorPayload(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
