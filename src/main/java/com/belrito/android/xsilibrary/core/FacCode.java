package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * The user's feature access codes, e.g. the call pull code, by name.
 */
public class FacCode extends XsiData {

    public FacCode(Map<String, String> values) {
        super(values);
    }
}
