package com.belrito.android.xsilibrary.errors;

/**
 * Base class for all exceptions that indicate an error with the XSI request.
 */
public class XsiException extends Exception {

    public XsiException(String message) {
        super(message);
    }

    /**
     * Leaves the message null.
     */
    public XsiException() {

    }
}
