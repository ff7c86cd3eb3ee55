/*
 * Lazily created singleton that holds feature switches taken from a VersionResponse. applyFeatures
 * walks the system list and then the domain list, matching each exact feature name and storing its
 * enabled state. Unknown names are ignored, and flags not named keep their previous values.
 * "presence subscription" appears in both lists, so a domain entry overrides a system one. reset
 * drops the instance, so the next getInstance starts with every flag false.
 */
package org.belrito.iris.contacts;

import com.belrito.android.umslibrary.model.FeatureBean;
import com.belrito.android.umslibrary.response.VersionResponse;

import java.util.ArrayList;

public class FeatureFlags {
    private static FeatureFlags instance;

    /**
     * Every flag starts false, and applyFeatures only overwrites the flags whose names appear in
     * the response.
     */
    private boolean presenceAggregation = false;
    private boolean enhancedPushRegistration = false;
    private boolean presenceAggregationV3 = false;
    private boolean moderatedMyRoom = false;
    private boolean presenceSubscription = false;
    private boolean noSubscription = false;
    private boolean personalAssistant;
    private boolean personalAssistantPushNotifications;

    /**
     * Creates the instance on the first call, and again on the first call after reset().
     */
    public static FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }

        return instance;
    }

    private FeatureFlags() {
    }

    public void applyFeatures(final VersionResponse versionResponse) {
        // A null response or feature set leaves every flag unchanged.
        if (versionResponse == null || versionResponse.getFeatures() == null) {
            return;
        }

        // System Features
        final ArrayList<FeatureBean.Feature> systemFeatures = versionResponse.getFeatures().getSystem();
        if (systemFeatures != null) {
            for (final FeatureBean.Feature feature : systemFeatures) {
                if (feature == null) {
                    continue;
                }

                final boolean hasFeature = feature.isEnabled();
                // Type
                switch (feature.getName()) {
                    case "presence aggregation":
                        presenceAggregation = hasFeature;
                        break;
                    case "enhanced push registration":
                        enhancedPushRegistration = hasFeature;
                        break;
                    case "presence aggregation v3":
                        presenceAggregationV3 = hasFeature;
                        break;
                    case "presence subscription":
                        presenceSubscription = hasFeature;
                        break;
                    case "personal assistant":
                        // Unlike the other flags, this one needs the feature to be both enabled
                        // and active.
                        personalAssistant = hasFeature && feature.isActive();
                        break;
                    case "personal assistant push notifications":
                        personalAssistantPushNotifications = hasFeature;
                        break;
                    default:
                        break;
                }
            }
        }

        final ArrayList<FeatureBean.Feature> domainFeatures = versionResponse.getFeatures().getDomain();
        if (domainFeatures != null) {
            for (final FeatureBean.Feature feature : domainFeatures) {
                if (feature == null) {
                    continue;
                }

                final boolean hasFeature = feature.isEnabled();
                // Type
                switch (feature.getName()) {
                    case "moderated myroom":
                        moderatedMyRoom = hasFeature;
                        break;
                    case "no sub":
                        noSubscription = hasFeature;
                        break;
                    // The domain list runs after the system list, so this value replaces one set
                    // from the system list during the same call.
                    case "presence subscription":
                        presenceSubscription = hasFeature;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public boolean getPresenceAggregation() {
        return presenceAggregation;
    }

    public boolean getEnhancedPushRegistration() {
        return enhancedPushRegistration;
    }

    public boolean getPresenceAggregationV3() {
        return presenceAggregationV3;
    }


    public boolean isModeratedMyRoom() {
        return moderatedMyRoom;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Both switches must be on; for example "no sub" enabled and "presence subscription" disabled
     * gives false.
     */
    public boolean canUsePresenceSubscription() {
        return noSubscription && presenceSubscription;
    }

    public boolean isPersonalAssistant() {
        return personalAssistant;
    }

    public boolean isPersonalAssistantPushNotifications() {
        return personalAssistantPushNotifications;
    }
}
