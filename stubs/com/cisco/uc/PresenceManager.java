// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: keeps the
// presence of each user in memory and tells the registered listeners of every change.
package com.cisco.uc;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PresenceManager {

    public interface SetPresenceCallback {
        void onPresenceSet(boolean success);
    }

    public interface PresenceNotification {
        void onPresenceChanged(Presence presence);
    }

    private final Map<String, Presence> presences = new ConcurrentHashMap<>();
    private final Set<PresenceNotification> listeners = new CopyOnWriteArraySet<>();

    public Presence getPresence(String userId) {
        Presence presence = presences.get(userId);
        // Do not disturb ends by itself when it expires
        if (presence != null && presence.getExpiresTime() != null
                && presence.getExpiresTime().before(new Date())) {
            presence = new Presence(2, null, null);
            presences.put(userId, presence);
        }
        return presence;
    }

    public void updatePresence(String userId, Presence presence) {
        presences.put(userId, presence);
        for (PresenceNotification listener : listeners) {
            listener.onPresenceChanged(presence);
        }
    }

    /**
     * Sets the user's own presence: do not disturb for the given seconds, or online for 0.
     */
    public void setPresence(String userId, int durationSeconds, SetPresenceCallback callback) {
        Presence presence = durationSeconds > 0
                ? new Presence(4, null, new Date(System.currentTimeMillis() + durationSeconds * 1000L))
                : new Presence(2, null, null);
        updatePresence(userId, presence);
        if (callback != null) {
            callback.onPresenceSet(true);
        }
    }

    public void addListener(PresenceNotification listener) {
        listeners.add(listener);
    }

    public void removeListener(PresenceNotification listener) {
        listeners.remove(listener);
    }

    public void clear() {
        presences.clear();
    }
}
