package org.belrito.iris.events;

import org.belrito.iris.datamodel.AppNotification;

/**
 * Receives the app notifications that ErrorLogManager records, so a screen can show them while it
 * is in front.
 */
public interface EventListener {

    /**
     * Called for every notification added to the log. May arrive off the UI thread.
     */
    void dispatchNotification(AppNotification appNotification);

    /**
     * A plain event without data. Nothing is done by default.
     */
    default void onEvent() {
    }
}
