/*
 * Robolectric tests that sign in against StandIns on the home screen, dial through DialManager
 * with each outgoing call option, and check where the call ended up: in the XSI call list, in an
 * android.intent.action.CALL intent, or as the current call of CallController. Each test starts
 * from the sign-in in signIn. The DialManager, XsiSessionManager, HttpManager and CallController
 * singletons outlive a test, so stop ends the call and resets each of them before shutting the
 * StandIns down. The dial helper saves the option before every dialNumber call, and startedCall
 * answers any confirmation dialog while it waits for the SIP call.
 */
package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiRequestManager;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where DialManager sends a call of each type, dialled on the signed-in home screen: a callback
 * request at the XSI stand-in, the call-through or native number in the phone's dialer, a VoIP
 * or video call on the SIP line, whose configuration the user's device server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class DialManagerTest {

    private StandIns standIns;
    /**
     * Built by AppDriver.signIn; every dial in these tests runs from this activity.
     */
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // The same XSI data file that XsiSessionTest uses, paired with the UMS sample
        // configuration.
        standIns = new StandIns(new File(XsiSessionTest.XSI_DATA), new File(StandIns.UMS_SAMPLE));
        // The dialer cases expect an android.intent.action.CALL intent, which Android allows only
        // with the CALL_PHONE permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home = AppDriver.signIn(standIns, "alice@example.com", "secret");
    }

    @After
    public void stop() {
        // The singletons keep their state across tests in one process, so each is cleared here
        // before the StandIns stop.
        CallController.getInstance().endCall();
        DialManager.reset();
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        standIns.stop();
    }

    /**
     * Dials with the outgoing option the user chose, as the home screen's dial pad does.
     */
    private void dial(int option, String dialString, int flags) {
        // dialNumber takes no option argument, so the chosen option must be saved first; the video
        // case instead passes its option directly to dialWithOption.
        AppUtils.setOutgoingCallOption(option);
        DialManager.getInstance().dialNumber(home, dialString, flags);
    }

    private Intent nativeCall() {
        // The started intent must be a CALL intent; its tel: data is what the tests compare.
        Intent next = AppDriver.nextScreen(home);
        assertNotNull(next);
        assertEquals("android.intent.action.CALL", next.getAction());
        return next;
    }

    /**
     * The numbers of the calls the XSI stand-in was asked to set up.
     */
    private List<String> callbackNumbers() {
        XsiRequestManager xsi = XsiSessionManager.getInstance().getXsiRequestManager(null);
        List<String> numbers = new ArrayList<>();
        // A failed XSI query becomes an AssertionError, so callers need no checked exceptions and
        // a broken query fails the test rather than looking like "not yet".
        try {
            for (String callId : xsi.getCalls().getCallIds()) {
                numbers.add(xsi.getCallDetails(callId).getNumber());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return numbers;
    }

    @Test
    public void eachCallTypeEndsWhereItBelongs() throws Exception {
        dial(1, "+15550191", DialManager.DialRequest.FLAG_AUDIO);
        // The callback request is not in place when dial returns, so the test polls the call list
        // until the number appears.
        assertTrue(AppDriver.waitFor(() -> callbackNumbers().contains("+15550191")));

        dial(0, "+15550190", DialManager.DialRequest.FLAG_AUDIO);
        // With option 0 the dial string is a second number, a comma pause, the dialled number and
        // '#': "+15550190" becomes "+15551000,+15550190#". Uri.encode escapes '+', ',' and '#' on
        // both sides of the comparison.
        assertEquals(Uri.parse("tel:" + Uri.encode("+15551000,+15550190#")), nativeCall().getData());

        dial(2, "+15550192", DialManager.DialRequest.FLAG_AUDIO);
        // Option 2 hands the dialled number to the dialer unchanged.
        assertEquals(Uri.parse("tel:" + Uri.encode("+15550192")), nativeCall().getData());

        // This waits for the SIP line to report audio enabled before the VoIP dial; without the
        // wait the call could be placed before the line is ready.
        assertTrue("The SIP line starts with the device configuration",
                AppDriver.waitFor(() -> CallController.getInstance().isAudioEnabled()));
        dial(3, "+15550193", DialManager.DialRequest.FLAG_AUDIO);
        Call voice = startedCall();
        assertEquals("+15550193", voice.getOriginalDialedNumber());
        assertFalse(voice.isVideo());
        // Ending the voice call first means startedCall then finds the new video call instead of
        // the old voice one.
        CallController.getInstance().endCall();

        // Option 8 with FLAG_VIDEO is passed straight to dialWithOption, and the resulting call
        // must report isVideo.
        DialManager.getInstance().dialWithOption(home, "+15550194", DialManager.DialRequest.FLAG_VIDEO, 8);
        Call video = startedCall();
        assertEquals("+15550194", video.getOriginalDialedNumber());
        assertTrue(video.isVideo());
    }

    @Test
    public void roomDialStringsCarryRoomAndPin() throws Exception {
        // Under option 2 a room and PIN dial string also reaches the dialer unchanged, commas and
        // '#' included.
        dial(2, "+15552000,4321,99#", DialManager.DialRequest.FLAG_AUDIO);
        assertEquals(Uri.parse("tel:" + Uri.encode("+15552000,4321,99#")), nativeCall().getData());

        // The device's Meet-me bridge takes the room as tones; any other bridge after ";".
        dial(1, "+15552000,4321", DialManager.DialRequest.FLAG_AUDIO);
        dial(1, "+15553000,777", DialManager.DialRequest.FLAG_AUDIO);
        // Both callback requests have to arrive before the list is compared; the expected order is
        // the order they were dialled.
        assertTrue(AppDriver.waitFor(() -> callbackNumbers().size() == 2));
        // The traced results: "+15552000,4321" keeps its comma and gains '#', while
        // "+15553000,777" has its comma turned into ';' and gains '#'.
        assertEquals(List.of("+15552000,4321#", "+15553000;777#"), callbackNumbers());
    }

    /**
     * Waits for the call the calling module starts; a question whether to call over the mobile
     * network is answered yes first.
     */
    private Call startedCall() {
        assertTrue(AppDriver.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded by type; only a showing dialog
            // with a positive button gets clicked, and this happens on every poll until the call
            // exists.
            if (dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && !(dialog instanceof android.app.ProgressDialog)) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return CallController.getInstance().getCurrentCall() != null;
        }));
        Call call = CallController.getInstance().getCurrentCall();
        assertNotNull(call);
        return call;
    }
}
