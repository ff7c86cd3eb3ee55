/*
 * Formats phone numbers with Android's PhoneNumberUtils for the default locale's country, falling
 * back to the input unchanged.
 */
package com.belrito.android.format;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Formats phone numbers for display in the device's country convention.
 */
public final class PhoneFormatter {

    private PhoneFormatter() {
    }

    public static String formatNumber(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        // When formatting yields null, the raw number is returned, so non-empty input never comes
        // back null.
        return formatted != null ? formatted : number;
    }
}
