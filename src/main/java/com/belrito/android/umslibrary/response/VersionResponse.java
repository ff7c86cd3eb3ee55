package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.FeatureBean;

/**
 * The server's version check: the features it offers.
 */
public class VersionResponse extends UMSResponse {

    private FeatureBean features;

    public FeatureBean getFeatures() {
        return features;
    }
}
