/*
 * Drives the in-call screen under Robolectric against sample servers that are started for each
 * test, signed in and with the VoIP line up. Each test dials through the app, builds the
 * CallActivity that the main screen launched and clicks its views. It then checks the SIP client's
 * call fields, read by reflection, and the VoIPCall log lines. Waits go through AppDriver.waitFor,
 * and one-element arrays carry values found inside its lambdas back out. The teardown ends every
 * call before the servers stop.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.call.CallActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.HistoryFragment;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The in-call screen as a user drives it: a VoIP call placed through DialManager opens
 * CallActivity, and its buttons act on the SIP stand-in's call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    /**
     * The account passed to AppDriver.signIn before every test.
     */
    private static final String USER = "alice@example.com";
    private static final String PASSWORD = "secret";

    /**
     * Started anew before each test and stopped after it.
     */
    private StandIns standIns;
    /**
     * The main screen after sign-in; dialing and fragment lookups go through it.
     */
    private HomeScreenActivity home;

    @Before
    public void signInWithVoip() throws Exception {
        standIns = StandIns.startSamples();
        home = AppDriver.signIn(standIns, USER, PASSWORD);
        // Calls are placed only once the SIP line is up, so no test dials before it is connected.
        assertTrue("SIP line up", AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
    }

    @After
    public void tearDown() {
        // Calls are ended and awaited before the servers stop, so no call outlives them into the
        // next test.
        CallController.getInstance().shutdown();
        AppDriver.waitFor(() -> !CallController.getInstance().hasCalls());
        standIns.stop();
    }

    @Test
    public void numberCalledOnTheDialPadScreenShowsTheCallScreenWithTheCallee() {
        // The drawer's Dial pad; the config's dialing service, VoIP, places the call.
        home.openFeature(0, 1009, null, null);
        // Filled inside the lambda, which can't assign to a local variable directly.
        View[] pad = new View[1];
        // The wait holds only when the content frame shows a DialPadFragment whose view exists.
        assertTrue("dial pad shown", AppDriver.waitFor(() -> (pad[0] = home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof DialPadFragment ? home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getView() : null) != null));
        ((TextView) pad[0].findViewById(R.id.dialPadDigits)).setText("+15550101");
        pad[0].findViewById(R.id.dialPadCall).performClick();
        CallActivity screen = awaitCallScreen(home);
        // The name is awaited because it may be filled in after the screen opens; the number is
        // checked at once.
        assertTrue(AppDriver.waitFor(() -> "Bob Baker".equals(text(screen, R.id.displayName))));
        assertEquals("+15550101", text(screen, R.id.phoneNumber));
    }

    @Test
    public void holdMuteAndEndThroughTheButtons() throws Exception {
        CallActivity screen = dial("+15550101");
        // The call id keys every later look-up of the SIP call.
        int id = CallController.getInstance().getCurrentCall().getId();
        screen.findViewById(R.id.holdButton).performClick();
        // Example: the first click must bring the SIP call's state to STATE_HELD, and the second
        // must bring it back to STATE_ACTIVE.
        assertTrue("held", AppDriver.waitFor(() -> Integer.valueOf(IVoIPCall.STATE_HELD).equals(sipState(id, "state"))));
        screen.findViewById(R.id.holdButton).performClick();
        assertTrue("resumed", AppDriver.waitFor(() -> Integer.valueOf(IVoIPCall.STATE_ACTIVE).equals(sipState(id, "state"))));
        screen.findViewById(R.id.muteButton).performClick();
        // Checked without waiting, so muting must reach the SIP call during the click.
        assertEquals(true, sipState(id, "audioMuted"));
        screen.findViewById(R.id.endCallButton).performClick();
        // The test waits for both the SIP call's removal and the screen's finishing.
        assertTrue("ended", AppDriver.waitFor(() -> sipCall(id) == null && screen.isFinishing()));
    }

    @Test
    public void dialPadFromTheMoreMenuSendsDtmf() {
        CallActivity screen = dial("+15550101");
        int id = CallController.getInstance().getCurrentCall().getId();
        screen.findViewById(R.id.moreButton).performClick();
        screen.findViewById(R.id.dialpadOption).performClick();
        DialogFragment[] pad = new DialogFragment[1];
        // The dialog is looked up on the main screen's fragment manager, not the call screen's.
        assertTrue("dial pad shown", AppDriver.waitFor(() -> (pad[0] = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("DialPadDialogFragment")) != null && pad[0].getView() != null));
        pad[0].getView().findViewById(R.id.key5).performClick();
        pad[0].getView().findViewById(R.id.keyPound).performClick();
        // The log is read right after the clicks, so each key must send its tone during its click;
        // each message names the call id and the digit.
        assertTrue(ShadowLog.getLogsForTag("VoIPCall").stream().anyMatch(l -> l.msg.equals("call " + id + " DTMF 5")));
        assertTrue(ShadowLog.getLogsForTag("VoIPCall").stream().anyMatch(l -> l.msg.equals("call " + id + " DTMF #")));
    }

    @Test
    public void transferFromTheMoreMenuMovesTheCallToThePickedNumber() {
        CallActivity screen = dial("+15550101");
        int id = CallController.getInstance().getCurrentCall().getId();
        screen.findViewById(R.id.moreButton).performClick();
        screen.findViewById(R.id.transferOption).performClick();
        dialOnCallPicker("5550102");
        // A completed transfer removes the original call from the SIP client.
        assertTrue("transferred", AppDriver.waitFor(() -> sipCall(id) == null));
        // The log shows the typed number turned into a SIP address.
        assertTrue(ShadowLog.getLogsForTag("VoIPCall").stream()
                .anyMatch(l -> l.msg.equals("call " + id + " transferred to sip:5550102@example.com")));
    }

    @Test
    public void conferenceFromTheMoreMenuMergesBothCallsAndListsTheParticipants() throws Exception {
        CallActivity screen = dial("+15550101");
        int first = CallController.getInstance().getCurrentCall().getId();
        screen.findViewById(R.id.moreButton).performClick();
        screen.findViewById(R.id.conferenceOption).performClick();
        dialOnCallPicker("5550102");
        CallActivity second = awaitCallScreen(home);
        // Placing the second call must put the first call on hold.
        assertTrue("first call held", AppDriver.waitFor(() -> Integer.valueOf(IVoIPCall.STATE_HELD).equals(sipState(first, "state"))));
        // The merge option must already be visible on the second screen before the more menu is
        // opened.
        assertEquals(View.VISIBLE, second.findViewById(R.id.mergeOption).getVisibility());
        second.findViewById(R.id.moreButton).performClick();
        second.findViewById(R.id.mergeOption).performClick();
        // Read straight after the merge click, so the current call must already be the conference.
        Call conference = CallController.getInstance().getCurrentCall();
        assertTrue(conference.isConference());
        assertTrue("merged", AppDriver.waitFor(() -> sipCall(first) == null));
        // The expected order puts the second number first, then the first call's number.
        assertEquals(Arrays.asList("sip:5550102@example.com", "sip:+15550101@example.com"),
                sipState(conference.getId(), "participants"));

        second.findViewById(R.id.moreButton).performClick();
        second.findViewById(R.id.participantsOption).performClick();
        RecyclerView[] rows = new RecyclerView[1];
        assertTrue("participants listed", AppDriver.waitFor(() -> {
            Fragment list = home.getSupportFragmentManager().findFragmentByTag(ConferenceParticipantsFragment.TAG);
            rows[0] = list != null && list.getView() != null ? list.getView().findViewById(R.id.recycler_view) : null;
            // Waits until the list has laid out both rows.
            return rows[0] != null && rows[0].getChildCount() == 2;
        }));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = rows[0].getChildAt(i);
            // Each row is recorded as its name and number joined by a space; for example, a row
            // that names its number 5550102 gives "5550102 5550102".
            shown.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.number)).getText());
        }
        // No directory entry is taken until the user's own contact (whose group picks it) is stored: each row names its number.
        assertEquals(Arrays.asList("5550102 5550102", "+15550101 +15550101"), shown);
    }

    // Helpers

    private CallActivity dial(String number) {
        // Audio only, so the call starts without video.
        DialManager.getInstance().dialNumber(home, number, DialManager.DialRequest.FLAG_AUDIO);
        return awaitCallScreen(home);
    }

    /**
     * The call screen that the main screen opened, built.
     */
    public static CallActivity awaitCallScreen(HomeScreenActivity home) {
        Intent[] callIntent = new Intent[1];
        // Drains every activity the main screen started and keeps the last CallActivity intent, so
        // a second call's screen is found past the first one's.
        assertTrue("call screen started", AppDriver.waitFor(() -> {
            for (Intent next; (next = Shadows.shadowOf(home).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(CallActivity.class.getName())) {
                    callIntent[0] = next;
                }
            }
            return callIntent[0] != null;
        }));
        // setup takes the activity through create, start and resume before it is returned.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, callIntent[0]).setup().get();
        // The condition never holds, so this returns only after waitFor's full wait; its result is
        // ignored.
        AppDriver.waitFor(() -> false);
        return screen;
    }

    /**
     * On the number picker the call screen opened on the main screen, the user opens its dial
     * pad, types the digits and presses call.
     */
    private void dialOnCallPicker(String digits) {
        assertTrue("picker shown", AppDriver.waitFor(() -> {
            // The picker is the HistoryFragment on the main screen's fragment manager.
            Fragment picker = home.getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
            return picker != null && picker.getView() != null;
        }));
        home.getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG).requireView()
                .findViewById(R.id.callPickerDialPad).performClick();
        View[] pad = new View[1];
        assertTrue("dial pad shown", AppDriver.waitFor(() -> {
            // Keeps the last DialPadFragment with a view, since more than one may be in the
            // manager.
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialPadFragment && f.getView() != null) {
                    pad[0] = f.getView();
                }
            }
            return pad[0] != null;
        }));
        // Indexed by digit value: '5' minus '0' is 5, which picks R.id.key5. Only 0 to 9 map; a
        // '+' gives a negative index and throws.
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7,
                R.id.key8, R.id.key9};
        for (char digit : digits.toCharArray()) {
            pad[0].findViewById(keys[digit - '0']).performClick();
        }
        pad[0].findViewById(R.id.dialPadCall).performClick();
    }

    /**
     * The SIP stand-in's call with that id on the line the app uses, or null once it has ended.
     */
    private static Object sipCall(int id) {
        VoIPManager voip = CallController.getInstance().getSipCallManager().getVoIPManager();
        // activeClient is a private field, read by reflection.
        IVoIPClient client = ReflectionHelpers.getField(voip, "activeClient");
        return client.getCall(id);
    }

    private static Object sipState(int id, String field) {
        Object call = sipCall(id);
        // Null once the call is gone, so the waits above compare against null instead of failing
        // on a missing call.
        return call == null ? null : ReflectionHelpers.getField(call, field);
    }

    public static String text(CallActivity screen, int id) {
        TextView view = screen.findViewById(id);
        // Null when the screen has no view with that id.
        return view != null ? view.getText().toString() : null;
    }
}
