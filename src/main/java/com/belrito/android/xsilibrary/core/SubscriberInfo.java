package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * The subscriber's details as the server keeps them.
 */
public class SubscriberInfo extends XsiData {

    public SubscriberInfo(Map<String, String> values) {
        super(values);
    }
}
