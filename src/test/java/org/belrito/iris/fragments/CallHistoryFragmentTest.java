package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.CallHistoryManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The call history screen inside the signed-in home screen, against the XSI stand-in's call logs
 * (placed Bob Baker, received Carol Cole, missed Dan Doe).
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryFragmentTest {

    private StandIns standIns;
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // a fresh process: no session, call logs fetched or timed by an earlier test
        XsiSessionManager.getInstance().clearSession(true);
        CallHistoryManager.resetInstance();
        BwksManager.getInstance().restart();
        standIns = StandIns.startSamples();
        home = AppDriver.signIn(standIns, "alice@example.com", "secret");
        // the home screen reads the user's services (call logs among them) 20 s after it starts,
        // and forgets what was fetched before
        Object services = XsiSessionManager.getInstance().getSubscriber();
        // Idling 21 s, one more than the 20 s delay, makes sure the delayed read is due and has
        // run.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        AppDriver.waitFor(() -> XsiSessionManager.getInstance().getSubscriber() != services);
        // A short real sleep followed by another idle runs whatever was posted to the main looper
        // in the meantime.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Every test below relies on server config item 217 being enabled after the reread, so
        // setup fails early here if it is not.
        assertTrue(BwksManager.getInstance().getServerConfigItem(217).isEnabled());
    }

    @After
    public void stop() {
        standIns.stop();
    }

    /** Opens call history from the side menu's entry and waits for the server's calls. */
    private CallHistoryFragment open() {
        home.openFeature(0, 1010, null, null);
        // The result of the wait is not asserted; if it times out, the test fails later at its own
        // checks.
        AppDriver.waitFor(() -> rows().size() == 3);
        // Gives null when no fragment carries the TAG; casting null does not throw.
        return (CallHistoryFragment) home.getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);
    }

    /** The names shown on the list's rows, by row view. */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.call_list);
        // Before the screen exists there is no list, and the empty result lets waitFor keep
        // polling.
        if (list == null) {
            return rows;
        }
        // An exact 480x1600 measure and layout makes the adapter's rows attach as children before
        // they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // A child with no name view, or a hidden or empty one, is left out, so only rows
            // showing a name are counted.
            if (name != null && name.isShown() && name.getText().length() > 0) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            // rows() returns only children that have a name view, so this lookup never yields
            // null.
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        for (View row : rows()) {
            // Exact, case-sensitive match on the whole shown text; contentEquals compares with the
            // CharSequence directly.
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                return row;
            }
        }
        // The failure message lists the names actually shown.
        throw new AssertionError(name + " not in " + names());
    }

    /** What the XSI stand-in holds now: the user's call logs document. */
    private String serverCallLogs() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(standIns.xsiAddress()
                + "/v2.0/user/alice@example.com/directories/CallLogs").openConnection();
        // The Basic header is the base64 of "user:password", the same account the sign-in used.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("alice@example.com:secret".getBytes(StandardCharsets.UTF_8)));
        return read(c);
    }

    /** Another phone of the user deletes a call on the server. */
    private void deleteOnServer(String kind, String callLogId) throws Exception {
        // kind and callLogId are the last two path segments; for example "missed" and "m1" give
        // .../CallLogs/missed/m1.
        HttpURLConnection c = (HttpURLConnection) new URL(standIns.xsiAddress()
                + "/v2.0/user/alice@example.com/directories/CallLogs/" + kind + "/" + callLogId).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("alice@example.com:secret".getBytes(StandardCharsets.UTF_8)));
        // The body is discarded; read() still asserts the 200 status.
        read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Asserting 200 first turns any other status into a clear test failure before the body is
        // read.
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Walks the view tree depth first and joins the text of every shown TextView, one per line;
     * isShown also checks ancestors, so hidden subtrees add nothing.
     */
    private String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void listsTheServersCalls() {
        open();
        assertEquals(3, names().size());
        assertTrue(names().toString(), names().containsAll(List.of("Bob Baker", "Carol Cole", "Dan Doe")));
        // With calls present, the empty-state view must be gone.
        assertEquals(View.GONE, home.findViewById(R.id.nothingView).getVisibility());
    }

    @Test
    public void pullToRefreshFetchesTheServersCallsAgain() throws Exception {
        CallHistoryFragment calls = open();
        // The server drops the missed call; onRefresh is then called directly, as a pull to
        // refresh would call it.
        deleteOnServer("missed", "m1");
        calls.onRefresh();
        // The wait turns true once Dan Doe's row disappears, leaving 2 of the 3 rows.
        assertTrue(names().toString(), AppDriver.waitFor(() -> names().size() == 2));
        assertFalse(names().contains("Dan Doe"));
    }

    @Test
    public void swipeDeleteRemovesTheCallOnTheServer() throws Exception {
        open();
        // The row's delete control is clicked directly; no swipe gesture is simulated.
        row("Carol Cole").findViewById(R.id.swipeDelete).performClick();
        assertTrue(names().toString(), AppDriver.waitFor(() -> names().size() == 2));
        assertFalse(names().contains("Carol Cole"));
        // The server document must lose r1 and keep p1 and m1, so only the tapped call was deleted
        // remotely.
        String kept = serverCallLogs();
        assertFalse(kept, kept.contains("r1"));
        assertTrue(kept, kept.contains("p1") && kept.contains("m1"));
    }

    @Test
    public void deleteAllEmptiesTheServerAndTheList() throws Exception {
        open();
        Shadows.shadowOf(home).clickMenuItem(R.id.action_delete);
        // Idling lets the menu action show its confirmation dialog before it is looked up.
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // the confirming button is the negative one, labelled "delete history"
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Once the list is empty, the empty-state view is shown.
        assertTrue(AppDriver.waitFor(() -> home.findViewById(R.id.nothingView).isShown()));
        assertEquals(List.of(), names());
        String kept = serverCallLogs();
        // No callLogsEntry left means every kind of call was removed on the server.
        assertFalse(kept, kept.contains("callLogsEntry"));
    }

    @Test
    public void tappedCallOpensTheCallersContact() {
        open();
        row("Bob Baker").performClick();
        // The contact dialog is found by its tag string, not by a constant.
        assertTrue(AppDriver.waitFor(() -> home.getSupportFragmentManager()
                .findFragmentByTag("ContactDetailDialogFragment") != null));
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        // The dialog fills in asynchronously, so the test waits for the name before checking the
        // number.
        assertTrue(AppDriver.waitFor(() -> textOf(dialog.requireView()).contains("Bob")));
        assertTrue(textOf(dialog.requireView()), textOf(dialog.requireView()).contains("5550101"));
    }
}
