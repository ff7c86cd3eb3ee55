/*
 * Tests ScfModuleManager on its own, without signing in. The callback appends each connection
 * outcome to outcome as a token such as connected;, so a test can compare the whole sequence.
 * setUp clears the PreferenceUtil and ScfModuleManager singletons so that no credentials or state
 * carry over, and grants READ_PHONE_STATE. The helpers build a push data map, read the
 * notifications posted through the app's notification manager, and find a conversation's
 * MessageBean by its window id.
 */
package org.belrito.iris.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;

import com.belrito.android.common.model.CiCredentials;
import com.belrito.android.common.scf.ConnectionCallback;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.bt.btcloudvoice.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScfModuleManagerTest {

    private Application app;
    /**
     * Filled in callback order; tests compare its whole text, so a second outcome such as
     * connected;error; fails.
     */
    private final StringBuilder outcome = new StringBuilder();
    private final ConnectionCallback callback = new ConnectionCallback() {
        @Override
        public void onConnected() {
            outcome.append("connected;");
        }

        @Override
        public void onCredentialsMissing() {
            outcome.append("missing;");
        }

        @Override
        public void onError() {
            outcome.append("error;");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets PreferenceUtil's private static instance field to null by reflection.
        Field prefs = PreferenceUtil.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ScfModuleManager.clearInstance();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        ScfModuleManager.clearInstance();
    }

    private static void saveCredentials() {
        PreferenceUtil.getInstance().saveCiCredentials(new CiCredentials("alice@example.com", "client-1",
                "client-secret", "refresh-1", "https://ci.example/v1"));
        AppUtils.setUserEmail("alice@example.com");
    }

    /**
     * The sender email and name are the same in every push built here; only the conversation and
     * the text vary.
     */
    private static HashMap<String, String> push(String conversationId, String text) {
        HashMap<String, String> data = new HashMap<>();
        data.put("conversationId", conversationId);
        data.put("email", "bob@example.com");
        data.put("name", "Bob Baker");
        data.put("text", text);
        return data;
    }

    private List<Notification> notifications() {
        return shadowOf(((IrisApp) app).getNotificationManager()).getAllNotifications();
    }

    /**
     * Returns null when no conversation has this window id, which lets the tests wait for one to
     * appear.
     */
    private static MessageBean bean(String conversationId) {
        for (MessageBean bean : ScfModuleManager.getInstance().getConversations(null)) {
            if (conversationId.equals(bean.getWindowId())) {
                return bean;
            }
        }
        return null;
    }

    /** Job: connect, start a conversation with a message, receive a reply, change presence. */
    @Test
    public void conversationMessagesAndPresence() {
        saveCredentials();
        ScfModuleManager scf = ScfModuleManager.getInstance();
        scf.connect(callback);
        // Passes only when exactly one outcome, connected, has been reported.
        assertTrue(AppDriver.waitFor(() -> outcome.toString().equals("connected;")));

        String[] id = new String[1];
        // id is asserted right after the call, so the callback must have run before createOneToOne
        // returned.
        scf.createOneToOne("bob@example.com", "Hello Bob", conversation -> id[0] = conversation.getConversationId());
        assertNotNull(id[0]);
        MessageBean sent = bean(id[0]);
        assertEquals("Hello Bob", sent.getBody());
        assertEquals("chat", sent.getType());
        // A message the user sent leaves the unread total at 0.
        assertEquals(0, scf.getUnreadTotal());

        // handlePush returns true while connected, and the reply raises the unread total from 0 to
        // 1.
        assertTrue(scf.handlePush(push(id[0], "Hi Alice"), "bob@example.com"));
        assertTrue(AppDriver.waitFor(() -> !notifications().isEmpty()));
        Notification notification = notifications().get(0);
        assertEquals("Hi Alice", String.valueOf(shadowOf(notification).getContentText()));
        assertEquals("Bob Baker", String.valueOf(shadowOf(notification).getContentTitle()));
        MessageBean received = bean(id[0]);
        assertEquals("Hi Alice", received.getBody());
        assertEquals("Bob Baker", received.getFrom());
        assertEquals(1, scf.getUnreadTotal());
        // Opening the conversation clears its unread messages, so the total goes from 1 to 0.
        scf.setCurrentConversation(id[0]);
        assertEquals(0, scf.getUnreadTotal());

        PresenceBean choice = new PresenceBean();
        choice.setShow(app.getString(R.string.scf_presence_time_one));
        boolean[] set = new boolean[1];
        // The result is checked right after the call, so setPresence reports through the callback
        // before returning.
        scf.setPresence(choice, success -> set[0] = success);
        assertTrue(set[0]);
        // Choosing scf_presence_time_one turns on do-not-disturb, stored as internal_status_dnd
        // with priority 100.
        assertTrue(scf.isDoNotDisturb());
        PresenceBean mine = scf.getPresenceBean(scf.getLocalUserId());
        assertEquals(app.getString(R.string.internal_status_dnd), mine.getShow());
        assertEquals(100, mine.getPriority());

        choice.setShow(app.getString(R.string.internal_status_online));
        // A null callback is accepted.
        scf.setPresence(choice, null);
        assertFalse(scf.isDoNotDisturb());
        assertEquals(app.getString(R.string.internal_status_online), scf.getPresenceBean(scf.getLocalUserId()).getShow());
    }

    /** Without CI credentials nothing connects; a push that comes while disconnected connects and is kept. */
    @Test
    public void missingCredentialsAndPushWhileDisconnected() {
        // The session is marked valid first, so the test can show that missing credentials end it.
        AppUtils.setSessionValid(true);
        AppUtils.setUserEmail("alice@example.com");
        ScfModuleManager scf = ScfModuleManager.getInstance();
        scf.connect(callback);
        // With no credentials, connect reports missing at once, with no wait.
        assertEquals("missing;", outcome.toString());
        assertFalse(AppUtils.isSessionActive());
        assertFalse(scf.hasConversations());

        saveCredentials();
        // While disconnected, handlePush returns false but records the conversation at once; its
        // message body is awaited afterwards.
        assertFalse(scf.handlePush(push("room-1", "Are you there?"), "bob@example.com"));
        assertTrue(scf.hasConversations());
        assertTrue(AppDriver.waitFor(() -> bean("room-1") != null));
        assertEquals("Are you there?", bean("room-1").getBody());
    }
}
