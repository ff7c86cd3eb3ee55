package com.belrito.android.xsilibrary.errors;

import com.belrito.android.xsilibrary.core.ErrorPayload;

/**
 * Error wrapping an error payload; its message is taken from the payload.
 */
public class ErrorResponseException extends XsiException {

    private ErrorPayload error;

    public ErrorResponseException(ErrorPayload payload) {
        // Throws NullPointerException when the payload is null, before the field is assigned.
        super(payload.getMessage());
        this.error = payload;
    }

    public ErrorPayload getError() {
        return error;
    }
}
