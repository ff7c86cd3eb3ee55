package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.belrito.android.common.activity.call.CallActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The in-call screen as a user drives it: a VoIP call placed through DialManager opens
 * CallActivity, and its buttons act on the SIP stand-in's call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private static final String USER = "alice@example.com";
    private static final String PASSWORD = "secret";

    private StandIns standIns;
    private HomeScreenActivity home;

    @Before
    public void signInWithVoip() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        standIns = new StandIns(new File("src/test/resources/call/xsi-call.xml"), new File(StandIns.UMS_SAMPLE));
        // The calling device's configuration lives on this stand-in, whose port is known only now.
        put("/v2.0/user/" + USER + "/profile/device", "<AccessDevices><baseUrl>" + standIns.xsi.getBaseUrl()
                + "/v2.0/user/" + USER + "/dms</baseUrl></AccessDevices>");
        home = AppDriver.signIn(standIns, USER, PASSWORD);
        assertTrue("SIP line up", AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
        PreferenceUtil.setUserInt("lastOutgoingCallOption", 3);
    }

    @After
    public void tearDown() {
        CallController.getInstance().shutdown();
        AppDriver.waitFor(() -> !CallController.getInstance().hasCalls());
        standIns.stop();
    }

    @Test
    public void voipCallShowsCallScreenWithCallee() {
        CallActivity screen = dial("+15550101");
        assertTrue(AppDriver.waitFor(() -> "Bob Baker".equals(text(screen, R.id.displayName))));
        assertEquals("+15550101", text(screen, R.id.phoneNumber));
    }

    // Helpers

    private CallActivity dial(String number) {
        DialManager.getInstance().dialNumber(home, number, DialManager.DialRequest.FLAG_AUDIO);
        Intent[] callIntent = new Intent[1];
        assertTrue("call screen started", AppDriver.waitFor(() -> {
            for (Intent next; (next = Shadows.shadowOf(home).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(CallActivity.class.getName())) {
                    callIntent[0] = next;
                }
            }
            return callIntent[0] != null;
        }));
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, callIntent[0]).setup().get();
        AppDriver.waitFor(() -> false);
        return screen;
    }

    private static String text(CallActivity screen, int id) {
        TextView view = screen.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }

    private void put(String path, String xml) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(standIns.xsi.getBaseUrl() + path).openConnection();
        http.setRequestMethod("PUT");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = http.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }
}
