package com.belrito.android.xsilibrary.crypto;

/**
 * Cleans a value before it goes into an address: null becomes "", surrounding blanks go, and the
 * ";" that separates a SIP URI's parts is removed.
 */
public final class InputSanitizer {

    private InputSanitizer() {
    }

    public static String sanitize(String value) {
        return value == null ? "" : value.trim().replace(";", "");
    }
}
