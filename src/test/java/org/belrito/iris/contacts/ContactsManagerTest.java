package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The contact storage kept on the UMS stand-in: parsed into the database before a group change,
 * and the change uploaded, or rolled back when the upload fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {

    private StandIns standIns;

    @Before
    public void startStandIns() throws Exception {
        standIns = new StandIns(new File(XsiSessionTest.XSI_DATA),
                new File("src/test/resources/contacts/ums-data.json"));
        // The messaging account comes with the config the sign-in downloads.
        AppDriver.signIn(standIns, "alice@example.com", "secret");
        // Group changes are uploaded to UMS, so no test starts until it is ready.
        assertTrue(AppDriver.waitFor(HttpManager.getInstance()::isUmsReady));
    }

    @After
    public void stopStandIns() {
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        ContactsManager.clearInstance();
        standIns.stop();
    }

    @Test
    public void storageIsParsedAndAnAddedGroupUploaded() throws Exception {
        // The ampersand in the name checks escaping: the stored XML must hold "&amp;".
        assertEquals(200, groupChange(listener -> ContactsManager.getInstance().addGroup("Team & Co", listener)));

        CallLogDatabase db = ((IrisApp) AppUtils.getAppContext()).getDatabase();
        // Dave's contact, his Friends group, and c2's favourite status come from the storage
        // parsed before the change. The new group follows Friends in the list.
        assertEquals("Dave Doyle", db.findContactById("dave@im.example.com").getDisplayName());
        assertEquals("Friends", db.getGroupsOfContact("dave@im.example.com").get(0).getName());
        assertTrue(db.isFavoritePrivateContact("c2"));
        assertEquals(List.of("Friends", "Team & Co"), names(db.getAllGroups()));

        String stored = storedContactStorage();
        // The exact serialization of group g1, including its q attribute and its single member c1,
        // must survive the round trip.
        assertTrue(stored, stored.contains("<group q=\"0\" display_name=\"Friends\" id=\"g1\"><member id=\"c1\"/></group>"));
        assertTrue(stored, stored.contains("display_name=\"Team &amp; Co\""));
        assertTrue(stored, stored.contains("<display_name>Fay Fox</display_name>"));
        assertTrue(stored, stored.contains("<favourite q=\"0\" id=\"c2\""));
    }

    @Test
    public void failedUploadRollsTheGroupChangeBack() throws Exception {
        assertEquals(200, groupChange(listener -> ContactsManager.getInstance().addGroup("Team", listener)));
        standIns.ums.stop();

        // The failed delete reports 300, and g1, the Friends group, is kept along with Dave's
        // membership.
        assertEquals(300, groupChange(listener -> ContactsManager.getInstance().deleteGroup("g1", listener)));

        CallLogDatabase db = ((IrisApp) AppUtils.getAppContext()).getDatabase();
        assertEquals(List.of("Friends", "Team"), names(db.getAllGroups()));
        assertFalse(db.getGroupsOfContact("dave@im.example.com").isEmpty());
    }

    private interface Change {
        void start(org.belrito.iris.http.HttpErrorListener listener);
    }

    /**
     * Starts the change and waits for the code it ends with.
     */
    private static int groupChange(Change change) {
        // A one-element array lets the lambda write the result, and 0 means no code yet, so a
        // listener called with 0 would never end the wait.
        int[] result = new int[1];
        change.start(code -> result[0] = code);
        // If no code arrives, the assertion fails rather than returning 0.
        assertTrue(AppDriver.waitFor(() -> result[0] != 0));
        return result[0];
    }

    private static List<String> names(List<ContactGroup> groups) {
        List<String> names = new ArrayList<>();
        for (ContactGroup group : groups) {
            names.add(group.getName());
        }
        return names;
    }

    /**
     * The contact storage the UMS stand-in keeps for the user, decoded.
     */
    private String storedContactStorage() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(standIns.ums.getBaseUrl()
                + "v1/contactstorage?since=0").openConnection();
        // These are the messaging account's credentials, which are separate from the sign-in
        // password.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "alice@example.com:alice-pass".getBytes(StandardCharsets.UTF_8)));
        // getInputStream throws on an error status, failing the test.
        try (InputStream in = connection.getInputStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The contactStorage field holds the storage XML in Base64, decoded here as UTF-8.
            String storage = JsonParser.parseString(json).getAsJsonObject().get("contactStorage").getAsString();
            return new String(Base64.getDecoder().decode(storage), StandardCharsets.UTF_8);
        }
    }
}
