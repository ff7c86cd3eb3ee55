package org.belrito.iris.contacts;

import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.events.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's notification log: errors and states the user is told of (shown in the notification
 * bar and the side menu banner), at most one per code, and the screens listening for them.
 */
public class ErrorLogManager {

    /**
     * Code of the notifications raised for a request that failed for lack of network (-1).
     */
    private static final int NETWORK_ERROR = -1;

    private static ErrorLogManager instance;

    private final List<AppNotification> notifications = new ArrayList<>();
    private final List<WeakReference<EventListener>> listeners = new ArrayList<>();

    private ErrorLogManager() {
    }

    public static synchronized ErrorLogManager getInstance() {
        if (instance == null) {
            instance = new ErrorLogManager();
        }
        return instance;
    }

    /**
     * Listeners are held weakly, so a screen that goes away drops out by itself. A listener added
     * again is held once.
     */
    public synchronized void addListener(EventListener listener) {
        removeListener(listener);
        listeners.add(new WeakReference<>(listener));
    }

    public synchronized void removeListener(EventListener listener) {
        for (Iterator<WeakReference<EventListener>> it = listeners.iterator(); it.hasNext(); ) {
            EventListener held = it.next().get();
            if (held == null || held == listener) {
                it.remove();
            }
        }
    }

    /**
     * Logs a notification in place of any earlier one of its code and tells the listeners.
     */
    public void addNotification(AppNotification notification) {
        synchronized (this) {
            removeCode(notification.getCode());
            notifications.add(notification);
        }
        for (EventListener listener : liveListeners()) {
            listener.dispatchNotification(notification);
        }
    }

    /**
     * The state a code stands for is over: its notification leaves the log, and with notify set
     * the listeners are told that the log changed.
     */
    public void setErrorState(int code, boolean notify) {
        boolean removed;
        synchronized (this) {
            removed = removeCode(code);
        }
        if (removed && notify) {
            for (EventListener listener : liveListeners()) {
                listener.onEvent();
            }
        }
    }

    /**
     * Failures for lack of network are over once it is back.
     */
    public void onNetworkConnected() {
        setErrorState(NETWORK_ERROR, true);
    }

    public synchronized int getCount() {
        return notifications.size();
    }

    /**
     * The logged notifications, oldest first.
     */
    public synchronized List<AppNotification> getNotifications() {
        return new ArrayList<>(notifications);
    }

    private boolean removeCode(int code) {
        boolean removed = false;
        for (Iterator<AppNotification> it = notifications.iterator(); it.hasNext(); ) {
            if (it.next().getCode() == code) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private synchronized List<EventListener> liveListeners() {
        List<EventListener> live = new ArrayList<>();
        for (Iterator<WeakReference<EventListener>> it = listeners.iterator(); it.hasNext(); ) {
            EventListener listener = it.next().get();
            if (listener == null) {
                it.remove();
            } else {
                live.add(listener);
            }
        }
        return live;
    }
}
