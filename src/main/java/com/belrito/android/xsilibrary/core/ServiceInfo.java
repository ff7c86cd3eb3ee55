package com.belrito.android.xsilibrary.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The services assigned to the user, by their XSI names. The app asks for them by feature id;
 * FEATURES gives the service each id stands for.
 */
public class ServiceInfo {

    private static final Map<Integer, String> FEATURES = new HashMap<>();

    static {
        FEATURES.put(200, "Do Not Disturb");
        FEATURES.put(201, "Call Forwarding Always");
        FEATURES.put(206, "Calling Line ID Delivery Blocking");
        FEATURES.put(207, "Remote Office");
        FEATURES.put(208, "BroadWorks Mobility");
        FEATURES.put(209, "BroadWorks Anywhere");
        FEATURES.put(210, "Shared Call Appearance");
        FEATURES.put(217, "Basic Call Logs");
        FEATURES.put(218, "Enhanced Call Logs");
    }

    private final Set<String> services;

    public ServiceInfo(Set<String> services) {
        this.services = new HashSet<>(services);
    }

    /**
     * The XSI name of a feature id, or null for an unknown id.
     */
    public static String getServiceName(int featureId) {
        return FEATURES.get(featureId);
    }

    /**
     * Whether a service, by its XSI name, is assigned.
     */
    public boolean hasService(String name) {
        return services.contains(name);
    }

    public boolean isFeatureEnabled(int featureId) {
        String name = FEATURES.get(featureId);
        return name != null && services.contains(name);
    }
}
