package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * The user's calling line information.
 */
public class CallInfo extends XsiData {

    public CallInfo(Map<String, String> values) {
        super(values);
    }
}
