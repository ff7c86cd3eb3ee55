/*
 * Wraps one lazily opened greenDAO session over the calllog database and offers named queries and
 * writes for contacts and the rows that hang off them, favourites, groups and their members,
 * vCards and call logs. Multi-row writes run inside runInTx, so an exception rolls the whole set
 * back. Raw SQL deletes bypass the session's entity cache, which is why the methods that use them
 * call clearCache or detach groups afterwards. Change notices go out through dispatchChange to the
 * observers registered by name: contact saves dispatch with a null uri, refreshCallLog with
 * CALL_LOGS_URI.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.Favorite;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.xsilibrary.core.CallLogItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.util.AppUtils;
import org.greenrobot.greendao.database.Database;

/**
 * The app's database: contacts with their numbers, address, profile and messaging details,
 * favourites, groups, vCards and call logs, over one greenDAO session. Observers registered under
 * a name are told of changes through dispatchChange.
 */
public class CallLogDatabase {

    public static final String DB_NAME = "calllog.db";

    /** The address the call-log observers are told of a new call log on. */
    public static final Uri CALL_LOGS_URI = Uri.parse("observer:calllogs_update/write");

    /**
     * Tables whose rows belong to a contact by CONTACT_ID; deleteContactRows clears them before
     * the contact rows.
     */
    private static final String[] CONTACT_CHILD_TABLES = { ContactAddressDao.TABLENAME,
            ContactDetailsDao.TABLENAME, ContactNumberDao.TABLENAME, PresenceDao.TABLENAME };

    private final DaoMaster.OpenHelper helper;
    /**
     * Null until first use, and only assigned under getSession's lock.
     */
    private DaoSession session;
    /**
     * Keyed by name, so each name holds at most one observer.
     */
    private final Map<String, ContentObserver> observers = new HashMap<>();
    private final Transaction transaction = new Transaction();

    public CallLogDatabase(Context context) {
        this(context, DB_NAME);
    }

    public CallLogDatabase(Context context, String name) {
        // Only creates the helper; the file is opened on the first getSession.
        this.helper = new DaoMaster.OpenHelper(context, name);
    }

