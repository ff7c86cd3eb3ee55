package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.common.model.CiCredentials;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    private Application app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singleton outlives a test in the same sandbox; each test starts from this app's files.
        Field instance = PreferenceUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Without this, a password cached by an earlier test would be returned without touching
        // the files.
        PreferenceUtil.getInstance().clearCachedPassword();
    }

    @After
    public void tearDown() {
        if (standIns != null) {
            standIns.stop();
        }
    }

    private SharedPreferences iris() {
        // Same file name and mode as the app-wide values, so the test sees the raw stored strings.
        return app.getSharedPreferences("IRIS", Context.MODE_PRIVATE);
    }

    /** Job: the password of a real login is kept encrypted and read back in clear. */
    @Test
    public void loginPasswordIsStoredEncryptedAndReadBack() throws Exception {
        // Granted before sign-in so the password goes straight to the encrypted slot.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        standIns = StandIns.startSamples();
        HomeScreenActivity home = AppDriver.signIn(standIns, "alice@example.com", "secret");
        assertNotNull(home);

        String stored = iris().getString("uPwd", null);
        assertNotNull(stored);
        // Checks only that the clear text does not appear; the stored format itself is not pinned
        // down.
        assertFalse(stored.contains("secret"));
        assertNull(iris().getString("TuPwd", null));
        // Dropping the cache forces getPassword to decrypt the uPwd entry.
        PreferenceUtil.getInstance().clearCachedPassword();
        assertEquals("secret", PreferenceUtil.getPassword());
        // A stored, readable password is what allows a sign-in without the form.
        assertTrue(AppUtils.canFastLogin());
    }

    /** Without READ_PHONE_STATE the password waits in clear and is encrypted once it is granted. */
    @Test
    public void plainPasswordIsEncryptedOncePermissionIsGranted() {
        // A user name is set first, as the app would have one after login.
        PreferenceUtil.setStringValue("uName", "alice@example.com");
        // Non-ASCII characters check that both the clear and the encrypted copy keep every
        // character.
        PreferenceUtil.getInstance().savePassword("pässword 1");
        assertEquals("pässword 1", iris().getString("TuPwd", null));
        assertNull(iris().getString("uPwd", null));
        // Served from the plain TuPwd slot while the permission is missing.
        assertEquals("pässword 1", PreferenceUtil.getPassword());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The read itself does the move: once permitted, getPassword encrypts into uPwd and
        // removes TuPwd.
        assertEquals("pässword 1", PreferenceUtil.getPassword());
        assertNull(iris().getString("TuPwd", null));
        String stored = iris().getString("uPwd", null);
        assertNotNull(stored);
        assertNotEquals("pässword 1", stored);
        PreferenceUtil.getInstance().clearCachedPassword();
        assertEquals("pässword 1", PreferenceUtil.getPassword());
    }

    /** CI secrets and the user's encrypted keys are stored encrypted; plain keys are not. */
    @Test
    public void secretsAreEncryptedAndReadBack() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PreferenceUtil prefs = PreferenceUtil.getInstance();
        // Saving CI credentials also sets the app's user name, which selects the user file opened
        // below.
        prefs.saveCiCredentials(new CiCredentials("carol@example.com", "client-1", "shh", "refresh-1",
                "https://ci.example"));
        assertEquals("carol@example.com", PreferenceUtil.getUserName());
        // The raw stored secret differs from the clear text; the getters below decrypt it.
        assertNotEquals("shh", iris().getString("ci_client_secret", null));
        assertEquals("client-1", prefs.getCiClientId());
        assertEquals("shh", prefs.getCiClientSecret());
        assertEquals("refresh-1", prefs.getCiRefreshToken());
        assertEquals("https://ci.example", prefs.getCiUrl());

        // HUB_TOKEN is stored encrypted in the user's file, while uPhoneNo is kept as written.
        PreferenceUtil.setUserString("HUB_TOKEN", "hub-token");
        PreferenceUtil.setUserString("uPhoneNo", "+1 555-0100");
        SharedPreferences user = app.getSharedPreferences("carol@example.com_IRIS", Context.MODE_PRIVATE);
        assertNotEquals("hub-token", user.getString("HUB_TOKEN", null));
        assertEquals("hub-token", PreferenceUtil.getUserString("HUB_TOKEN", null));
        assertEquals("+1 555-0100", user.getString("uPhoneNo", null));
        // The phone number getter drops spaces and dashes: "+1 555-0100" becomes "+15550100".
        assertEquals("+15550100", PreferenceUtil.getUserPhoneNumber(null));

        // After clearing, the user name reads as an empty string rather than null, and the CI
        // secret as empty or null.
        prefs.clearCredentials();
        assertEquals("", PreferenceUtil.getUserName());
        assertTrue(android.text.TextUtils.isEmpty(prefs.getCiClientSecret()));
    }

    /** App-wide values are seen by every user; a user's values stay in that user's file. */
    @Test
    public void userValuesStayWithTheirUser() {
        PreferenceUtil prefs = PreferenceUtil.getInstance();
        // An app-wide flag, written before any user file is loaded.
        PreferenceUtil.setBooleanValue("key_dark_mode", true);
        prefs.loadUserPrefs("alice@example.com");
        // These go only to the loaded user's file.
        PreferenceUtil.setUserBoolean("enterprise_search_source", false);
        PreferenceUtil.setUserLong("KEY_LAST_CONTACT_SYNC", 42L);
        PreferenceUtil.setUserInt("notification_unread_count_room1", 3);

        prefs.loadUserPrefs("bob@example.com");
        // The second user sees defaults: true for the boolean, 0 for the sync time, and no
        // unread-count keys.
        assertTrue(PreferenceUtil.getUserBoolean("enterprise_search_source", true));
        assertEquals(0L, PreferenceUtil.getLastContactSyncTime());
        assertTrue(PreferenceUtil.getUnreadCountKeys().isEmpty());
        // The app-wide flag is shared by both users.
        assertTrue(PreferenceUtil.getBooleanValue("key_dark_mode", false));

        // An empty name keeps the loaded user.
        prefs.loadUserPrefs("");
        // Lands in the second user's file, since the empty name left that user loaded; the first
        // user's 42 is untouched.
        PreferenceUtil.setUserLong("KEY_LAST_CONTACT_SYNC", 7L);
        prefs.loadUserPrefs("alice@example.com");
        assertFalse(PreferenceUtil.getUserBoolean("enterprise_search_source", true));
        assertEquals(42L, PreferenceUtil.getLastContactSyncTime());
        // The one unread-count key written for this user is found again.
        assertEquals(1, PreferenceUtil.getUnreadCountKeys().size());

        // Deletes only the loaded user's values; the app-wide dark-mode flag stays.
        PreferenceUtil.deleteUserPreferences();
        assertEquals(0L, PreferenceUtil.getLastContactSyncTime());
        assertTrue(PreferenceUtil.getBooleanValue("key_dark_mode", false));
    }

    /** A file written before encryption (no IS_ENCRYPTED marker) is wiped once, when opened. */
    @Test
    public void unmarkedFilesAreWipedOnce() {
        // Written directly, bypassing PreferenceUtil, so the file carries no marker.
        app.getSharedPreferences("dave_IRIS", Context.MODE_PRIVATE).edit()
                .putString("uPhoneNo", "+15550000").commit();
        // Opening the unmarked file wipes it.
        PreferenceUtil.getInstance().loadUserPrefs("dave");
        assertNull(PreferenceUtil.getUserString("uPhoneNo", null));
        PreferenceUtil.setUserString("uPhoneNo", "+15550001");
        // Reopening no longer wipes it, since the file now carries the marker.
        PreferenceUtil.getInstance().loadUserPrefs("dave");
        assertEquals("+15550001", PreferenceUtil.getUserString("uPhoneNo", null));
    }
}
