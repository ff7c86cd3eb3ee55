package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * The call features the server offers the user (the profile's call capabilities document).
 */
public class CallCapabilities extends XsiData {

    public CallCapabilities(Map<String, String> values) {
        super(values);
    }
}
