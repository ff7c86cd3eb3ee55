package org.belrito.iris.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.PushMessagingServiceTest;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The guest requests screen: Bob and Carol ask to enter Alice's room, which needs her approval;
 * Alice accepts one and rejects the other, and the UMS stand-in's room follows.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestRequestsFragmentTest {

    private static final String ROOM = "alice-room@conference.example.com";

    private StandIns standIns;
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // a fresh process: no XSI or messaging session, contacts or groups of an earlier test
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        ContactsManager.clearInstance();
        standIns = new StandIns(new File(StandIns.XSI_SAMPLE), new File("src/test/resources/screens/ums-rooms.json"));
        // The join requests are made before sign-in, so they are already waiting when the app
        // loads rooms.
        ums("POST", "bob@example.com:bob-pass", "/v1/muc/phone/rooms/" + ROOM + "/join");
        ums("POST", "carol@example.com:carol-pass", "/v1/muc/phone/rooms/" + ROOM + "/join");
        home = AppDriver.signIn(standIns, "alice@example.com", "secret");
        assertTrue(AppDriver.waitFor(HttpManager.getInstance()::isUmsReady));
    }

    @After
    public void stop() {
        standIns.stop();
    }

    /**
     * user is already "name:password". Only POST sends a body, the JSON "{}", and an error status
     * makes getInputStream throw, which fails the caller.
     */
    private String ums(String method, String user, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(standIns.ums.getBaseUrl().replaceAll("/$", "") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        androidx.fragment.app.Fragment screen = home.getSupportFragmentManager().findFragmentByTag(GuestRequestsFragment.TAG);
        // No fragment or no view yet gives an empty list, so waitFor can poll before the screen is
        // shown.
        RecyclerView list = screen != null && screen.getView() != null ? screen.getView().findViewById(R.id.recycler_view) : null;
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private View row(String who) {
        for (View row : rows()) {
            if (((TextView) row.findViewById(R.id.name)).getText().toString().contains(who)) {
                return row;
            }
        }
        throw new AssertionError(who + " has no row");
    }

    @Test
    public void oneRequestAcceptedAndOneRejected() throws Exception {
        // the waiting requests are loaded as the app does when it resumes
        MucInfoHelper.getInstance().refreshRooms(null, false);
        // The wait's result is not asserted; the screen check below fails if the two requests
        // never arrived.
        AppDriver.waitFor(() -> MucInfoHelper.getInstance().getRequests().size() == 2);
        home.showGuestRequestsFragment(new Bundle(), null);
        assertTrue(AppDriver.waitFor(() -> rows().size() == 2));

        // Accepting removes the row, leaving 1 of the 2.
        row("bob").findViewById(R.id.accept).performClick();
        assertTrue(AppDriver.waitFor(() -> rows().size() == 1));
        row("carol").findViewById(R.id.reject).performClick();
        assertTrue(AppDriver.waitFor(() -> rows().isEmpty()));
        // Once the last request is handled, the empty-state view is shown.
        assertTrue(home.findViewById(R.id.nothingView).isShown());

        String participants = ums("GET", "alice@example.com:alice-pass", "/v1/muc/phone/rooms/" + ROOM + "/participants");
        // The accepted account joined the room, and the rejected one did not.
        assertTrue(participants, participants.contains("bob@example.com"));
        assertFalse(participants, participants.contains("carol@example.com"));
        String queue = ums("GET", "alice@example.com:alice-pass", "/v1/muc/phone/queue");
        // Spaces are removed so both "queue":[] and "queue": [] match an empty queue.
        assertTrue(queue, queue.replace(" ", "").contains("\"queue\":[]"));
    }

    @Test
    public void joinRequestPushShowsTheRequestsOnTheScreenOpenedForThem() throws Exception {
        // the home screen as the room's notification opens it
        home = Robolectric.buildActivity(HomeScreenActivity.class, new Intent().putExtra("mucgcjoin", ROOM)).setup().get();
        // The condition never holds, so this wait always runs to its timeout; it only gives the
        // new activity time to settle, and its result is ignored.
        AppDriver.waitFor(() -> false);
        // Delivers a push with key and value pairs for its type and room.
        PushMessagingServiceTest.push("type", "MUC_JOIN_REQUEST", "roomJid", ROOM);
        assertTrue(AppDriver.waitFor(() -> rows().size() == 2));
    }
}
