/*
 * A lazily created singleton. refresh fetches the subscriber through XsiSessionManager on an IO
 * thread and stores it back on the main thread.
 */
package org.belrito.iris.managers;

import com.belrito.android.logging.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * Keeps the user's XSI services (call forwarding, do not disturb …) up to date.
 */
public class ServiceManager {

    private static final String TAG = "ServiceManager";

    private static ServiceManager instance;

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Reads the user's services from the server again; a failure keeps the ones held.
     */
    public void refresh() {
        // Each call starts an independent request and the subscription is not kept. It cannot be
        // cancelled, and overlapping refreshes store their results in the order they complete.
        XsiSessionManager.getInstance().observeSubscriber()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber -> XsiSessionManager.getInstance().setSubscriber(subscriber),
                        error -> Logger.error(TAG, "Error while refreshing the services", error));
    }
}
