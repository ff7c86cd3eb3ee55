/*
 * Robolectric tests of the XSI session against StandIns built from XSI_DATA: a sign-in that loads
 * the profile, a refused password that signs out, a directory search and a contact lookup. session
 * builds the session the way the login does, while the later tests sign in fully through AppDriver
 * so the downloaded config applies. Singletons persist across tests, so stopStandIns clears the
 * session, HttpManager and ContactsManager before the StandIns stop. Results gathers the
 * SearchListener callbacks that the waits poll.
 */
package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.xsilibrary.LoginInfo;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.errors.XsiException;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.SearchListener;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The XSI session against the XSI stand-in: sign-in, a refused password, a directory search and a
 * contact lookup that goes from the local database to the directory.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiSessionTest {

    /**
     * Package-visible so DialManagerTest can start its StandIns on the same data.
     */
    static final String XSI_DATA = "src/test/resources/contacts/xsi-data.xml";

    private StandIns standIns;

    @Before
    public void startStandIns() throws Exception {
        // Each test gets new StandIns on the XSI data and the UMS sample.
        standIns = new StandIns(new File(XSI_DATA), new File(StandIns.UMS_SAMPLE));
    }

    @After
    public void stopStandIns() {
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        ContactsManager.clearInstance();
        standIns.stop();
    }

    /**
     * The session the way the app's login builds it: login info, then the request manager.
     */
    static XsiSessionManager session(StandIns standIns, String password) {
        // The URL comes from the running StandIns, so requests reach them.
        LoginInfo login = new LoginInfo("alice@example.com", password, standIns.xsi.getBaseUrl(),
                StandIns.ACTIONS_PATH, false);
        XsiSessionManager session = XsiSessionManager.getInstance();
        // Clearing with true first drops anything left by an earlier test before the new login
        // info is set.
        session.clearSession(true);
        session.setLoginInfo(login);
        // The return value is ignored; the call is made so the request manager is built from this
        // login.
        session.getXsiRequestManager(login);
        return session;
    }

    @Test
    public void signsInAndLoadsTheProfile() {
        XsiSessionManager session = session(standIns, "secret");

        // blockingFirst waits for the first emission, and getValue unwraps the profile from it.
        UserProfileData profile = session.observeUserProfile(false).blockingFirst().getValue();
        // The loaded profile is stored on the session, as the login does.
        session.setUserProfile(profile);

        assertEquals("Alice", profile.getFirstName());
        assertEquals("alice@im.example.com", profile.getImpId());
        assertTrue(session.isSignedIn());
        // The profile the next launch starts from is the one the server gave.
        session.clearSession(false);
        // After clearSession(false), observeUserProfile(true) still returns the profile the server
        // gave earlier, with last name "Archer".
        assertEquals("Archer", session.observeUserProfile(true).blockingFirst().getValue().getLastName());
    }

    @Test
    public void refusedPasswordFailsAndSignsOut() {
        // A one-slot array lets the anonymous receiver increase a count the test can read.
        int[] signOuts = new int[1];
        LocalBroadcastManager.getInstance(AppUtils.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                signOuts[0]++;
            }
        }, new IntentFilter("connect.app.SIGN_OUT"));
        XsiSessionManager session = session(standIns, "wrong");

        try {
            session.observeUserProfile(false).blockingFirst();
            // Reaching this line means a profile arrived despite the wrong password.
            fail("The stand-in refused the password, so no profile may arrive");
        } catch (RuntimeException e) {
            // blockingFirst rethrows the stream's error wrapped in a RuntimeException, and the
            // test expects the cause to be the XsiException from the refused request.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof XsiException);
        }
        // LocalBroadcastManager delivers its broadcasts from the main looper, so it has to be
        // idled before the count is read.
        ShadowLooper.idleMainLooper();

        assertEquals(1, signOuts[0]);
        // After the sign-out the request manager is no longer ready.
        assertFalse(session.getXsiRequestManager(null).isReady());
        // An "Unauthorized" reason with code -2 maps to the invalid-password text.
        assertEquals(AppUtils.getAppContext().getString(com.bt.btcloudvoice.R.string.invalidpassword),
                XsiSessionManager.getErrorMessage("Unauthorized", -2));
    }

    @Test
    public void directorySearchListsTheMatchingEntries() {
        // The config the sign-in downloads turns the personal directory on.
        AppDriver.signIn(standIns, "alice@example.com", "secret");
        Results results = new Results();

        // The lower-case query "erin" has to match the entry "Erin Ennis".
        ContactsManager.getInstance().searchContacts(1, "erin", results);

        // The wait ends on an error as well as on completion, so a failure is reported instead of
        // timing out.
        assertTrue(AppDriver.waitFor(() -> results.completed != null || results.error != null));
        assertNull(results.error);
        assertEquals(1, results.completed.size());
        assertEquals("Erin Ennis", results.completed.get(0).getDisplayName());
        assertEquals("+15559877", results.completed.get(0).getWorkNumber());
        // The source comes from onSearchUpdated, which the search must call at least once before
        // completing.
        assertEquals(AccountType.PERSONAL, results.updatedSource);
    }

    @Test
    public void lookupFindsLocalContactsFirstThenAsksTheDirectory() throws Exception {
        AppDriver.signIn(standIns, "alice@example.com", "secret");
        ContactsManager contacts = ContactsManager.getInstance();
        contacts.parseContactStorage(Base64.encodeToString(("<addressbook><contacts><contact id=\"p1\">"
                + "<first_name>Gus</first_name><communication type=\"jid\">gus@im.example.com</communication>"
                + "</contact></contacts></addressbook>").getBytes(), Base64.NO_WRAP));

        // The IMP_ID lookup is answered at once from the parsed local contacts.
        Contact2 local = contacts.lookupContact("gus@im.example.com", ContactsManager.LookupType.IMP_ID, null);
        assertNotNull(local);
        assertEquals("Gus", local.getFirstName());

        // A number with no local contact returns null at once; the directory answer arrives later
        // in the cache, which the test polls.
        assertNull(contacts.lookupContact("+15559876", ContactsManager.LookupType.NUMBER, null));
        assertTrue(AppDriver.waitFor(() -> contacts.getCachedContact("+15559876") != null));
        assertEquals("Dan Doe", contacts.getCachedContact("+15559876").getDisplayName());
        // A number the directory does not know is not asked for again.
        assertNull(contacts.lookupContact("+15550000", ContactsManager.LookupType.NUMBER, null));
        // The unknown number ends up in the pending ids, where it is kept instead of being
        // requested again.
        assertTrue(AppDriver.waitFor(() -> contacts.getPendingContactIds().contains("+15550000")));
    }

    /**
     * Records the last result of each callback. The fields are volatile because callbacks may run
     * on another thread while waitFor reads them. onContactsFound is ignored.
     */
    private static class Results implements SearchListener {
        volatile List<Contact> completed;
        volatile AccountType updatedSource;
        volatile XsiException error;

        @Override
        public void onContactsFound(ArrayList<Contact> contacts, String searchText) {
        }

        @Override
        public void onSearchUpdated(ArrayList<Contact> contacts, String searchText, AccountType source, int totalCount) {
            updatedSource = source;
        }

        @Override
        public void onSearchCompleted(ArrayList<Contact> contacts, List<AccountType> sources, String searchText) {
            completed = contacts;
        }

        @Override
        public void onError(XsiException cause) {
            error = cause;
        }
    }
}
