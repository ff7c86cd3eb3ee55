/*
 * Config section telling which components a deployment includes and where the user lands; Gson
 * fills it and the getters only read.
 */
package com.belrito.android.umslibrary.model;

import java.util.List;

/**
 * The deployment part of the config: which components (messaging, calling …) the deployment
 * has, the screen the user lands on, and the web link a web landing page opens.
 */
public class DeploymentModel {

    /**
     * The screens a user can land on. The ordinal is what the landing page preference stores.
     */
    public enum TargetType {
        /**
         * The order of the constants carries meaning: a stored ordinal of 0 means MESSAGING, so
         * inserting or reordering constants changes what stored preferences decode to.
         */
        MESSAGING,
        WEB_VIEW,
        RECENT_CALLS,
        DIAL_PAD
    }

    private List<String> components;
    private TargetType landingPage;
    private LinkBean.Link landingPageLink;

    /**
     * The screen the user lands on; null when the config names none.
     */
    public TargetType getLandingPage() {
        return landingPage;
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }

    /**
     * Without a component list, every component counts as given by defaultValue.
     */
    public boolean isComponentPresent(String name, boolean defaultValue) {
        // For example, with components ["Messaging"], isComponentPresent("messaging", false) is
        // true because matching ignores case. With no list the answer is defaultValue, and with an
        // empty list it is false; null entries are skipped.
        if (components == null) {
            return defaultValue;
        }
        for (String component : components) {
            if (component != null && component.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
