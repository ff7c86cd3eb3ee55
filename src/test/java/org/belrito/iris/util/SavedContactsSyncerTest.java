package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SavedContactsSyncerTest {

    private StandIns standIns;
    private HomeScreenActivity home;
    private CallLogDatabase db;

    @Before
    public void setUp() throws Exception {
        Field instance = PreferenceUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Singletons kept from an earlier test would write to that test's database.
        ContactsManager.clearInstance();
        HttpManager.reset();
        // Taken from this test's application, so it is the same database the app writes to.
        db = ((IrisApp) RuntimeEnvironment.getApplication()).getDatabase();
    }

    @After
    public void tearDown() {
        // Reset again so requests still queued do not outlive this test's servers.
        HttpManager.reset();
        standIns.stop();
    }

    /** Signs in with the sample's config, its texts replaced as given. */
    private void signIn(String... replacements) throws Exception {
        standIns = StandIns.startSamples(replacements);
        home = AppDriver.signIn(standIns, "alice@example.com", "secret");
    }

    private Set<String> savedNames() {
        // A sorted set makes comparisons order-free and the failure message stable; two contacts
        // with the same name count once.
        Set<String> names = new TreeSet<>();
        for (Contact2 contact : db.getContactsBySourceType(1)) {
            names.add(contact.getFirstName() + " " + contact.getLastName());
        }
        return names;
    }

    private void awaitSaved(int expected) {
        // Waits for at least, not exactly, the expected count, and also for the home screen's
        // position to be back at 0, which the assertions require. On timeout it returns quietly
        // after ten seconds and leaves the failure to the assertions.
        AppDriver.waitFor(() -> db.getContactsBySourceType(1).size() >= expected
                && home.getCurrentPosition() == 0);
    }

    /** Job: the directories' contacts are saved into the database after sign-in, then kept for the interval. */
    @Test
    public void directoryContactsAreSavedOncePerInterval() throws Exception {
        signIn();
        // Four rows at least, though only three names are checked; containsAll tolerates further
        // saved contacts.
        awaitSaved(4);
        Set<String> names = savedNames();
        assertTrue(names.toString(), names.containsAll(List.of("Bob Baker", "Carol Cole", "Dan Doe")));
        assertEquals(0, home.getCurrentPosition());

        // Within the interval a new sync neither clears the table nor starts a search.
        home.syncSavedContacts();
        assertEquals(0, home.getCurrentPosition());
        // The same names before and after show the table was neither cleared nor refilled.
        assertEquals(names, savedNames());
    }

    /** The limit from the deployment config caps the saved contacts. */
    @Test
    public void configuredLimitCapsTheSavedContacts() throws Exception {
        // Old and new text pairs in the XSI data: the limit falls from 50 to 2 and the personal
        // source is turned off. If the sample's text changes, the swap does nothing and this test
        // fails on the count.
        signIn("\"savedContactCachedLimit\": \"50\"", "\"savedContactCachedLimit\": \"2\"",
                "\"personalSourceEnabled\": true", "\"personalSourceEnabled\": false");
        awaitSaved(2);
        // Waiting for at least 2 and then asserting exactly 2 shows a cap, not merely a slow sync;
        // the names serve as the failure message.
        assertEquals(savedNames().toString(), 2, db.getContactsBySourceType(1).size());
    }
}
