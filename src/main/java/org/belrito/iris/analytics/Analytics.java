/*
 * Writes usage events, screens, calls and deep links to the app log through one shared instance.
 * trackScreen sets the current screen name, which every later event and call line reports.
 * setCallSource overrides that name for the next trackCall only.
 */
package org.belrito.iris.analytics;

import com.belrito.android.logging.Logger;

/**
 * Records usage events and screens in the app log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;
    private final DeepLinkTracker deepLinkTracker = new DeepLinkTracker();
    /**
     * The last screen set. It prints as "null" in log lines until a screen has been set.
     */
    private String screenName;
    private String callSource;

    private Analytics() {
    }

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(String event) {
        Logger.info(TAG, "event: " + event + " on " + screenName);
    }

    public void logEvent(String category, String action) {
        Logger.info(TAG, "event: " + category + " / " + action + " on " + screenName);
    }

    public void trackEvent(String event) {
        logEvent(event);
    }

    public void trackScreen(String screen) {
        setScreenName(screen);
        Logger.info(TAG, "screen: " + screen);
    }

    public void setScreenName(String screen) {
        screenName = screen;
    }

    /**
     * The source of the next call, reported with it and then cleared.
     */
    public void setCallSource(String source) {
        callSource = source;
    }

    public void trackCall(String type) {
        // Example: after setCallSource("dialpad") on screen "Contacts", the next call line ends
        // "from dialpad" and the one after it ends "from Contacts", because the source is cleared
        // below.
        Logger.info(TAG, "call: " + type + " from " + (callSource != null ? callSource : screenName));
        callSource = null;
    }

    public void trackCallback(String type) {
        Logger.info(TAG, "callback: " + type + " from " + screenName);
    }

    public void trackGroupMemberRemoved() {
        logEvent("Groups", "member removed");
    }

    public DeepLinkTracker getDeepLinkTracker() {
        return deepLinkTracker;
    }

    /**
     * Records each deep link opened and how it was handled.
     */
    public static class DeepLinkTracker {
        public void trackDeepLink(String uri, String result) {
            Logger.info(TAG, "deep link: " + uri + " -> " + result);
        }
    }
}
