/*
 * Answers which address book entry has a number by querying the phone lookup content provider,
 * memoizing each answer in a map keyed by the exact string given. It also resolves enterprise
 * directory user ids through the XSI session, without caching. Cache reads, writes and clearing
 * all take the instance lock, so a lookup and a refresh never interleave.
 */
package org.belrito.iris.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.directory.Contact;

import java.util.HashMap;
import java.util.Map;

import org.belrito.iris.util.AppUtils;

/**
 * Finds phone numbers in the phone's own address book (answers are cached until refresh, which
 * runs when the address book changes), and user ids in the enterprise directory.
 */
public class ContactLookup {

    private static final String TAG = "ContactLookup";

    private static ContactLookup instance;

    /**
     * Keys are the numbers exactly as passed, so two spellings of one number are cached apart. A
     * null value records a miss.
     */
    private final Map<String, ContactInfo> cache = new HashMap<>();

    private ContactLookup() {
    }

    public static synchronized ContactLookup getInstance() {
        if (instance == null) {
            instance = new ContactLookup();
        }
        return instance;
    }

    /**
     * An address book entry that has this number.
     */
    public static class ContactInfo {
        private final Long contactId;
        private final String name;
        private final String label;
        private final String msisdn;
        private final String photoUri;

        ContactInfo(Long contactId, String name, String label, String msisdn, String photoUri) {
            this.contactId = contactId;
            this.name = name;
            this.label = label;
            this.msisdn = msisdn;
            this.photoUri = photoUri;
        }

        public Long getContactId() {
            return contactId;
        }

        public String getName() {
            return name;
        }

        /**
         * The kind of number, e.g. "Mobile" or the user's own label.
         */
        public String getLabel() {
            return label;
        }

        /**
         * The number as the address book holds it.
         */
        public String getMsisdn() {
            return msisdn;
        }

        public String getPhotoUri() {
            return photoUri;
        }
    }

    /**
     * The entry for a number, or null when the address book has none or cannot be read.
     */
    public synchronized ContactInfo lookup(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // containsKey, not get, decides a hit, because a miss is stored as null and must not start
        // a new query.
        if (cache.containsKey(number)) {
            return cache.get(number);
        }
        ContactInfo info = null;
        ContentResolver resolver = AppUtils.getAppContext().getContentResolver();
        // Encoded so characters such as + or # stay part of the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // The column order fixes the cursor indexes used below: 0 id, 1 name, 2 type, 3 label, 4
        // number, 5 photo.
        String[] columns = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL,
                ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.PHOTO_URI};
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            // When several entries share the number, only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                // Turns the numeric type into its display text. For the custom type, the stored
                // label is used instead.
                CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        AppUtils.getAppContext().getResources(), cursor.getInt(2), cursor.getString(3));
                info = new ContactInfo(cursor.getLong(0), cursor.getString(1),
                        label != null ? label.toString() : null, cursor.getString(4), cursor.getString(5));
            }
        } catch (SecurityException e) {
            // Without permission the miss is cached like any other, so the number stays null until
            // refresh.
            Logger.warn(TAG, "No permission to read the address book");
        }
        cache.put(number, info);
        return info;
    }

    /**
     * The enterprise directory's user id for a contact id (a user id or IMP id), or null. Asks
     * the XSI server, so it must run off the main thread.
     */
    public String lookupUserId(String contactId) {
        // Blocks on the server call and gives null when the directory has no match.
        Contact contact = XsiSessionManager.getInstance().getContactByUserId(contactId);
        return contact != null ? contact.getUserId() : null;
    }

    /**
     * Forgets the cached answers.
     */
    public synchronized void refresh() {
        cache.clear();
    }
}
