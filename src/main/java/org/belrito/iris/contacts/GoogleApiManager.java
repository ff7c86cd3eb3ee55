/*
 * Keeps one shared cache of presence beans by jid and stores the location mode in the user's
 * preferences. The cache is filled from the user's own presence updates and from presence-info
 * responses. The user's own bean is held both in ownPresence and in the jid map, so updatePresence
 * and clearPresence keep the two in step. Lookups such as findPresenceBean read only the cache,
 * while resolveParticipants answers from the cache at once and lets the server's answer refresh it
 * later. All access to the map and the own bean goes through this object's monitor.
 */
package org.belrito.iris.contacts;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Presence of the user and of the user's contacts, as the messaging server last reported it, and
 * how the user's location is set: by hand, or automatically through the Google API client.
 */
public class GoogleApiManager {

    /**
     * How the user's presence location is set.
     */
    public enum LocationMode {
        AUTOMATIC_LOCATION,
        MANUAL_LOCATION
    }

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one instance and
     * therefore one cache.
     */
    private static GoogleApiManager instance;

    /**
     * Keyed by jid; a later bean for the same jid replaces the earlier one. Guarded by this
     * object's lock.
     */
    private final Map<String, PresenceBean> presences = new HashMap<>();
    private GoogleApiClient apiClient;
    private PresenceBean ownPresence;
    private boolean presenceRefreshed;

    private GoogleApiManager() {
    }

    public static synchronized GoogleApiManager getInstance() {
        if (instance == null) {
            instance = new GoogleApiManager();
        }
        return instance;
    }

    /**
     * The connected client the automatic location mode reads the device's location through.
     */
    public void setApiClient(GoogleApiClient client) {
        apiClient = client;
    }

    public LocationMode getMode() {
        // The stored name goes back through valueOf, so a stored value that names no constant
        // makes valueOf throw IllegalArgumentException; with nothing stored the mode is
        // MANUAL_LOCATION.
        return LocationMode.valueOf(PreferenceUtil.getUserString("LOCATION_MODE",
                LocationMode.MANUAL_LOCATION.name()));
    }

    public void setMode(LocationMode mode) {
        PreferenceUtil.setUserString("LOCATION_MODE", mode.name());
    }

    // OWN PRESENCE

    /**
     * The user's presence as the server has it, aggregated over the user's devices.
     */
    public synchronized void updatePresence(PresenceBean presence) {
        ownPresence = presence;
        // A bean without a jid still becomes the own presence but is not put in the map, so jid
        // lookups will not find it.
        if (!TextUtils.isEmpty(presence.getJid())) {
            presences.put(presence.getJid(), presence);
        }
    }

    /**
     * Set once the user's own presence has been loaded from the server since sign-in.
     */
    public synchronized void setPresenceRefresh(boolean refreshed) {
        presenceRefreshed = refreshed;
    }

    /**
     * The user's presence was deleted on the server.
     */
    public synchronized void clearPresence() {
        // The map entry under the old own jid is removed before the reference is dropped, so
        // lookups by that jid stop returning the cleared presence.
        if (ownPresence != null && !TextUtils.isEmpty(ownPresence.getJid())) {
            presences.remove(ownPresence.getJid());
        }
        ownPresence = null;
    }

    /**
     * The show value the server aggregated for the user, to send in place of the bean's own; null
     * while none is known.
     */
    public static String getAggregatedPresence(PresenceBean bean) {
        GoogleApiManager manager = getInstance();
        synchronized (manager) {
            // Read under the manager's lock so it sees the value updatePresence or clearPresence
            // last wrote.
            return manager.ownPresence != null ? manager.ownPresence.getShow() : null;
        }
    }

    // CONTACTS' PRESENCE

    public synchronized PresenceBean getPresenceBean(String jid) {
        return jid != null ? presences.get(jid) : null;
    }

    /**
     * The known presence of a stored contact, by its IMP id, user id or contact id; fallback when
     * none is known.
     */
    public synchronized PresenceBean findPresenceBean(Contact2 contact, PresenceBean fallback) {
        if (contact != null) {
            // Ids are tried in this order and the first with a cached bean wins; a null id gives
            // null from getPresenceBean and the next id is tried. Example: no bean under the IMP
            // id but one under the user id returns the user id's bean, even if the contact id also
            // has one.
            for (String id : new String[]{contact.getImpId(), contact.getUserId(), contact.getContactId()}) {
                PresenceBean presence = getPresenceBean(id);
                if (presence != null) {
                    return presence;
                }
            }
        }
        return fallback;
    }

    /**
     * The known presence of the contacts now, and a request for their current presence, whose
     * answer goes to the callback.
     */
    public List<PresenceBean> fetchPresence(List<Contact2> contacts, Callback<PresenceInfoResponse> callback) {
        List<String> jids = new ArrayList<>();
        for (Contact2 contact : contacts) {
            // The IMP id is preferred, and the contact id stands in only when the IMP id is null
            // or empty; a contact with neither is left out of the request.
            String jid = !TextUtils.isEmpty(contact.getImpId()) ? contact.getImpId() : contact.getContactId();
            if (!TextUtils.isEmpty(jid)) {
                jids.add(jid);
            }
        }
        return resolveParticipants(jids, callback);
    }

    /**
     * The known presence of these jids now, and a request for their current presence; the answer
     * is kept here and then handed to the callback.
     */
    public List<PresenceBean> resolveParticipants(List<String> jids, final Callback<PresenceInfoResponse> callback) {
        List<PresenceBean> known = new ArrayList<>();
        // Only the cache lookup holds the lock; the network request starts outside it. A jid
        // listed twice that has a cached bean appears twice in the result.
        synchronized (this) {
            for (String jid : jids) {
                PresenceBean presence = presences.get(jid);
                if (presence != null) {
                    known.add(presence);
                }
            }
        }
        // The returned list reflects the cache before this request; callers get the fresh presence
        // only through the callback.
        HttpManager.getInstance().getPresenceInfo(jids, new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse body = response.body();
                if (body != null && body.getUsers() != null) {
                    // The response's beans are merged into the cache before the caller's callback
                    // runs, so getPresenceBean inside onResponse already sees them; beans with no
                    // jid are skipped.
                    synchronized (GoogleApiManager.this) {
                        for (PresenceBean presence : body.getUsers()) {
                            if (presence != null && !TextUtils.isEmpty(presence.getJid())) {
                                presences.put(presence.getJid(), presence);
                            }
                        }
                    }
                }
                // The caller's callback gets every response, including ones with no body or no
                // users, which leave the cache as it was.
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                // A failed request leaves the cache unchanged and is passed on as it came.
                callback.onFailure(call, t);
            }
        });
        return known;
    }
}
