/*
 * Builds one outgoing call row in ContentValues and inserts it into the system call log through
 * the app context's content resolver. It does this only when a signed-in session is passed in.
 * When the write permission is missing, a warning is logged instead of the exception reaching the
 * caller.
 */
package org.belrito.iris.util;

import android.content.ContentValues;
import android.provider.CallLog;

import com.belrito.android.logging.Logger;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * Writes calls the app places through the phone's dialer into the phone's call log under the
 * party really called, since the dialer itself logs only the access number it dialled.
 */
public final class RecentCallsHelper {

    private static final String TAG = "RecentCallsHelper";

    private RecentCallsHelper() {
    }

    /**
     * Adds an outgoing call to number, with the contact's name and number label, for the signed-in
     * user of the session. Without the call log permission nothing is written.
     */
    public static void saveRecentCall(XsiSessionManager session, String name, String number, String label) {
        // A null or signed-out session writes nothing, so calls placed while signed out leave no
        // row.
        if (session == null || !session.isSignedIn()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        // The row is stamped with the time of writing and a zero duration, since the length of the
        // call is not known here.
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, label);
        // NEW as 0 marks the row as already acknowledged, so it does not count as an unseen call.
        values.put(CallLog.Calls.NEW, 0);
        try {
            // Only SecurityException is caught; any other failure from the provider reaches the
            // caller.
            AppUtils.getAppContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        } catch (SecurityException e) {
            Logger.warn(TAG, "No permission to write the call log");
        }
    }
}
