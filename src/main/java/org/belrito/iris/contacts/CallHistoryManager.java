/*
 * Keeps the app's call history state in a singleton that is created on first use. requestCallLogs
 * asks BwksManager to fetch call log data, at most once a minute unless the request is forced.
 * syncCallLogsToDatabase copies the fetched CallLogs into CallLogDatabase on a new thread, and
 * getCallLogs reads them back. Both the fetch and the sync use the feature item chosen by
 * findCallLogFeature. Progress and completion reach observers as observer: URIs dispatched through
 * BwksManager, not as return values. A separate map caches contact details by address; putEntry
 * fills it, getEntry looks it up, and a non-empty getCallLogs result clears it.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.CallLogItem;
import com.belrito.android.xsilibrary.core.CallLogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

public class CallHistoryManager {
    private Context context;
    /**
     * Contact details keyed by address. Keys passed to putEntry must use the form getEntry
     * derives, and getEntry strips separators from phone numbers, so a key such as "555-1234" is
     * never matched; the lookup uses "5551234".
     */
    private HashMap<String, ContactEntry> entries = new HashMap<>();
    /**
     * -1 means no request has been made yet, and requestCallLogs treats that as due for a fetch.
     */
    private long lastSyncTime = -1L;

    private static CallHistoryManager instance;

    private CallHistoryManager(Context context) {
        this.context = context;
    }

    /**
     * Builds the instance with AppUtils' application context on first use; after resetInstance the
     * next call builds a fresh one with an empty cache and no sync time.
     */
    public static CallHistoryManager getInstance() {
        if (instance == null) {
            instance = new CallHistoryManager(AppUtils.getAppContext());
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Returns an item only if it exists and is enabled; null means neither item is usable, and
     * both callers treat that as no call log data.
     */
    private BwksManager.ServerConfigItem<?> findCallLogFeature() {
        BwksManager.ServerConfigItem<?> data;
        // feature 218 takes precedence over feature 217
        data = BwksManager.getInstance().getServerConfigItem(218);
        if (data != null && data.isEnabled()) {
            return data;
        }
        data = BwksManager.getInstance().getServerConfigItem(217);
        return (data != null && data.isEnabled()) ? data : null;
    }

    public void requestCallLogs(boolean forcedTrigger) {
        boolean loadData;
        BwksManager.ServerConfigItem<?> feature = findCallLogFeature();
        //do nothing if data is not available.
        if (feature != null) {
            // A request state of 1 is logged as pending, so no second request goes out while that
            // state holds.
            if (feature.getRequestState().get() == 1L) {
                loadData = false;
                Logger.debug("CallHistoryManager", "Call log data request is pending");
            } else if (lastSyncTime == -1L || System.currentTimeMillis() - lastSyncTime >= 60000L || forcedTrigger) {
                //request for fetching data, if its not loaded once, its loaded 1 min ago or it is forced
                lastSyncTime = System.currentTimeMillis();
                // The time stamp set just above starts the one-minute window when the request is
                // sent. For example, a call 30000 ms later without force gives 30000 < 60000 and
                // takes the else branch below, while forcedTrigger skips the time check.
                loadData = true;
                Logger.debug("CallHistoryManager", "Requesting for Call log data");
                feature.prepareRequest();
                BwksManager.getInstance().requestFeature(feature);
            } else {
                loadData = false;
                Logger.debug("CallHistoryManager", "Call log last sync time is less than minute");
            }
        } else {
            loadData = false;
            Logger.debug("CallHistoryManager", "CallLog feature data is null");
        }
        // When no request was issued, observers are told to dismiss their progress indicator; when
        // one was issued, nothing is dispatched here.
        if (!loadData) {
            Uri notificationuri = Uri.parse("observer:dismissprogress");
            BwksManager.getInstance().dispatchChange(false, notificationuri);
        }
    }

    /**
     * Builds the path from the user's VCARD_LOC preference. If none is stored, the parent is null
     * and the File is just the relative name call_logs.
     */
    private File getCallLogFile() {
        String vcardPath = PreferenceUtil.getUserString("VCARD_LOC", null);
        return new File(vcardPath, "call_logs");
    }

    public void deleteCallLogFile() {
        File file = getCallLogFile();
        if (file.exists()) {
            Logger.debug("CallHistoryManager", "delete call log file");
            file.delete();
        }
    }

    /**
     * With no context it returns without any notification. Otherwise the database work and the
     * final dispatch happen on the new thread, so callers learn of completion only through the
     * calllogs_update/write URI.
     */
    public void syncCallLogsToDatabase() {
        if (context == null) {
            return;
        }
        //copy the call logs to the database on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                BwksManager.ServerConfigItem<?> feature = findCallLogFeature();
                CallLogs data = null;
                if (feature != null && feature.hasData()) {
                    data = (CallLogs) feature.getData();
                }
                // An empty list clears the stored logs. A missing feature, missing data or null
                // list leaves the database as it is. The write notification below is dispatched in
                // each of these cases.
                if (data != null && data.getEntries() != null) {
                    ArrayList<CallLogItem> callLogs = data.getEntries();
                    if (callLogs != null) {
                        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (database != null) {
                            if (callLogs.size() > 0) {
                                database.insertCallLogs(callLogs);
                            } else {
                                //no call logs received, clear the stored ones
                                database.clearCallLogs();
                            }
                        }
                    }
                }
                //notify that the call logs were written
                Uri loadedUri = Uri.parse("observer:calllogs_update/write");
                BwksManager.getInstance().dispatchChange(false, loadedUri);
            }
        }).start();
    }

    /**
     * null stands both for no context or database and for a database with no logs. A non-empty
     * result also empties the contact cache, so getEntry misses until putEntry fills it again.
     */
    public List<CallLogEntry> getCallLogs() {
        if (context == null) {
            return null;
        }
        //read the call logs from the database
        CallLogDatabase database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            List<CallLogEntry> logs = database.getCallLogs();
            if (logs != null && logs.size() > 0) {
                entries.clear();
                return logs;
            }
        }
        return null;
    }

    public boolean hasEntry(String s) {
        return entries.containsKey(s);
    }

    public void putEntry(String key, String displayName, String phoneNumber, String photoUrl) {
        entries.put(key, new ContactEntry(displayName, phoneNumber, photoUrl));
    }

    /**
     * Phone numbers have their separators stripped before lookup, and any other address is used as
     * it stands; null means no cached contact for that address.
     */
    public ContactEntry getEntry(CallLogEntry entry) {
        String address = entry.getDisplayAddress();
        if (AppUtils.isPhoneNumber(address)) {
            address = PhoneNumberUtils.stripSeparators(address);
        }
        return entries.get(address);
    }

    /**
     * An inner class, so each instance holds a reference to its CallHistoryManager; the
     * constructor sets the fields and the shown code only reads them afterwards.
     */
    public class ContactEntry {
        private String displayName;
        private String phoneNumber;
        private String photoUrl;

        public ContactEntry(String displayName, String phoneNumber, String photoUrl) {
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
            this.photoUrl = photoUrl;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }
    }
}
