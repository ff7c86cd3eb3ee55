/*
 * Robolectric tests of CallLogDatabase, each on a new instance over the app's database. Most tests
 * write through the database methods, call clearCache and read back, so the values must round-trip
 * through SQLite. The tests cover contacts with address, profile, details and numbers, groups and
 * their members, favourites, vCards, call logs, and an upgrade from a hand-built version 5 schema.
 * AppUtils.init must run before the database is built, which setUp handles.
 */
package org.belrito.iris.datamodel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrito.android.umslibrary.model.Favorite;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.CallLogItem;

import org.belrito.iris.util.AppUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The plain android Application replaces the app's own, so setUp initialises AppUtils itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogDatabaseTest {

    private Context context;
    private CallLogDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppUtils.init(context);
        db = new CallLogDatabase(context);
    }

    /** A contact as the contact-storage parser builds it: every part keyed by one id. */
    private static Contact2 storageContact(String contactId, String privateId, String number) {
        Contact2 contact = new Contact2();
        contact.setSipUri(privateId);
        contact.setContactId(contactId);
        contact.setImpId(contactId);
        contact.setFirstName("Ada");
        contact.setLastName("Lovelace");
        contact.setUserId("user-" + privateId);
        contact.setPhone("0201111222");
        contact.setLastUpdated("1000");

        ContactAddress address = new ContactAddress();
        address.setLabel(contactId);
        address.setStreet("1 Main St");
        address.setCity("Leeds");
        address.setPostalCode("LS1");
        address.setAddressLine2("Floor 2");
        contact.setAddress(address);

        ContactProfile profile = new ContactProfile();
        profile.setStatusMessage(contactId);
        profile.setTitle("Engineer");
        profile.setWebsite("example.org");
        // The profile's sipUri is given the value "Research", and the test expects it back
        // unchanged.
        profile.setSipUri("Research");
        contact.setProfile(profile);

        ContactDetails details = new ContactDetails();
        details.setContactId(contactId);
        details.setJid(contactId);
        details.setWebexGuid("guid-" + privateId);
        contact.setPresence(details);

        ContactPhoneNumber phone = new ContactPhoneNumber();
        phone.setNumber(number);
        phone.setType(8);
        phone.setExtension(contactId);
        contact.setPhoneNumbers(new ArrayList<>(Collections.singletonList(phone)));
        return contact;
    }

    @Test
    public void contactKeepsNumbersAddressAndDetails() {
        db.saveContact(storageContact("ada@example.org", "p1", "07700900123"));
        // The cache is cleared between write and read so the findContact calls are answered from
        // the stored rows, not from what saveContact kept.
        db.clearCache();

        Contact2 stored = db.findContactById("ada@example.org");
        assertNotNull(stored);
        assertEquals("Ada", stored.getFirstName());
        assertEquals("Lovelace", stored.getLastName());
        assertEquals("ada@example.org", stored.getImpId());
        assertEquals("p1", stored.getSipUri());
        assertEquals("user-p1", stored.getUserId());
        assertEquals("1000", stored.getLastUpdated());
        assertEquals("1 Main St", stored.getAddress().getStreet());
        assertEquals("Leeds", stored.getAddress().getCity());
        assertEquals("LS1", stored.getAddress().getPostalCode());
        assertEquals("Floor 2", stored.getAddress().getAddressLine2());
        assertEquals("Engineer", stored.getProfile().getTitle());
        assertEquals("example.org", stored.getProfile().getWebsite());
        assertEquals("Research", stored.getProfile().getSipUri());
        assertEquals("guid-p1", stored.getPresence().getWebexGuid());
        assertEquals(1, stored.getPhoneNumbers().size());
        assertEquals("07700900123", stored.getPhoneNumbers().get(0).getNumber());

        // The private id "p1" is the value given to setSipUri, and it finds the same contact.
        assertEquals("ada@example.org", db.findContactByPrivateId("p1").getContactId());
        assertEquals(1, db.findContactsByNumber("07700900123").size());
        assertEquals(1, db.getContactCount());

        // Details are found by user id: the chat id is the contact id, the primary id is "user-p1"
        // and the bridge id is the contact's phone "0201111222".
        ContactDetails details = db.findContactDetails("user-p1", null);
        assertEquals("ada@example.org", details.getChatId());
        assertEquals("user-p1", details.getPrimaryId());
        assertEquals("0201111222", details.getBridgeId());
    }

    @Test
    public void groupKeepsItsMembers() {
        db.saveContact(storageContact("ada@example.org", "p1", "07700900123"));
        ContactGroup group = new ContactGroup("g1");
        group.setName("Team");
        group.setSortOrder(2);
        GroupMember member = new GroupMember();
        member.setGroupId("g1");
        member.setContactId("p1");
        group.setMembers(new ArrayList<>(Collections.singletonList(member)));
        db.saveGroups(Collections.singletonList(group));
        db.clearCache();

        List<ContactGroup> groups = db.getAllGroups();
        assertEquals(1, groups.size());
        assertEquals("Team", groups.get(0).getName());
        assertEquals(1, groups.get(0).getMembers().size());
        assertEquals("ada@example.org", groups.get(0).getMembers().get(0).getContact().getContactId());
        assertEquals(Collections.singletonList(group), db.getGroupsOfContact("ada@example.org"));

        // Deleting the group also removes it from the contact's group list.
        db.deleteGroup(group);
        assertTrue(db.getAllGroups().isEmpty());
        assertTrue(db.getGroupsOfContact("ada@example.org").isEmpty());
    }

    @Test
    public void favouritesKeepTheirOrder() {
        db.saveContact(storageContact("ada@example.org", "p1", "07700900123"));
        db.saveContact(storageContact("bob@example.org", "p2", "07700900456"));
        // Favourites can be set by private id (bob is "p2") and added by contact id; the added one
        // comes after, so bob is listed first.
        db.saveFavorites(Collections.singletonList(new Favorite("p2", 0)));
        db.addFavorite("ada@example.org");

        List<Contact2> favourites = db.getFavoriteContacts();
        assertEquals(2, favourites.size());
        assertEquals("bob@example.org", favourites.get(0).getContactId());
        assertEquals("ada@example.org", favourites.get(1).getContactId());
        assertTrue(db.isFavoritePrivateContact("p2"));
        assertTrue(db.isFavoriteContactId("bob@example.org"));
        // The number "07700900123" belongs to ada, who is a favourite through addFavorite.
        assertTrue(db.isFavoriteContact("07700900123"));

        db.removeFavoriteByImpId("ada@example.org");
        // The two favourites are removed by different keys: ada by IMP id and bob by private id.
        db.removeFavoriteByPrivateId("p2");
        assertFalse(db.isFavoriteContactId("ada@example.org"));
        assertTrue(db.getFavoriteContacts().isEmpty());
    }

    @Test
    public void vCardIsStoredUnderItsJid() {
        VCardBean vCard = new VCardBean();
        vCard.setJid("ada@example.org");
        vCard.setSipURI("sip:ada@example.org");
        vCard.setConfCall("0800123");
        vCard.setChat("room@example.org");
        vCard.setTs(5L);
        vCard.setPlatformSelection("webex");
        vCard.setWebexMeetingsUrl("https://meet.example.org/ada");
        // The vCard is stored under its jid, which is the key getVCardBean reads with.
        db.saveVCard(vCard);
        db.clearCache();

        VCardBean stored = db.getVCardBean("ada@example.org");
        assertEquals("sip:ada@example.org", stored.getSipURI());
        assertEquals("0800123", stored.getConfCall());
        assertEquals("room@example.org", stored.getChat());
        assertEquals(Long.valueOf(5L), stored.getTs());
        assertEquals("webex", stored.getPlatformSelection());
        assertEquals("https://meet.example.org/ada", stored.getWebexMeetingsUrl());
        // A jid with no stored vCard gives null.
        assertNull(db.getVCardBean("bob@example.org"));
    }

    @Test
    public void callLogsAreReplacedAndReadNewestFirst() {
        db.insertCallLogs(new ArrayList<>(Arrays.asList(
                new CallLogItem("c1", "Ada", "07700900123", 1000L, CallLogItem.FLAG_PLACED),
                new CallLogItem("c2", "Bob", "07700900456", 2000L, CallLogItem.FLAG_MISSED))));
        // Read newest first: Bob at time 2000 comes before Ada at 1000, and Ada's FLAG_PLACED
        // entry reads as outgoing.
        List<CallLogEntry> logs = db.getCallLogs();
        assertEquals(2, logs.size());
        assertEquals("Bob", logs.get(0).getDisplayName());
        assertTrue(logs.get(1).isOutgoing());
        assertEquals("07700900123", logs.get(1).getRemoteNumber());

        db.insertCallLogs(new ArrayList<>(Collections.singletonList(
                new CallLogItem("c3", "Cy", "07700900789", 3000L, CallLogItem.FLAG_RECEIVED))));
        // Inserting again replaces the whole log, leaving 1 entry instead of 3.
        assertEquals(1, db.getCallLogs().size());

        db.clearCallLogs();
        assertTrue(db.getCallLogs().isEmpty());
    }

    @Test
    public void olderSchemaIsUpgraded() {
        // The old database is written by hand in the version 5 layout, without the columns the
        // upgrade has to add.
        SQLiteDatabase old = context.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE \"CONTACT\" (\"FIRSTNAME\" TEXT, \"LASTNAME\" TEXT,"
                + " \"LAST_UPDATE_STAMP\" TEXT, \"IMP_ID\" TEXT, \"EMAIL_ID\" TEXT,"
                + " \"PRIMARY_NUMBER\" TEXT, \"DISPLAY_NAME\" TEXT,"
                + " \"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL, \"PRIVATE_ID\" TEXT UNIQUE,"
                + " \"TYPE\" TEXT DEFAULT 0)");
        old.execSQL("CREATE TABLE \"CONTACT_ADDRESS\" (\"CITY\" TEXT, \"COUNTRY\" TEXT,"
                + " \"POSTAL_CODE\" TEXT, \"REGION\" TEXT, \"SOURCE\" INTEGER, \"STREET1\" TEXT,"
                + " \"STREET2\" TEXT, \"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL)");
        old.execSQL("CREATE TABLE \"VCARD\" (\"SIP_URI\" TEXT, \"CONF_CALL\" TEXT, \"AVATAR\" TEXT,"
                + " \"MIME_TYPE\" TEXT, \"CHAT\" TEXT, \"TS\" INTEGER,"
                + " \"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL)");
        old.execSQL("INSERT INTO \"CONTACT\" (\"CONTACT_ID\", \"FIRSTNAME\") VALUES ('old', 'Old')");
        old.execSQL("INSERT INTO \"VCARD\" (\"CONTACT_ID\", \"CHAT\", \"TS\") VALUES ('ada@example.org', 'room', 7)");
        // Version 5 is below what CallLogDatabase expects, so opening the file under that name has
        // to upgrade it.
        old.setVersion(5);
        old.close();

        CallLogDatabase upgraded = new CallLogDatabase(context, "old.db");
        // Opening for writing runs the upgrade before the column checks read the schema.
        upgraded.getWritable();

        assertTrue(columns("old.db", "CONTACT").contains("USER_ID"));
        assertTrue(columns("old.db", "CONTACT_ADDRESS").contains("STATE"));
        assertTrue(columns("old.db", "VCARD").contains("WEBEX_MEETINGS_SIP_URL"));
        // The upgrade does not keep the old contact row, but the vCard row survives with its chat
        // value.
        assertEquals(0, upgraded.getContactCount());
        assertEquals("room", upgraded.getVCardBean("ada@example.org").getChat());
        upgraded.saveContact(storageContact("ada@example.org", "p1", "07700900123"));
        // A contact saved after the upgrade keeps its second address line.
        assertEquals("Floor 2", upgraded.findContactById("ada@example.org").getAddress().getAddressLine2());
    }

    private List<String> columns(String dbName, String table) {
        // A separate read-only connection reads the schema and is closed in finally along with the
        // cursor.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        List<String> names = new ArrayList<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
            database.close();
        }
        return names;
    }
}
