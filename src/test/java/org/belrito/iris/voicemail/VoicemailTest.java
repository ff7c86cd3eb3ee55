package org.belrito.iris.voicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The voicemail screen inside the signed-in home screen: its loader (ids 1010-1015) and playback
 * presenter against the XSI stand-in's voicemail (one new message from Bob Baker, vm1).
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

    /**
     * The audio bytes, in Base64, that the downloaded voicemail file must equal.
     */
    private static final String WAV = "UklGRiQAAABXQVZFZm10IBAAAAABAAEAQB8AAEAfAAABAAgAZGF0YQAAAAA=";

    private StandIns standIns;
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // Cleared first so this sign-in reuses no session from an earlier test.
        XsiSessionManager.getInstance().clearSession(true);
        standIns = StandIns.startSamples();
        home = AppDriver.signIn(standIns, "alice@example.com", "secret");
    }

    @After
    public void stop() {
        // Playback is stopped before the servers go down, so the player singleton carries nothing
        // into the next test.
        VoicemailPlayer.getInstance().stop();
        standIns.stop();
    }

    /** Opens the voicemail screen in the home screen's content and waits for its one row. */
    private View open() {
        // The app turns the flag on after sign-in, so it is waited for; the message names what
        // timed out.
        assertTrue("visual voicemail", AppDriver.waitFor(() -> CallingModuleManager.getInstance().isVisualVoiceMailEnabled()));
        home.openFeature(0, 1025, null, null);
        // On timeout this returns null quietly, and the caller fails on it.
        AppDriver.waitFor(() -> row() != null);
        return row();
    }

    private View row() {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Null while the voicemail list is not yet among the home screen's views.
        if (list == null) {
            return null;
        }
        // Measured and laid out by hand at 480 by 1600 pixels so the adapter binds its rows as
        // children; without a layout pass the child count can stay 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildCount() > 0 ? list.getChildAt(0) : null;
    }

    /** The voice messages the XSI stand-in keeps. */
    private String serverMessages() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(standIns.xsiAddress()
                + "/v2.0/user/alice@example.com/VoiceMessagingMessages").openConnection();
        // Basic auth with the same user and password the sign-in used.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("alice@example.com:secret".getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private boolean serverHasRead() throws Exception {
        // A plain text match, so any message marked read makes this true.
        return serverMessages().contains("<read>true</read>");
    }

    @Test
    public void listsTheServersVoicemail() {
        View row = open();
        String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
        // Accepts either the contact's name or the number, whichever the row shows.
        assertTrue(name, name.contains("Bob Baker") || name.contains("5550101"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.newMark).getVisibility());
        // The duration as minutes and seconds, here four seconds.
        assertEquals("0:04", ((TextView) row.findViewById(R.id.length)).getText().toString());
    }

    @Test
    public void markReadReachesTheServerAndTheRow() throws Exception {
        // The row is clicked before its mark button is pressed, as a user would.
        open().performClick();
        row().findViewById(R.id.markButton).performClick();
        // The server's answer arrives on a background thread, so the mark is polled, with the row
        // read again each time.
        assertTrue(AppDriver.waitFor(() -> row() != null && row().findViewById(R.id.newMark).getVisibility() != View.VISIBLE));
        assertTrue(serverMessages(), serverHasRead());
    }

    @Test
    public void deleteConfirmedRemovesItFromTheServer() throws Exception {
        open().performClick();
        row().findViewById(R.id.deleteButton).performClick();
        // Runs posted work so the confirmation dialog exists before its button is fetched.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the empty view to appear once the only message is gone.
        assertTrue(AppDriver.waitFor(() -> home.findViewById(R.id.nothingView).isShown()));
        assertFalse(serverMessages(), serverMessages().contains("vm1"));
    }

    @Test
    public void playDownloadsPlaysAndMarksRead() throws Exception {
        View row = open();
        row.performClick();
        File media = new File(home.getCacheDir(), "voicemail/vm1_0.wav");
        // ShadowMediaPlayer plays only data sources it has info for, so info is registered for the
        // exact cache path the download writes, with a 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        row().findViewById(R.id.playButton).performClick();
        assertTrue(AppDriver.waitFor(() -> VoicemailPlayer.getInstance().isPlaying()));
        assertArrayEquals(Base64.getDecoder().decode(WAV), Files.readAllBytes(media.toPath()));
        // The play button's selected state reflects playback.
        assertTrue(row().findViewById(R.id.playButton).isSelected());
        // playing a new voicemail marks it read
        assertTrue(AppDriver.waitFor(() -> {
            // A failed HTTP call counts as not yet read, so the wait keeps polling.
            try {
                return serverHasRead();
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
