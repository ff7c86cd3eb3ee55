/*
 * The application object. At start it wires the shared managers to the application context and
 * creates the one AppInitializer and NotificationManager that screens share. It opens
 * CallLogDatabase on first request and signs the user out. AvatarCache casts the application
 * context to this class to reach the database.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginFlags;
import org.belrito.iris.util.LoginNavigator;
import org.belrito.iris.util.PreferenceUtil;

import org.belrito.iris.datamodel.db.CallLogDatabase;

/**
 * The application. It joins the app's parts at start, holds the app's database (opened on first
 * use) and the login side, and signs the user out.
 */
public class IrisApp extends Application {

    private CallLogDatabase database;
    private AppInitializer appInitializer;
    private NotificationManager notificationManager;

    /**
     * Joins the app's parts to the application context before any screen starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // These run before any activity exists, so every manager already has a context when the
        // first screen asks for it.
        AppUtils.init(this);
        XsiSessionManager.init(this);
        HttpManager.setContext(this);
        appInitializer = new AppInitializer();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public AppInitializer getAppInitializer() {
        return appInitializer;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Lets the next home screen start a fast login again.
     */
    public void clearPendingState() {
        LoginFlags.fastLoginStarted.set(false);
    }

    /**
     * Signs the user out and opens the login screen; the next launch no longer signs in by
     * itself. With networkError the device is not unregistered from messaging first.
     */
    public void signOut(boolean networkError, Activity activity) {
        clearPendingState();
        // Turned off before the logout starts, so the next launch goes to the login screen even if
        // the logout does not finish.
        PreferenceUtil.setBooleanValue("autoLogin", false);
        AppUtils.setSessionValid(false);
        if (networkError) {
            // On a network error the server call is skipped. Only the in-memory state is dropped,
            // and the login screen opens directly.
            resetCaches();
            LoginNavigator.navigateToLogin(activity);
        } else {
            HttpManager.getInstance().logout(activity);
        }
    }

    /**
     * Drops what the signed-out session held in memory.
     */
    public void resetCaches() {
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        ScfModuleManager.resetCache();
        AppUtils.clearCache();
    }

    public synchronized CallLogDatabase getDatabase() {
        // The method is synchronized, so two threads asking at the same time cannot open two
        // databases.
        if (database == null) {
            database = new CallLogDatabase(this);
        }
        return database;
    }
}
