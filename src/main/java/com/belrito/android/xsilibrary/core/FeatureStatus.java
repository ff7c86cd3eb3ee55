package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * The settings of one user service, e.g. whether it is active.
 */
public class FeatureStatus extends XsiData {

    public FeatureStatus(Map<String, String> values) {
        super(values);
    }
}