    /** The session on the database, opened on first use. */
    public synchronized DaoSession getSession() {
        // Synchronized so two threads starting at once still share one session.
        if (session == null) {
            session = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return session;
    }

    private Database db() {
        return getSession().getDatabase();
    }

    /** Opens the database for writing and returns it. */
    public CallLogDatabase getWritable() {
        // Returns this same object, so calls can be chained on it.
        getSession();
        return this;
    }

    /** The transaction of the calling thread on this database. */
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Ends a unit of work begun with getWritable(): the entities the session holds are dropped,
     * so later reads see what the database kept. The connection stays open while the app runs.
     */
    public void close() {
        clearCache();
    }

    /** Drops the entities the session holds, so the next loads read the database again. */
    public void clearCache() {
        // Clearing matters after raw SQL writes, which change rows without touching the entities
        // the session already holds.
        getSession().clear();
    }

    // ===== Observers =====

    /** Registers the observer under the name, replacing one registered under it before. */
    public void registerContentObserver(String name, ContentObserver observer) {
        synchronized (observers) {
            observers.put(name, observer);
        }
    }

    public void unregisterContentObserver(String name) {
        synchronized (observers) {
            observers.remove(name);
        }
    }

    /** Tells every registered observer of a change at the uri. */
    public void dispatchChange(boolean selfChange, Uri uri) {
        List<ContentObserver> targets;
        synchronized (observers) {
            // The observers are copied under the lock and called outside it, so an observer that
            // registers or unregisters while being notified does not change the map during
            // iteration.
            targets = new ArrayList<>(observers.values());
        }
        for (ContentObserver observer : targets) {
            // ContentObserver.dispatchChange posts to the observer's handler when it has one, else
            // calls onChange on this thread.
            observer.dispatchChange(selfChange, uri);
        }
    }

    // ===== Contacts =====

    private List<Contact2> queryContacts(String where, String... args) {
        // The where clause is appended to the DAO's select, in which the contact table has the
        // alias T.
        return getSession().getContactDao().queryRaw(where, args);
    }

    private static Contact2 first(List<Contact2> contacts) {
        // Null for an empty result. When several contacts match, the first row the database
        // returns wins, with no order set.
        return contacts == null || contacts.isEmpty() ? null : contacts.get(0);
    }

    /** The contact whose contact id, IMP id or user id is the given id. */
    public Contact2 findContactById(String id) {
        // COLLATE NOCASE applies to the comparison just before it, so IMP and user ids match
        // regardless of case while the contact id must match exactly: "Bob@x" finds a contact
        // whose IMP id is "bob@x".
        return first(queryContacts("WHERE T.CONTACT_ID = ? OR T.IMP_ID = ? COLLATE NOCASE"
                + " OR T.USER_ID = ? COLLATE NOCASE", id, id, id));
    }

    public Contact2 findContactByPrivateId(String privateId) {
        return getSession().getContactDao().loadByPrivateId(privateId);
    }

    public List<Contact2> findContactsByImpId(String impId) {
        return queryContacts("WHERE T.IMP_ID = ? COLLATE NOCASE", impId);
    }

    /** Contacts with a stored number equal to the normalized number. */
    public List<Contact2> findContactsByNumber(String normalizedNumber) {
        // Two forms are tried: the primary number and PIN1 are compared with the number as given,
        // and the number rows' ADDRESS with the AppUtils.formatAddress form of it.
        String address = AppUtils.formatAddress(normalizedNumber);
        // Number rows are matched through a subquery on CONTACT_ID, so a contact with several
        // matching numbers is still returned once.
        return queryContacts("WHERE T.PRIMARY_NUMBER = ? OR T.CONTACT_ID IN (SELECT CONTACT_ID FROM "
                + ContactNumberDao.TABLENAME + " WHERE ADDRESS = ? OR PIN1 = ?)",
                normalizedNumber, address, normalizedNumber);
    }

    public Contact2 findContactByNormalizedNumber(String normalizedNumber) {
        return first(findContactsByNumber(normalizedNumber));
    }

    /**
     * Contacts with a stored number ending in the national number. With isPrivate only contacts
     * of the contact storage, which have a private id, count.
     */
    public List<Contact2> findContactsByNationalNumber(String nationalNumber, boolean isPrivate) {
        // A suffix match, because '%' is prepended in SQL: national number 2071234567 matches a
        // stored +442071234567.
        String where = "WHERE T.CONTACT_ID IN (SELECT CONTACT_ID FROM " + ContactNumberDao.TABLENAME
                + " WHERE ADDRESS LIKE '%' || ?)";
        // IFNULL turns a null private id into the empty string before the test, so null and empty
        // both count as none.
        if (isPrivate) {
            where += " AND IFNULL(T.PRIVATE_ID, '') <> ''";
        }
        return queryContacts(where, nationalNumber);
    }

    /** Contacts found by id first, else by number. */
    public List<Contact2> findContactsForLookup(String identifier) {
        List<Contact2> contacts = queryContacts("WHERE T.CONTACT_ID = ? OR T.IMP_ID = ? COLLATE NOCASE"
                + " OR T.USER_ID = ? COLLATE NOCASE OR T.PRIVATE_ID = ?",
                identifier, identifier, identifier, identifier);
        // Falls back to the number lookup only when no id matched, so a contact whose id equals
        // the identifier hides any number matches.
        if (contacts.isEmpty()) {
            contacts = findContactsByNumber(identifier);
        }
        return contacts;
    }

    /** Contacts whose names, IMP id or e-mail contain the text, by first and last name. */
    public List<Contact2> findContactsBySearchText(String searchText) {
        // Wrapping in % gives a contains match. The combined first-and-last term lets "ann smi"
        // match a contact stored with first name Ann and last name Smith.
        String like = "%" + searchText + "%";
        return queryContacts("WHERE T.FIRSTNAME LIKE ? OR T.LASTNAME LIKE ? OR T.DISPLAY_NAME LIKE ?"
                + " OR T.IMP_ID LIKE ? OR T.EMAIL_ID LIKE ? OR (IFNULL(T.FIRSTNAME, '') || ' ' ||"
                + " IFNULL(T.LASTNAME, '')) LIKE ? ORDER BY T.FIRSTNAME, T.LASTNAME",
                like, like, like, like, like, like);
    }

    /** Contacts that carry a user id, whose id the contact storage does not hold. */
    public List<Contact2> getContactsForMerge() {
        // Empty user ids count as none through IFNULL.
        return queryContacts("WHERE IFNULL(T.USER_ID, '') <> ''");
    }

    public List<Contact2> getContactsBySourceType(int sourceType) {
        return queryContacts("WHERE T.TYPE = ?", String.valueOf(sourceType));
    }

    public int getContactCount() {
        // The long count is narrowed to int.
        return (int) getSession().getContactDao().count();
    }

    /**
     * Saves the contact with the address, profile, messaging details and numbers it carries, and
     * returns it attached to the session.
     */
    public Contact2 saveContact(final Contact2 contact) {
        // In one transaction, so a failure leaves none of the contact's rows written.
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                writeContact(contact);
            }
        });
        return contact;
    }

    private void writeContact(Contact2 contact) {
        DaoSession daoSession = getSession();
        // insertOrReplace keys on the contact, so saving again overwrites the stored row rather
        // than adding one.
        daoSession.getContactDao().insertOrReplace(contact);
        ContactAddress address = contact.getAddress();
        if (address != null) {
            daoSession.getContactAddressDao().insertOrReplace(address);
        }
        ContactProfile profile = contact.getProfile();
        if (profile != null) {
            daoSession.getContactProfileDao().insertOrReplace(profile);
        }
        ContactDetails details = contact.getPresence();
        if (details != null) {
            daoSession.getPresenceDao().insertOrReplace(details);
        }
        List<ContactPhoneNumber> numbers = contact.getPhoneNumbers();
        // Number rows are deleted before the new ones are inserted, so numbers dropped from the
        // contact disappear; a contact with a null list ends up with no numbers.
        db().execSQL("DELETE FROM " + ContactNumberDao.TABLENAME + " WHERE CONTACT_ID = ?",
                new Object[] { contact.getContactId() });
        if (numbers != null) {
            daoSession.getContactPhoneNumberDao().insertInTx(numbers);
        }
    }

    /** Saves the contacts in one transaction; with notify the observers are told afterwards. */
    public void saveContacts(final List<Contact2> contacts, boolean notify) {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // Each contact is written as in saveContact, all inside the one transaction.
                for (Contact2 contact : contacts) {
                    writeContact(contact);
                }
            }
        });
        // Dispatched after the transaction has ended, so observers that read again see the new
        // rows; the uri is null.
        if (notify) {
            dispatchChange(false, null);
        }
    }

    /**
     * Replaces the contacts of the contact storage (those with a private id) with the given ones;
     * looked-up contacts stay.
     */
    public void replaceContacts(final List<Contact2> contacts, boolean notify) {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // Every contact with a non-empty private id is removed first, with its child rows,
                // and then the given contacts are written. A null list just empties the contact
                // storage part.
                deleteContactRows("IFNULL(PRIVATE_ID, '') <> ''");
                if (contacts != null) {
                    for (Contact2 contact : contacts) {
                        writeContact(contact);
                    }
                }
            }
        });
        // The raw deletes bypassed the session, so its cached entities are dropped to keep deleted
        // contacts from being served from memory.
        clearCache();
        if (notify) {
            dispatchChange(false, null);
        }
    }

    /** Deletes the contacts matching the condition and the rows that belong to them. */
    private void deleteContactRows(String condition, Object... args) {
        // The same condition selects the contact ids for the child deletes, so those run first.
        // Deleting the contact rows first would leave the subquery empty and the child rows
        // behind.
        String ids = "SELECT CONTACT_ID FROM " + ContactDao.TABLENAME + " WHERE " + condition;
        for (String table : CONTACT_CHILD_TABLES) {
            // The args are bound again for each statement, since each repeats the condition once.
            db().execSQL("DELETE FROM " + table + " WHERE CONTACT_ID IN (" + ids + ")", args);
        }
        db().execSQL("DELETE FROM " + ContactDao.TABLENAME + " WHERE " + condition, args);
    }

    /**
     * Deletes the saved directory contacts (type 1) and the rows that belong to them; the contact
     * storage's contacts stay.
     */
    public void clearContacts() {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                deleteContactRows("TYPE = ?", "1");
            }
        });
        clearCache();
    }

    /** Deletes the contacts with the given contact ids. */
    public void deleteContacts(final List<String> contactIds) {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (String contactId : contactIds) {
                    // One delete round per id, all inside a single transaction.
                    deleteContactRows("CONTACT_ID = ?", contactId);
                }
            }
        });
        clearCache();
    }

    /**
     * Ids of the looked-up contacts (those without a private id) not refreshed since the cut-off:
     * the IMP ids for "impId", the user ids of contacts without an IMP id for "userId", and the
     * contact ids otherwise.
     */
    public List<String> getSyncIds(String column, long cutOffTime) {
        String select;
        String extra = "";
        if ("impId".equals(column)) {
            select = "IMP_ID";
            extra = " AND IFNULL(IMP_ID, '') <> ''";
        } else if ("userId".equals(column)) {
            select = "USER_ID";
            extra = " AND IFNULL(IMP_ID, '') = '' AND IFNULL(USER_ID, '') <> ''";
        } else {
            select = "CONTACT_ID";
        }
        // Both sides are cast to integers so stamps stored as text compare by value. As text "999"
        // sorts after "1000"; as integers it is smaller.
        return queryStrings("SELECT " + select + " FROM " + ContactDao.TABLENAME + " WHERE "
                + "IFNULL(PRIVATE_ID, '') = '' AND CAST(LAST_UPDATE_STAMP AS INTEGER) < CAST(? AS INTEGER)" + extra,
                String.valueOf(cutOffTime));
    }

    /** Contact ids of the looked-up contacts not refreshed since the cut-off. */
    public List<String> getStaleContactIds(long cutOffTime) {
        // An empty column name takes the contact-id branch of getSyncIds.
        return getSyncIds("", cutOffTime);
    }

    private List<String> queryStrings(String sql, String... args) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db().rawQuery(sql, args);
        try {
            // Column 0 is read as a string, and a null value is added as null.
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    private boolean exists(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            // True when the query returns at least one row; the cursor is closed either way.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** The IMP ids (jids) of the stored contacts. */
    public List<String> getJids() {
        // DISTINCT, so an IMP id shared by several contacts appears once.
        return queryStrings("SELECT DISTINCT IMP_ID FROM " + ContactDao.TABLENAME
                + " WHERE IFNULL(IMP_ID, '') <> ''");
    }

    /**
     * The messaging details of the contact with the user id, or else of the one whose contact id
     * or IMP id is the given id, with the contact's user id and work number.
     */
    public ContactDetails findContactDetails(String userId, String contactId) {
        Contact2 contact = null;
        // The user id is tried first, case-insensitively. The contact id or IMP id is tried only
        // when no user id is given or it finds nothing.
        if (!TextUtils.isEmpty(userId)) {
            contact = first(queryContacts("WHERE T.USER_ID = ? COLLATE NOCASE", userId));
        }
        if (contact == null && !TextUtils.isEmpty(contactId)) {
            contact = first(queryContacts("WHERE T.CONTACT_ID = ? OR T.IMP_ID = ? COLLATE NOCASE",
                    contactId, contactId));
        }
        if (contact == null) {
            return null;
        }
        // Loaded from the presence table with the contact id as key; null when the contact has no
        // row there.
        ContactDetails details = getSession().getPresenceDao().load(contact.getContactId());
        if (details != null) {
            details.setOwner(contact.getUserId(), contact.getPhone());
        }
        return details;
    }

    // ===== Favourites =====

    public void saveFavorites(List<Favorite> favorites) {
        // insertOrReplace keeps one row per key, so saving a list again updates rows rather than
        // duplicating them.
        getSession().getFavoriteDao().insertOrReplaceInTx(favorites);
    }

    /** The favourite contacts, matched by private id or contact id, in favourite order. */
    public List<Contact2> getFavoriteContacts() {
        // The favourites table is joined with a comma and matched on either id. GROUP BY returns a
        // contact matched both ways only once, and ordering by the smallest sequence places it at
        // its earliest favourite entry.
        return queryContacts(", " + FavoriteDao.TABLENAME + " F WHERE F.CONTACT_ID = T.PRIVATE_ID"
                + " OR F.CONTACT_ID = T.CONTACT_ID GROUP BY T.CONTACT_ID ORDER BY MIN(F.FAVORITE_SEQUENCE)");
    }

    /** Adds the contact id at the end of the favourites. */
    public void addFavorite(String contactId) {
        // On an empty table MAX yields one row holding null, hence the null test below.
        List<String> last = queryStrings("SELECT MAX(FAVORITE_SEQUENCE) FROM " + FavoriteDao.TABLENAME);
        // The new sequence is one past the highest: with 0, 1 and 4 stored the next is 5, and an
        // empty table gives 0.
        int next = last.isEmpty() || last.get(0) == null ? 0 : Integer.parseInt(last.get(0)) + 1;
        getSession().getFavoriteDao().insertOrReplace(new Favorite(contactId, next));
    }

    public void removeFavoriteByPrivateId(String privateId) {
        db().execSQL("DELETE FROM " + FavoriteDao.TABLENAME + " WHERE CONTACT_ID = ?",
                new Object[] { privateId });
    }

    /** Removes the favourite stored under the contact id or under that contact's private id. */
    public void removeFavoriteByImpId(String contactId) {
        // Also removes rows stored under the private id of any contact whose contact id or IMP id
        // is the given id.
        db().execSQL("DELETE FROM " + FavoriteDao.TABLENAME + " WHERE CONTACT_ID = ? OR CONTACT_ID IN"
                + " (SELECT PRIVATE_ID FROM " + ContactDao.TABLENAME + " WHERE CONTACT_ID = ? OR IMP_ID = ?)",
                new Object[] { contactId, contactId, contactId });
    }

    /** True when a contact with the number is a favourite. */
    public boolean isFavoriteContact(String number) {
        // Each contact with the number is checked, stopping at the first favourite.
        for (Contact2 contact : findContactsByNumber(number)) {
            if (isFavoriteContactId(contact.getContactId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isFavoritePrivateContact(String privateId) {
        return exists("SELECT 1 FROM " + FavoriteDao.TABLENAME + " WHERE CONTACT_ID = ?", privateId);
    }

    /** True when the contact id, or the private id of its contact, is a favourite. */
    public boolean isFavoriteContactId(String contactId) {
        return exists("SELECT 1 FROM " + FavoriteDao.TABLENAME + " WHERE CONTACT_ID = ? OR CONTACT_ID IN"
                + " (SELECT PRIVATE_ID FROM " + ContactDao.TABLENAME + " WHERE CONTACT_ID = ?)",
                contactId, contactId);
    }

    /** Deletes every row of the entity's table. */
    public void clearTable(Class<?> entityClass) {
        getSession().deleteAll(entityClass);
    }

    // ===== Groups =====

    public List<ContactGroup> getAllGroups() {
        // Ordered by the stored group sequence.
        return getSession().getGroupDao().queryBuilder()
                .orderAsc(GroupDao.Properties.groupSequence).list();
    }

    /** The group with the id, as a list of one, or an empty list. */
    public List<ContactGroup> getGroupById(String groupId) {
        return getSession().getGroupDao().queryBuilder()
                .where(GroupDao.Properties.groupId.eq(groupId)).list();
    }

    /** The groups the contact, named by contact id or private id, is a member of. */
    public List<ContactGroup> getGroupsOfContact(String contactId) {
        // Member rows may hold either the id given or the private id of the contact with that
        // contact id; both are matched.
        return getSession().getGroupDao().queryRaw("WHERE T.GROUP_ID IN (SELECT GROUP_ID FROM "
                + GroupMemberDao.TABLENAME + " WHERE CONTACT_PRIVATE_ID = ? OR CONTACT_PRIVATE_ID IN"
                + " (SELECT PRIVATE_ID FROM " + ContactDao.TABLENAME + " WHERE CONTACT_ID = ?))"
                + " ORDER BY T.GROUP_SEQUENCE", contactId, contactId);
    }

    /** Saves the group and, when it carries members, replaces its members with them. */
    public void saveGroup(final ContactGroup group) {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                writeGroup(group);
            }
        });
    }

    private void writeGroup(ContactGroup group) {
        // Members are read before the insert. A null member list leaves the stored members as they
        // are, while an empty list clears them.
        List<GroupMember> members = group.getMembers();
        getSession().getGroupDao().insertOrReplace(group);
        if (members != null) {
            clearGroupMembers(group.getId());
            getSession().getGroupMemberDao().insertInTx(members);
        }
    }

    public void saveGroups(final List<ContactGroup> groups) {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (ContactGroup group : groups) {
                    writeGroup(group);
                }
            }
        });
    }

    /** Deletes the group and its members. */
    public void deleteGroup(ContactGroup group) {
        // The member rows go first, then the group row by its key.
        clearGroupMembers(group.getId());
        getSession().getGroupDao().deleteByKey(group.getId());
    }

    public void clearGroupMembers(String groupId) {
        db().execSQL("DELETE FROM " + GroupMemberDao.TABLENAME + " WHERE GROUP_ID = ?",
                new Object[] { groupId });
        // Every change to member rows detaches the cached groups, so later loads rebuild their
        // member lists.
        membersChanged();
    }

    public void saveGroupMembers(List<GroupMember> members) {
        // Added to the existing members; nothing is removed first.
        getSession().getGroupMemberDao().insertInTx(members);
        membersChanged();
    }

    /** Drops the groups the session holds, whose member lists may no longer be current. */
    private void membersChanged() {
        getSession().getGroupDao().detachAll();
    }

    /** Makes the contact a member of exactly the given groups. */
    public void updateContactGroups(final Contact2 contact, final List<ContactGroup> groups) {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // The contact's SIP URI is the value its member rows are keyed by. All its rows
                // are deleted, then one is added per group, so groups left out of the list lose
                // the contact.
                String privateId = contact.getSipUri();
                db().execSQL("DELETE FROM " + GroupMemberDao.TABLENAME + " WHERE CONTACT_PRIVATE_ID = ?",
                        new Object[] { privateId });
                List<GroupMember> members = new ArrayList<>();
                for (ContactGroup group : groups) {
                    members.add(new GroupMember(null, group.getId(), privateId));
                }
                getSession().getGroupMemberDao().insertInTx(members);
            }
        });
        // Runs outside the transaction, after it has committed.
        membersChanged();
    }

    // ===== vCards =====

    public void saveVCard(VCardBean vCardBean) {
        getSession().getVCardDao().insertOrReplace(vCardBean);
    }

    public VCardBean getVCardBean(String jid) {
        return getSession().getVCardDao().load(jid);
    }

    /** A request for the jids' vCards, each with the time stamp of the one stored, or 0. */
    public VCardsRequest buildVCardsRequest(List<String> jids) {
        VCardsRequest request = new VCardsRequest();
        for (String jid : jids) {
            VCardBean stored = getVCardBean(jid);
            // A missing vCard, or one without a time stamp, is sent with 0.
            request.add(jid, stored != null && stored.getTs() != null ? stored.getTs() : 0L);
        }
        return request;
    }

    // ===== Call logs =====

    /** Replaces the stored call logs with the given ones. */
    public void insertCallLogs(final ArrayList<CallLogItem> callLogs) {
        getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                CallLogDao dao = getSession().getCallLogDao();
                // Deleting and inserting in one transaction means a failure keeps the old log
                // rather than leaving it empty or partial.
                dao.deleteAll();
                for (CallLogItem item : callLogs) {
                    // Only the call id, name, number, time and flags of each item are kept. The
                    // time fills two columns, and the other columns are left null or zero.
                    dao.insertOrReplace(new CallLogEntry(item.getCallId(), item.getName(),
                            item.getNumber(), null, null, null, null, null, null, null, null,
                            item.getTime(), item.getTime(), 0L, 0L, null, null, null, null,
                            item.getFlags(), true));
                }
            }
        });
    }

    /** The stored call logs, newest first. */
    public List<CallLogEntry> getCallLogs() {
        return getSession().getCallLogDao().queryBuilder()
                .orderDesc(CallLogDao.Properties.time).list();
    }

    public void clearCallLogs() {
        getSession().getCallLogDao().deleteAll();
    }

    /** Tells the observers the call log changed, so the screens showing it load it again. */
    public void refreshCallLog() {
        // Observers receive CALL_LOGS_URI, which tells this apart from contact changes that arrive
        // with a null uri.
        dispatchChange(false, CALL_LOGS_URI);
    }

    /**
     * The calling thread's transaction on the database. Ending it without marking it successful
     * rolls back what was written since begin.
     */
    public class Transaction {

        public void begin() {
            // Calls must come as begin, setTransactionSuccessful, end on one thread, with end in a
            // finally block. A begin before end nests the transaction, and the outermost commits
            // only if every level was marked successful.
            db().beginTransaction();
        }

        public void setTransactionSuccessful() {
            db().setTransactionSuccessful();
        }

        public void end() {
            db().endTransaction();
        }
    }
}
