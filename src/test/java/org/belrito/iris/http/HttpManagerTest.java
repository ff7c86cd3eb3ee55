package org.belrito.iris.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.contacts.MessageRepository;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.push.PushTokenTask;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Messaging against the UMS stand-in: the user signs in on the login screen, the messaging
 * session is set up and the device registered as the app does it, then each job runs.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    static final String USER = "alice@example.com";
    static final String PASSWORD = "secret";
    /** The messaging account's password, which the config gives. */
    static final String UMS_PASSWORD = "alice-pass";
    /**
     * The default messaging data file.
     */
    static final String DATA = "src/test/resources/ums/ums-data.json";
    /**
     * Data that limits changelog requests; signIn picks it by test name.
     */
    static final String RATE_LIMITED = "src/test/resources/ums/ums-rate-limited.json";

    /**
     * Gives signIn the running test's method name.
     */
    @Rule
    public TestName name = new TestName();

    StandIns standIns;
    HttpManager http;
    CallLogDatabase database;

    @Before
    public void signIn() throws Exception {
        // A test whose name contains "RateLimited" gets the rate-limited data, and every other
        // test gets the default.
        standIns = connect(name.getMethodName().contains("RateLimited") ? RATE_LIMITED : DATA);
        http = HttpManager.getInstance();
        database = ((IrisApp) RuntimeEnvironment.getApplication()).getDatabase();
    }

    @After
    public void signOut() throws Exception {
        disconnect(standIns);
    }

    /**
     * Drops the session as signing out does, and the messages this session kept in memory.
     */
    static void disconnect(StandIns standIns) throws Exception {
        // A contact storage sync still answering would write its cursor into the next test's
        // preferences, and that test's sign-in would then read no contacts.
        AppDriver.waitFor(() -> !(Boolean) ReflectionHelpers.getField(HttpManager.getInstance(), "contactSyncInProgress"));
        ((IrisApp) RuntimeEnvironment.getApplication()).resetCaches();
        // The private static instance field is cleared by reflection, so the next getInstance
        // builds a repository without this session's messages.
        java.lang.reflect.Field repository = MessageRepository.class.getDeclaredField("instance");
        repository.setAccessible(true);
        repository.set(null, null);
        standIns.stop();
    }

    /**
     * Signs in through the login screen; the messaging session opens with the account of the
     * downloaded config, until the device is registered.
     */
    static StandIns connect(String data) throws Exception {
        // The contacts manager of an earlier test writes to that test's database.
        ContactsManager.clearInstance();
        // XSI keeps its sample data, and UMS gets the given file.
        StandIns standIns = new StandIns(new File(StandIns.XSI_SAMPLE), new File(data));
        AppDriver.signIn(standIns, USER, PASSWORD);
        // The message "registered" names what timed out if registration never completes.
        assertTrue("registered", AppDriver.waitFor(HttpManager.getInstance()::isUmsReady));
        return standIns;
    }

    // Message sync

    @Test
    public void registrationSyncsTheMessagesAndMovesTheCursor() {
        // The sync cursor in preferences must reach the value the sample changelog leads to.
        assertTrue(AppDriver.waitFor(() -> PreferenceUtil.getLastMhSyncTime() == 1700000100000L));
        // The thread is keyed by the peer's JID and holds the one synced message.
        List<MessageBean> thread = MessageRepository.getInstance().getThreadMessages("bob@example.com");
        assertEquals(1, thread.size());
        assertEquals("Hi Alice, are you free at three?", thread.get(0).getBody());
        assertEquals("bob@example.com", thread.get(0).getFrom());
    }

    @Test
    public void aRateLimitedSyncIsRetriedAfterTheServersDelay() throws Exception {
        // This data file allows one changelog request per 2 s. The sign-in's syncs are done first
        // (a limited one waits for its retry), then one request takes the allowed one.
        assertTrue(AppDriver.waitFor(() -> PreferenceUtil.getLastMhSyncTime() != 0));
        // The condition never holds, so this runs the looper for the full 3 s: longer than the 2 s
        // window, letting any retry of the sign-in's syncs finish.
        runUntil(() -> false, 3000);
        Reply<MessageResponse> first = new Reply<>();
        // This first request takes the window's one allowed slot.
        http.fetchMessagesSince(0, first);
        assertTrue(runUntil(() -> first.done, 5000));
        Reply<MessageResponse> reply = new Reply<>();
        long start = System.currentTimeMillis();
        http.fetchMessagesSince(0, reply);
        // The second request is limited and must succeed after a retry; this gives it up to 10 s.
        assertTrue(runUntil(() -> reply.done, 10000));
        assertNull(reply.failure);
        assertEquals(200, reply.response.code());
        assertEquals(1, reply.response.body().getMessages().size());
        // At least 1 s elapsing shows that the success came after a wait, not at once.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    /**
     * Runs the main looper, whose clock moves here with real time (a retry waits on it), until
     * the condition holds or the time is up.
     */
    private static boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        // Runs at most millis / 100 steps, each a 100 ms real sleep followed by a 100 ms advance
        // of the looper; for example 3000 gives up to 30 steps, ending early once the condition
        // holds.
        for (long i = 0; i < millis / 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Checked once more, so a condition met on the last step still counts.
        return condition.getAsBoolean();
    }

    @Test
    public void anEmptyChangelogKeepsTheCursor() {
        // The sign-in's own sync must be done first, or it could move the cursor after the value
        // set below.
        assertTrue(AppDriver.waitFor(() -> PreferenceUtil.getLastMhSyncTime() != 0));
        // The cursor is moved past every message in the data, and the fetch starts from it.
        PreferenceUtil.setUserLong("KEY_LAST_MH_SYNC", 1800000000000L);
        Reply<MessageResponse> reply = new Reply<>();
        http.fetchMessagesSince(1800000000000L, reply);
        assertTrue(reply.await());
        assertEquals(0, reply.response.body().getMessages().size());
        // An empty changelog leaves the cursor where it was.
        assertEquals(1800000000000L, PreferenceUtil.getLastMhSyncTime());
    }

    @Test
    public void aFailedRequestIsReportedToItsListener() {
        assertTrue(AppDriver.waitFor(() -> PreferenceUtil.getLastMhSyncTime() != 0));
        standIns.ums.stop();
        Reply<MessageResponse> reply = new Reply<>();
        http.fetchMessagesSince(0, reply);
        assertTrue(reply.await());
        assertNotNull(reply.failure);
    }

    // Sending

    @Test
    public void aSentMessageReachesThePeerAndIsMarkedSent() throws Exception {
        Message message = message("chat", "bob@example.com", "Three works for me");
        http.sendMessage(new SendMessageRequest(message));
        // Waits until the last message of the thread has status 2, the value this test reads as
        // sent.
        assertTrue(AppDriver.waitFor(() -> status(message) == 2));
        // Reads Bob's own changelog as Bob, which shows that the message reached the peer.
        String bobsChangelog = ask("GET", "v1/messages/bob-device?since=0", "bob@example.com", "bob-pass");
        assertTrue(bobsChangelog, bobsChangelog.contains("\"body\":\"Three works for me\""));
        // The sender carries the user's JID with a resource beginning "Iris-android-".
        assertTrue(bobsChangelog.contains("\"from\":\"alice@example.com/Iris-android-"));
        assertEquals(USER, message.getFrom());
    }

    @Test
    public void anSmsGoesOutAsChatToTheSmsAddressAndIsKeptAsSms() throws Exception {
        // A phone number as recipient, with the SMS type.
        Message message = message("SMS", "+15550009999", "Running late");
        http.sendMessage(new SendMessageRequest(message));
        assertTrue(AppDriver.waitFor(() -> status(message) == 2));
        String mine = ask("GET", "v1/messages/my-device?since=0", USER, UMS_PASSWORD);
        // The app's suffix string is added to the number to form the address the message is sent
        // to.
        String suffix = RuntimeEnvironment.getApplication().getString(com.bt.btcloudvoice.R.string.sms_suffix);
        assertTrue(mine, mine.contains("\"to\":\"+15550009999" + suffix + "\""));
        // On the wire it is a chat message that keeps SMS as its customType.
        assertTrue(mine.contains("\"type\":\"chat\"") && mine.contains("\"customType\":\"SMS\""));
        // Locally it stays an SMS, kept under the bare number.
        MessageBean kept = MessageRepository.getInstance().getThreadMessages("+15550009999").get(0);
        assertEquals("SMS", kept.getType());
        assertEquals("+15550009999", kept.getTo());
    }

    @Test
    public void aMessageTheServerRefusesIsMarkedFailed() {
        Message message = message("chat", "bob@example.com", "Spoofed");
        message.setFrom("bob@example.com");
        http.sendMessage(new SendMessageRequest(message));
        // Status 8 is what the test expects for a message the server refused.
        assertTrue(AppDriver.waitFor(() -> status(message) == 8));
    }

    // Contact storage

    @Test
    public void contactStorageIsWrittenToTheServer() throws Exception {
        String xml = "<contacts xmlns=\"bsft-private-storage\"><contact><firstName>Erin</firstName></contact></contacts>";
        Reply<UMSResponse> set = new Reply<>();
        // The timestamp is given as a string, and the fetch below must return it as a number.
        http.setContactStorage("1800000000000", xml, set);
        assertTrue(set.await());
        assertEquals(200, set.response.code());
        Reply<ContactStorageResponse> get = new Reply<>();
        // Since 0 returns the whole storage; the XML must come back unchanged once decoded.
        http.fetchContactStorage(0, get);
        assertTrue(get.await());
        assertEquals(1800000000000L, get.response.body().getTimestamp());
        assertEquals(xml, new String(Base64.getDecoder().decode(get.response.body().getContactStorage()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void aRefreshReadsTheContactStorageAndFetchesTheNewContactsVCard() throws Exception {
        // The registration's message sync read the stored contacts, then fetched their vCards.
        assertTrue(AppDriver.waitFor(() -> database.getVCardBean("bob@example.com") != null));
        // The sign-in's sync stored Bob with his display name and moved the contact cursor to the
        // data's value.
        assertEquals("Bob Baker", database.findContactById("bob@example.com").getDisplayName());
        assertEquals(1700000000000L, PreferenceUtil.getLastContactSyncTime());
        // Another device adds Carol in a group; the groups screen's refresh reads the change.
        String xml = "<addressbook><contacts><contact id=\"c1\"><display_name>Bob Baker</display_name>"
                + "<communication type=\"jid\">bob@example.com</communication></contact>"
                + "<contact id=\"c2\"><display_name>Carol Cole</display_name>"
                + "<communication type=\"jid\">carol@example.com</communication></contact></contacts><groups>"
                + "<group q=\"0\" display_name=\"Friends\" id=\"g1\"><member id=\"c2\"/></group></groups></addressbook>";
        ask("PUT", "v1/contactstorage/" + USER, USER, UMS_PASSWORD, "{\"contactStorage\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}");
        // Syncs from the current cursor, so only the change is read.
        http.syncContactStorage(PreferenceUtil.getLastContactSyncTime());
        assertTrue(AppDriver.waitFor(() -> database.getVCardBean("carol@example.com") != null));
        assertEquals("carol@sip.example.com", database.getVCardBean("carol@example.com").getSipURI());
        assertEquals("Carol Cole", database.findContactById("carol@example.com").getDisplayName());
        assertEquals("Friends", database.getGroupsOfContact("carol@example.com").get(0).getName());
        // The cursor moved past its earlier value.
        assertTrue(PreferenceUtil.getLastContactSyncTime() > 1700000000000L);
    }

    // vCards

    @Test
    public void myVCardIsPublished() throws Exception {
        // The sign-in's own-vCard replies each run a chain that republishes the stored vCard (the
        // room's chat, the SIP profile), or fails before it; none may land after this one: no chain
        // runs and the stand-in's copy has stayed the same for 3 s.
        String[] seen = {askAliceVCard()};
        // Single-element arrays let the polling lambda update its last seen copy and the time it
        // changed.
        long[] since = {System.currentTimeMillis()};
        assertTrue(AppDriver.waitFor(() -> {
            String now = askAliceVCard();
            if (!now.equals(seen[0])) {
                seen[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // vCardDisposable is read by reflection; a null or disposed value means no republish
            // chain is running.
            Disposable running = ReflectionHelpers.getField(http, "vCardDisposable");
            return (running == null || running.isDisposed()) && System.currentTimeMillis() - since[0] > 3000;
        }, 30));
        String vcard = "<vCard xmlns=\"vcard-temp\"><FN>Alice A.</FN><SIPURI>alice@sip2.example.com</SIPURI></vCard>";
        Reply<SetVCardResponse> reply = new Reply<>();
        // The first argument is null; the XML is published as the user's vCard.
        http.setVCard(null, vcard, reply);
        assertTrue(reply.await());
        // Reads the vCard back as Bob, asking for Alice's JID from timestamp 0.
        String asked = askAliceVCard();
        assertTrue(asked, asked.contains("alice@sip2.example.com"));
    }

    /**
     * Wraps checked exceptions so the lambda above can call it.
     */
    private String askAliceVCard() {
        try {
            return ask("POST", "v1/vcards", "bob@example.com", "bob-pass",
                    "{\"vcards\":[{\"jid\":\"alice@example.com\",\"ts\":0}]}");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Presence

    @Test
    public void myPresenceIsFetched() {
        Reply<PresenceInfoResponse> reply = new Reply<>();
        http.fetchUserPresence(reply);
        assertTrue(reply.await());
        // The fetched presence is stored on GoogleApiManager under the user's JID.
        assertEquals("Available", GoogleApiManager.getInstance().getPresenceBean(USER).getShow());
    }

    @Test
    public void doNotDisturbIsSetAndCleared() throws Exception {
        Reply<PresenceInfoResponse> fetched = new Reply<>();
        // Presence is fetched first, before it is changed.
        http.fetchUserPresence(fetched);
        assertTrue(fetched.await());
        PresenceBean dnd = new PresenceBean();
        dnd.setShow("dnd");
        // dnd is shown with priority 100.
        dnd.setPriority(100);
        Reply<UMSResponse> set = new Reply<>();
        http.showSuperPresence(HttpManager.SuperPresenceType.SuperPresenceV4, dnd, set);
        assertTrue(set.await());
        // Bob sees dnd once it is set, and Available again once it is cleared.
        assertTrue(presenceAsSeenByBob().contains("\"show\":\"dnd\""));
        Reply<UMSResponse> cleared = new Reply<>();
        http.deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresenceV4, cleared);
        assertTrue(cleared.await());
        assertTrue(presenceAsSeenByBob().contains("\"show\":\"Available\""));
    }

    // Helpers

    private String presenceAsSeenByBob() throws Exception {
        // Asks for Alice's presence as Bob.
        return ask("POST", "v2/presence", "bob@example.com", "bob-pass", "{\"jids\":[\"alice@example.com\"]}");
    }

    private static Message message(String type, String to, String body) {
        Message message = new Message();
        message.setType(type);
        message.setFrom(USER);
        message.setTo(to);
        // The window id is the recipient, so status() finds the thread under it.
        message.setWindowId(to);
        message.setBody(body);
        return message;
    }

    private static int status(Message message) {
        List<MessageBean> thread = MessageRepository.getInstance().getThreadMessages(message.getWindowId());
        // Gives -1 when there is no thread or it is empty; otherwise the status of the thread's
        // last message.
        return thread == null || thread.isEmpty() ? -1 : thread.get(thread.size() - 1).getStatus();
    }

    /**
     * Asks the stand-in directly, as another client would, what it keeps.
     */
    String ask(String method, String path, String user, String password, String... body) throws Exception {
        return ask(standIns, method, path, user, password, body);
    }

    public static String ask(StandIns standIns, String method, String path, String user, String password, String... body)
            throws Exception {
        // Paths are given without a leading slash and joined straight onto the base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(standIns.ums.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // Only the first body argument is sent; with none, the request has no body.
        if (body.length > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body[0].getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or more, the error stream is read, so the error body is returned
        // instead of an exception being thrown.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Keeps the answer a listener was given.
     */
    static class Reply<T> implements Callback<T> {
        /**
         * Volatile, because the listener writes these fields on its own thread while the test
         * thread polls them.
         */
        volatile Response<T> response;
        volatile Throwable failure;
        volatile boolean done;

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            this.response = response;
            // done is set after response, so a reader that sees done also sees the response.
            done = true;
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            failure = t;
            done = true;
        }

        /**
         * Gives false when waitFor times out before an answer arrives.
         */
        boolean await() {
            return AppDriver.waitFor(() -> done);
        }
    }
}
