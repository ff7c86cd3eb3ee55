package org.belrito.iris.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belrito.android.common.activity.call.CallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallScreenTest;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.model.CiCredentials;
import com.bt.btcloudvoice.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpManagerTest;
import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Pushes as Firebase hands them to the app: each reaches the part that its type names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    /**
     * The signed-in user, and also the recipient of the message the text-push test posts.
     */
    private static final String USER = "alice@example.com";

    private StandIns standIns;
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // The sample data decides the results checked below, such as the caller name listed for
        // one number and the first message in the list.
        standIns = StandIns.startSamples();
        home = AppDriver.signIn(standIns, USER, "secret");
    }

    @After
    public void tearDown() {
        CallController.getInstance().shutdown();
        AppDriver.waitFor(() -> !CallController.getInstance().hasCalls());
        standIns.stop();
    }

    /**
     * What Firebase does with a push: finds the app's service for it and, on a thread of its own,
     * hands it the message.
     */
    public static void push(String... keysAndValues) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Finds the service for the MESSAGING_EVENT action in this package; if the manifest
        // declares none, found is null and the next step throws NullPointerException.
        ResolveInfo found = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // The service is built from its class name and created, so its onCreate runs before any
        // message reaches it.
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
                .buildService(Class.forName(found.serviceInfo.name).asSubclass(FirebaseMessagingService.class))
                .create().get();
        Bundle bundle = new Bundle();
        // Every bundle gets this from value first, so a caller that passes a from pair overrides
        // it.
        bundle.putString("from", "1090");
        // Arguments are read as key, value pairs, so push("type", "MWI", "newVM", "2") gives
        // type=MWI and newVM=2. An odd count makes keysAndValues[i + 1] throw, and a repeated key
        // keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Delivery runs off the test thread, as Firebase delivers off the main thread; join makes
        // push return only after onMessageReceived has returned.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        delivery.start();
        delivery.join();
    }

    @Test
    public void newCallPushRingsWithTheCallersNameAndIsAnsweredOrRejected() throws Exception {
        // Each call test starts only once CallController reports SIP connected.
        assertTrue("SIP line up", AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
        push("type", "NewCall", "callingNumber", "+15550101", "sender", "Bob Baker");
        AlertDialog ringing = awaitRinging();
        // The ringing dialog's message is the sender value from the push.
        assertEquals("Bob Baker", ((TextView) ringing.findViewById(android.R.id.message)).getText().toString());
        // The positive button answers, and the wait passes once the current call is accepted.
        ringing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("answered", AppDriver.waitFor(() -> {
            Call call = CallController.getInstance().getCurrentCall();
            return call != null && call.isAccepted();
        }));
        // The first call is ended and cleared before the second push, so only one call is ever
        // live.
        CallController.getInstance().endCall();
        assertTrue(AppDriver.waitFor(() -> !CallController.getInstance().hasCalls()));

        push("type", "NewCall", "callingNumber", "+15550102", "sender", "Carol Cole");
        AlertDialog second = awaitRinging();
        // A different dialog instance shows that the second push rang anew, rather than the first
        // dialog being found again.
        assertTrue(second != ringing);
        // The negative button rejects, which must leave no call.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("rejected", AppDriver.waitFor(() -> !CallController.getInstance().hasCalls()));
    }

    @Test
    public void newCallPushWithoutASenderShowsTheCallerThatTheDirectoryListsOrTheNumber() throws Exception {
        assertTrue("SIP line up", AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
        // With no sender key, the name shown comes from the sample directory for this number.
        push("type", "NewCall", "callingNumber", "+15550101");
        awaitRinging().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CallActivity screen = CallScreenTest.awaitCallScreen(home);
        // The name is awaited because it may appear only after the call screen opens.
        assertTrue(AppDriver.waitFor(() -> "Bob Baker".equals(CallScreenTest.text(screen, R.id.displayName))));
        CallController.getInstance().endCall();
        assertTrue(AppDriver.waitFor(() -> !CallController.getInstance().hasCalls()));

        // For a number the directory does not list, the display name falls back to the number
        // itself.
        push("type", "NewCall", "callingNumber", "+15559999");
        awaitRinging().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CallActivity unknown = CallScreenTest.awaitCallScreen(home);
        assertEquals("+15559999", CallScreenTest.text(unknown, R.id.displayName));
    }

    @Test
    public void newCallPushWhileTheMainScreenIsGoneRingsOnceItIsBack() throws Exception {
        assertTrue("SIP line up", AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pauses, stops and destroys the home activity in lifecycle order, so no main screen
        // exists when the push arrives.
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnDestroy(home);
        push("type", "NewCall", "callingNumber", "+15550102", "sender", "Carol Cole");
        // The call is held in CallController while there is no screen to ring on.
        assertTrue(AppDriver.waitFor(() -> CallController.getInstance().hasCalls()));
        // A fresh HomeScreenActivity, set up through resume, is what must show the held call's
        // ringing dialog.
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        AlertDialog ringing = awaitRinging();
        assertEquals("Carol Cole", ((TextView) ringing.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void newTextPushListsTheMessageSentMeanwhile() throws Exception {
        // Each adapter item in this list is a map whose body key holds a message text.
        ListView messages = home.getSupportFragmentManager().findFragmentById(R.id.menu_frame)
                .requireView().findViewById(R.id.list);
        // Waiting for a known earlier message first shows that the list has loaded before anything
        // new is sent.
        assertTrue(AppDriver.waitFor(() -> lists(messages, "Hi Alice, are you free at three?")));
        // Posts a chat message as the other user and sends no push yet, so the new text is listed
        // only after the NewText push.
        HttpManagerTest.ask(standIns, "POST", "v1/messages/bob-device", "bob@example.com", "bob-pass",
                "{\"message\":{\"from\":\"bob@example.com\",\"to\":\"" + USER + "\",\"type\":\"chat\","
                        + "\"windowId\":\"bob@example.com\",\"body\":\"Still there?\"}}");
        // The NewText push carries no text of its own, so the body listed next has to come from
        // the posted message.
        push("type", "NewText");
        assertTrue(AppDriver.waitFor(() -> lists(messages, "Still there?")));
    }

    @Test
    public void scfPushAddsItsMessage() throws Exception {
        // The SCF account, which its own sign-in service (not on this host) gives.
        PreferenceUtil.getInstance().saveCiCredentials(new CiCredentials(USER, "client-1", "client-secret",
                "refresh-1", "https://ci.example/v1"));
        // This push has no type key, and with SCF configured it should reach ScfModuleManager.
        PreferenceUtil.getInstance().setScfConfigured(true);
        AppUtils.setUserEmail(USER);
        push("conversationId", "room-1", "email", "bob@example.com", "name", "Bob Baker", "text", "Are you there?");
        assertTrue(AppDriver.waitFor(() -> ScfModuleManager.getInstance().getConversations(null).stream()
                .anyMatch(m -> "Are you there?".equals(m.getBody()))));
        // SCF configuration and the manager singleton are reset so that later tests run without
        // SCF.
        PreferenceUtil.getInstance().setScfConfigured(false);
        ScfModuleManager.clearInstance();
    }

    @Test
    public void voicemailPushSetsTheUnreadCountAndAnUnknownTypeChangesNothing() throws Exception {
        // Waits for UMS readiness so the unread count read below is settled.
        assertTrue(AppDriver.waitFor(HttpManager.getInstance()::isUmsReady));
        // The latest dialog and the unread count are recorded to show that the unknown push
        // changes neither.
        Dialog before = ShadowDialog.getLatestDialog();
        int unread = CallController.getInstance().getUnreadVoiceMailCount();
        push("type", "Unknown", "callingNumber", "+15550101", "newVM", "7");
        // A condition that never holds lets the whole wait time pass, giving any wrong handling
        // time to show before the checks.
        AppDriver.waitFor(() -> false);
        assertFalse(CallController.getInstance().hasCalls());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(unread, CallController.getInstance().getUnreadVoiceMailCount());

        // An MWI push must set the unread count to newVM, 2 here, not to oldVM.
        push("type", "MWI", "newVM", "2", "oldVM", "5");
        assertTrue(AppDriver.waitFor(() -> CallController.getInstance().getUnreadVoiceMailCount() == 2));
    }

    /**
     * Scans the adapter by position; each item is cast to Map, so an adapter holding other items
     * throws ClassCastException.
     */
    private static boolean lists(ListView messages, String body) {
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (body.equals(((Map<?, ?>) messages.getAdapter().getItem(i)).get("body"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The one-element array lets the lambda keep the dialog it checked, so the dialog returned is
     * the one that passed, not one fetched afterwards.
     */
    private static AlertDialog awaitRinging() {
        Dialog[] shown = new Dialog[1];
        // Passes only for an AlertDialog that is still showing; a dismissed earlier dialog does
        // not count.
        assertTrue("ringing", AppDriver.waitFor(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog
                && shown[0].isShowing()));
        return (AlertDialog) shown[0];
    }
}
