/*
 * Wraps the system NotificationManager, fetched once at construction from the given context;
 * clearNotifications cancels everything this app has posted, never other apps' entries.
 */
package com.belrito.android.common.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's entries in the status bar.
 */
public class AppNotificationManager {

    private final NotificationManager notificationManager;

    public AppNotificationManager(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Removes all of the app's notifications from the status bar.
     */
    public void clearNotifications() {
        notificationManager.cancelAll();
    }
}
