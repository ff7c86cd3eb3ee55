/*
 * Keeps one ServerConfigItem per feature id in a shared singleton, creating each on first ask with
 * its enabled flag read from the session's subscriber. A caller gets an item and passes it to
 * requestFeature, which marks it pending and starts a thread running loadFeature. That method
 * fetches by id, stores the result under the manager's lock and then notifies every registered
 * ContentObserver with the URI that changeUri picks. A generation counter, raised by logout, makes
 * any request begun before sign-out drop its result silently, while restart returns every item to
 * no data and state 0.
 */
package org.belrito.iris.contacts;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.SparseArray;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ServiceInfo;
import com.belrito.android.xsilibrary.errors.XsiException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.ServiceInfoCache;

/**
 * The server-side settings of the signed-in user, one item per feature id (the ids of
 * ServiceInfo): whether the user has the feature, and its data once requested from the XSI
 * server. A request runs on its own thread and ends with a change on an "observer:" URI sent to
 * the registered observers: "calllogs_update" for the call logs (217, 218), "callsettingsCompleted"
 * for the call settings (207), "serverconfig/<id>" for the others, and "dismissprogress" when a
 * request fails.
 */
public class BwksManager {

    private static final String TAG = "BwksManager";

    private static BwksManager instance;

    /**
     * Guarded by the manager's lock. Items are never removed, so a reference a caller holds stays
     * the live item for its id.
     */
    private final SparseArray<ServerConfigItem<?>> items = new SparseArray<>();
    /**
     * Guarded by its own monitor, apart from the manager's lock. registerObserver's contains check
     * keeps each observer in the list once.
     */
    private final List<ContentObserver> observers = new ArrayList<>();
    /**
     * Raised only by logout. loadFeature reads it before the fetch and compares it afterwards, so
     * results from an earlier session are discarded.
     */
    private long generation;

    private BwksManager() {
    }

    public static synchronized BwksManager getInstance() {
        if (instance == null) {
            instance = new BwksManager();
        }
        return instance;
    }

    /**
     * One feature: whether the user has it, where its request stands (0 none, 1 pending, 2 loaded,
     * 3 failed) and the data it loaded.
     */
    public static class ServerConfigItem<T> {
        private final int id;
        /**
         * Atomic because worker threads write it while callers read it without the manager's lock.
         */
        private final AtomicLong requestState = new AtomicLong(0L);
        private volatile boolean enabled;
        private volatile T data;
        private String source;

        ServerConfigItem(int id) {
            this.id = id;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public AtomicLong getRequestState() {
            return requestState;
        }

        /**
         * Marks a request as pending before it is sent, so a second one is not started meanwhile.
         */
        public void prepareRequest() {
            requestState.set(1L);
        }

        public boolean hasData() {
            return data != null;
        }

        public T getData() {
            return data;
        }

        /**
         * Who asked for the request, for the log.
         */
        public void setSource(String source) {
            this.source = source;
        }
    }

    /**
     * The item for a feature id, its enabled flag taken from the subscriber's services.
     */
    public synchronized ServerConfigItem<?> getServerConfigItem(int featureId) {
        ServerConfigItem<?> item = items.get(featureId);
        if (item == null) {
            item = new ServerConfigItem<>(featureId);
            items.put(featureId, item);
            // The flag is computed only here, on creation. refresh is what re-reads it for
            // existing items.
            item.enabled = isAssigned(featureId);
        }
        return item;
    }

    /**
     * Reads again from the subscriber's services which features the user has.
     */
    public synchronized void refresh() {
        for (int i = 0; i < items.size(); i++) {
            // keyAt(i) is the feature id, the same value as the item's own id.
            items.valueAt(i).enabled = isAssigned(items.keyAt(i));
        }
    }

    /**
     * Forgets what was loaded, so the next request of each feature goes to the server.
     */
    public synchronized void restart() {
        for (int i = 0; i < items.size(); i++) {
            ServerConfigItem<?> item = items.valueAt(i);
            item.data = null;
            item.requestState.set(0L);
        }
    }

    private static boolean isAssigned(int featureId) {
        XsiSessionManager session = XsiSessionManager.getInstance();
        // With no session, every feature counts as not assigned.
        if (session == null) {
            return false;
        }
        // The subscriber must be loaded before getSubscriber is read, or the flag would come from
        // a missing subscriber.
        session.ensureSubscriberLoaded();
        ServiceInfo subscriber = session.getSubscriber();
        return subscriber != null && subscriber.isFeatureEnabled(featureId);
    }

