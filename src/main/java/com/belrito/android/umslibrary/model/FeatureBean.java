/*
 * Gson-filled holder for two lists of named feature flags, one system-wide and one for the domain;
 * it offers getters only.
 */
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

/**
 * The server's feature lists from the version response: system-wide and domain features.
 */
public class FeatureBean {

    /**
     * Either list is null when the response omits it.
     */
    private ArrayList<Feature> system;
    private ArrayList<Feature> domain;

    public ArrayList<Feature> getSystem() {
        return system;
    }

    public ArrayList<Feature> getDomain() {
        return domain;
    }

    /**
     * One named feature. A feature can be enabled for the deployment but not active yet.
     */
    public static class Feature {

        private String name;
        /**
         * enabled and active are separate flags, each false when absent, so a feature missing a
         * flag counts as off for that flag.
         */
        private boolean enabled;
        private boolean active;

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isActive() {
            return active;
        }
    }
}
