package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * An XSI document read as its values by element name.
 */
public class XsiData {

    private final Map<String, String> values;

    public XsiData(Map<String, String> values) {
        this.values = values;
    }

    public String get(String name) {
        return values.get(name);
    }
}
