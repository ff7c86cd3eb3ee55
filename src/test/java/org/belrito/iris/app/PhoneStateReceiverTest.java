package org.belrito.iris.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bt.btcloudvoice.R;

import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    private Application app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Per-process state from an earlier test would hold that test's context.
        Field listener = PhoneStateReceiver.class.getDeclaredField("listener");
        // Field.set with a null target writes a static field, and setAccessible lets the write
        // reach fields that may not be public.
        listener.setAccessible(true);
        listener.set(null, null);
        Field prefs = PreferenceUtil.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);

        // The sample user, with two calls going on at the XSI server.
        standIns = StandIns.startSamples("<Calls/>", "<Calls>"
                + "<call><callId>c1</callId><number>+15550101</number><name>Bob Baker</name></call>"
                + "<call><callId>c2</callId><number>+15550102</number><name>Unavailable</name></call>"
                + "</Calls>");
        AppDriver.signIn(standIns, "alice@example.com", "secret");
    }

    @After
    public void tearDown() {
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        standIns.stop();
    }

    /** A PHONE_STATE broadcast as the phone sends it, then the call state it reports. */
    private void ring(int state, String number) {
        // Only CALL_STATE_RINGING maps to EXTRA_STATE_RINGING, and every other state is sent as
        // idle. The number extra may be null, as it is for idle.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_RINGING
                        ? TelephonyManager.EXTRA_STATE_RINGING : TelephonyManager.EXTRA_STATE_IDLE)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The broadcast is sent, and waitFor is called, before the shadow TelephonyManager's call
        // state changes, so the receiver handles the intent while the previous state is still
        // reported.
        AppDriver.waitFor(() -> true);
        TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tel).setCallState(state, number);
    }

    private String toastAfterRing(String number) {
        // Clearing earlier toasts means getLatestToast stays null unless this ring raises one.
        ShadowToast.reset();
        ring(TelephonyManager.CALL_STATE_RINGING, number);
        // If no toast appears, waitFor's result is ignored and null is returned; that is how the
        // opted-out and unknown-number cases are asserted.
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        // The text comes from the alerttext view inside the toast's custom view, not from a plain
        // toast message.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.alerttext)).getText().toString();
    }

    /** Job: a ringing number the server knows shows the caller's name in a toast. */
    @Test
    public void ringingNumberShowsCallerName() {
        // The formatted "+1 555-0101" still finds call c1, stored as +15550101, so numbers are not
        // compared as raw strings.
        assertEquals("Bob Baker", toastAfterRing("+1 555-0101"));
    }

    /** No toast when the user opted out or no call matches; a placeholder name shows the number. */
    @Test
    public void optedOutUnknownAndPlaceholder() {
        PreferenceUtil.setBooleanValue("IDENTIFY_ENTERPRISECALLS", false);
        assertNull(toastAfterRing("+15550101"));
        PreferenceUtil.setBooleanValue("IDENTIFY_ENTERPRISECALLS", true);
        assertNull(toastAfterRing("+15559999"));
        // Call c2's name is "Unavailable", so the toast shows its number instead.
        assertEquals("+15550102", toastAfterRing("+15550102"));
    }
}