    /**
     * Loads the item's data from the XSI server on a new thread and tells the observers.
     */
    public void requestFeature(final ServerConfigItem<?> item) {
        // Set on the calling thread before the worker starts, so a caller checking the state right
        // after this returns already sees 1.
        item.prepareRequest();
        Logger.debug(TAG, "Request " + item.id + (item.source != null ? " from " + item.source : ""));
        new Thread(() -> loadFeature(item), "BwksRequest" + item.id).start();
    }

    @SuppressWarnings("unchecked")
    private void loadFeature(ServerConfigItem item) {
        final long gen;
        synchronized (this) {
            // Taken before the network call so a logout during the fetch can be detected
            // afterwards.
            gen = generation;
        }
        try {
            XsiSessionManager session = XsiSessionManager.getInstance();
            session.initFromPreferences();
            if (session.getLoginInfo() == null) {
                throw new XsiException("Not signed in");
            }
            XsiRequestManager xsi = session.getXsiRequestManager(session.getLoginInfo());
            Object result;
            // Ids 217 and 218 both load the call logs, 207 the service info, and 208 the mobility
            // number. Any other id asks for its own feature status, so 208's result is still
            // announced on observer:serverconfig/208.
            switch (item.id) {
                case 217:
                case 218:
                    result = xsi.fetchCallLogs();
                    break;
                case 207:
                    result = xsi.fetchServiceInfo();
                    break;
                case 208:
                    result = xsi.fetchMobilityNumber();
                    break;
                default:
                    result = xsi.fetchFeatureStatus(item.id);
                    break;
            }
            synchronized (this) {
                // The check and the store share one lock so logout cannot come between them. For
                // example, gen is read as 3 and logout raises generation to 4: the result is
                // dropped, the item keeps state 0 from restart, and no observer hears of it.
                if (gen != generation) {
                    return;
                }
                // The service info result also replaces the session's subscriber and the cache,
                // which later isAssigned and refresh calls read.
                if (item.id == 207) {
                    ServiceInfoCache.store((ServiceInfo) result);
                    session.setSubscriber((ServiceInfo) result);
                }
                item.data = result;
                item.requestState.set(2L);
            }
            // Sent after the lock is released, so observers are not called while the manager is
            // locked.
            dispatchChange(false, Uri.parse(changeUri(item.id)));
        } catch (XsiException e) {
            Logger.error(TAG, "Request " + item.id + " failed", e);
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                // Failure is state 3. Observers get only the shared dismissprogress URI, which
                // does not name the feature.
                item.requestState.set(3L);
            }
            dispatchChange(false, Uri.parse("observer:dismissprogress"));
        }
    }

    private static String changeUri(int featureId) {
        switch (featureId) {
            case 217:
            case 218:
                return "observer:calllogs_update";
            case 207:
                return "observer:callsettingsCompleted";
            default:
                return "observer:serverconfig/" + featureId;
        }
    }

    public void registerObserver(ContentObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void dispatchChange(boolean selfChange, Uri uri) {
        List<ContentObserver> targets;
        synchronized (observers) {
            // Copied under the lock and called outside it, so an observer can unregister itself
            // from its own callback.
            targets = new ArrayList<>(observers);
        }
        for (ContentObserver observer : targets) {
            observer.dispatchChange(selfChange, uri);
        }
    }

    /**
     * The dial option to fall back to: the first method the user may use, in the order
     * call-through (0), callback (1), native (2); -1 when none.
     */
    public int getDefaultOutgoingOption() {
        // The order sets precedence. With call-through off and callback on, the result is 1
        // whatever the native flag holds.
        if (PreferenceUtil.getUserBoolean("callthrough_options", false)) {
            return 0;
        } else if (PreferenceUtil.getUserBoolean("callback_options", false)) {
            return 1;
        } else if (PreferenceUtil.getUserBoolean("native_calling_options", false)) {
            return 2;
        }
        return -1;
    }

    /**
     * Forgets the remembered outgoing call option if it is this one.
     */
    public void clearCallOption(int option) {
        // If the stored option is 1, clearCallOption(1) resets it to -1, while clearCallOption(2)
        // leaves it at 1.
        if (PreferenceUtil.getUserInt("lastOutgoingCallOption", -1) == option) {
            PreferenceUtil.setUserInt("lastOutgoingCallOption", -1);
        }
    }

    /**
     * Signs the user out of the app; the server settings are loaded again at the next sign-in.
     */
    public void logout(Activity activity) {
        synchronized (this) {
            // Raised before restart, so a request finishing after this point is discarded instead
            // of refilling the cleared data.
            generation++;
        }
        restart();
        ((IrisApp) activity.getApplication()).signOut(false, (BaseActivity) activity);
    }
}
