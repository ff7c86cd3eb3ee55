/*
 * Checks the call-push lifecycle against the StandIns servers, and how each push payload type is
 * parsed. The first test signs in through AppDriver, then reads the registrations back from the
 * XSI server over HTTP through registrations and open, so every check sees the server's state
 * rather than the app's. It then ages the stored registration time to force a refresh, and finally
 * signs out. The second test feeds hand-built parameter maps straight into each event class and
 * reads the results back, some fields through reflection.
 */
package com.belrito.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushSettings;
import com.bt.btcloudvoice.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Push: the call push registration the signed-in app keeps on the XSI stand-in, and the push
 * payloads parsed into their events.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * These must match an account in the StandIns sample data; open reuses them for Basic
     * authentication of the raw XSI reads.
     */
    private static final String USER = "alice@example.com";
    private static final String PASSWORD = "secret";

    /**
     * Set only inside the first test; registrations and open dereference it, so they work only
     * while that test's servers run.
     */
    private StandIns standIns;

    @Test
    public void registeredAtSignInRefreshedAfterADayAndRemovedAtSignOut() throws Exception {
        standIns = StandIns.startSamples();
        // The finally block stops the servers even when an assertion fails, so a later test can
        // start its own.
        try {
            AppDriver.signIn(standIns, USER, PASSWORD);
            // Signing in with VoIP on registers the device for call pushes.
            assertTrue("registered", AppDriver.waitFor(() -> registrations().size() == 1));
            // The id the app stored must equal the one CallPushRegistration reports, and the
            // server must hold it as the registrationId.
            String pushId = PushSettings.getStoredPushId();
            assertEquals(CallPushRegistration.getPushId(), pushId);
            String registration = registrations().get(0);
            assertTrue(registration, registration.contains("<registrationId>" + pushId + "</registrationId>"));
            // The device's Firebase token is sent as the registration's name element.
            assertTrue(registration, registration.contains("<name>" + FirebaseInstanceId.getInstance().getToken() + "</name>"));
            // All three call event kinds must be subscribed; a missing one fails with the whole
            // registration text as the message.
            for (String event : new String[]{"NEW_CALL", "CALL_UPD", "RNG_SPLSH"}) {
                assertTrue(registration, registration.contains("<event>" + event + "</event>"));
            }

            // A refresh within the day leaves the registration alone; one after a day registers
            // again.
            CallPushRegistration.refreshPushRegistration();
            // The stored time is moved back 25 hours, which is 90,000,000 ms, past the 86,400,000
            // ms day, so the next refresh registers again.
            PushSettings.setRegistrationTime(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
            CallPushRegistration.refreshPushRegistration();
            // The new registration shows as a stored time within the last minute, which rules out
            // the 25-hour-old value set above.
            assertTrue("registered again", AppDriver.waitFor(
                    () -> System.currentTimeMillis() - PushSettings.getRegistrationTime() < 60_000));
            // The earlier entry is still on the server beside the new one; a count of two also
            // shows that the refresh within the day added none.
            assertEquals(2, registrations().size());

            // Signing out deletes the registration on the server.
            CallingModuleManager.logoutIfActive();
            // Sign-out must remove every registration for the user; registrations reports this as
            // empty, whether the server sends an empty list or a 404.
            assertTrue("deregistered", AppDriver.waitFor(() -> registrations().isEmpty()));
            // The app's own token must be cleared too, polled separately from the server check.
            assertTrue(AppDriver.waitFor(() -> !CallPushRegistration.hasCallPushToken()));
        } finally {
            standIns.stop();
        }
    }

    @Test
    public void eachPayloadTypeIsParsedIntoItsEvent() {
        // Each event is created empty and filled by parseParams from a string map, the way a push
        // payload arrives.
        HashMap<String, String> newCall = new HashMap<>();
        newCall.put("sender", "Bob Baker");
        newCall.put("callingNumber", "+15550101");
        NewCallEvent call = new NewCallEvent();
        call.parseParams(newCall);
        // newCallType is the event's type constant; the other events are checked against literal
        // type strings.
        assertEquals(PushEvent.newCallType, call.getType());
        assertEquals("Bob Baker", call.getSender());
        assertEquals("+15550101", call.getCallingNumber());

        HashMap<String, String> mwi = new HashMap<>();
        mwi.put("newVM", "3");
        // An empty oldVM still parses, and the test expects it to read as 0.
        mwi.put("oldVM", "");
        MwiEvent voicemail = new MwiEvent();
        voicemail.parseParams(mwi);
        assertEquals("MWI", voicemail.getType());
        assertEquals(3, voicemail.getNewVoicemailCount());
        // oldVoicemailCount is read through reflection because the test uses no getter for it.
        assertEquals(0, (int) ReflectionHelpers.getField(voicemail, "oldVoicemailCount"));

        RingSplashEvent anonymous = new RingSplashEvent();
        // An empty map means no calling number, and the event falls back to the app's call_unknown
        // string.
        anonymous.parseParams(new HashMap<>());
        assertEquals("RngSplsh", anonymous.getType());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_unknown),
                ReflectionHelpers.getField(anonymous, "callingNumber"));
        HashMap<String, String> splash = new HashMap<>();
        splash.put("callingNumber", "+12025550101");
        splash.put("privacy", "TRUE");
        RingSplashEvent ring = new RingSplashEvent();
        ring.parseParams(splash);
        // The raw number comes back formatted: +12025550101 becomes +1 202-555-0101.
        assertEquals("+1 202-555-0101", ReflectionHelpers.getField(ring, "callingNumber"));
        // The privacy text TRUE is parsed into the boolean true.
        assertEquals(true, ReflectionHelpers.getField(ring, "privacy"));

        HashMap<String, String> dereg = new HashMap<>();
        dereg.put("user", USER);
        dereg.put("reason", "Signed in elsewhere");
        DeregisterEvent deregister = new DeregisterEvent();
        deregister.parseParams(dereg);
        assertEquals("Dereg", deregister.getType());
        assertEquals("Signed in elsewhere", deregister.getReason());

        HashMap<String, String> ucc = new HashMap<>();
        ucc.put("type", "UCC");
        UccEvent uccEvent = new UccEvent();
        // UccEvent takes its map through setParams instead of parseParams, and the test expects it
        // to keep that very instance.
        uccEvent.setParams(ucc);
        assertEquals("UCC", uccEvent.getType());
        assertSame(ucc, uccEvent.getParams());
    }

    // Helpers

    /**
     * The registrations the XSI stand-in keeps for the user, one XML fragment each.
     */
    private List<String> registrations() {
        // Any network or reading failure becomes an AssertionError, so callers, including the
        // lambdas passed to waitFor, need not handle checked exceptions.
        try {
            HttpURLConnection http = open("/v2.0/user/" + USER + "/PushNotificationRegistrations");
            // A 404 is treated as the user having no registrations.
            if (http.getResponseCode() == 404) {
                return Collections.emptyList();
            }
            String body;
            try (InputStream in = http.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<String> found = new java.util.ArrayList<>();
            // Splitting on the opening tag leaves one part per registration plus a leading
            // envelope part, which has no registrationId and is dropped. Example: a body with two
            // registrations splits into three parts, and two are returned.
            for (String part : body.split("<PushNotificationRegistration>")) {
                if (part.contains("<registrationId>")) {
                    found.add(part);
                }
            }
            return found;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens a connection to the XSI server with Basic credentials for USER; the request is sent
     * only when the caller reads the response code or the stream.
     */
    private HttpURLConnection open(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(standIns.xsi.getBaseUrl() + path).openConnection();
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        return http;
    }
}
