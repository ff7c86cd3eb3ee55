package org.belrito.iris.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;
import com.google.gson.JsonParser;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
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

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The groups screens against the UMS stand-in's contact storage: group Friends (Dave Doyle, Fay
 * Fox) and group Empty.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {

    private StandIns standIns;
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // a fresh process: no XSI or messaging session, contacts or groups of an earlier test
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        ContactsManager.clearInstance();
        // XSI keeps its sample data while UMS gets the groups file, which holds Friends with two
        // members and Empty with none.
        standIns = new StandIns(new File(StandIns.XSI_SAMPLE), new File("src/test/resources/screens/ums-groups.json"));
        home = AppDriver.signIn(standIns, "alice@example.com", "secret");
        assertTrue(AppDriver.waitFor(HttpManager.getInstance()::isUmsReady));
        // the groups entry of the side menu; a pull to refresh syncs the contact storage
        home.openFeature(0, 1006, null, null);
        // Idling commits the fragment transaction, so screen() can find the fragment by its tag.
        ShadowLooper.idleMainLooper();
        ((GroupsFragment) screen(GroupsFragment.TAG)).onRefresh();
        // The failure message shows the group names actually listed.
        assertTrue(names(R.id.groups_list).toString(),
                await(() -> names(R.id.groups_list).contains("Friends")));
    }

    @After
    public void stop() {
        standIns.stop();
    }

    /**
     * Gives null when no fragment has the tag.
     */
    private Fragment screen(String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private List<View> rows(int listId) {
        List<View> rows = new ArrayList<>();
        // Searching only under content_frame keeps lists in dialogs out, and the same lookup
        // serves both the groups and the members screen.
        View root = home.findViewById(R.id.content_frame);
        RecyclerView list = root.findViewById(listId);
        // A list not yet shown gives no rows, which keeps the await loops polling.
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            // Unlike a name filter, every child is returned, so names() and row() expect each row
            // to have a name view.
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(listId)) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private View row(int listId, String name) {
        for (View row : rows(listId)) {
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                return row;
            }
        }
        throw new AssertionError(name + " not in " + names(listId));
    }

    /** Types the name in the open group dialog and presses OK. */
    private void nameGroup(String name) {
        // Idling first lets the dialog opened by the previous click appear, so getLatestDialog
        // returns it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.groupName)).setText(name);
        // The positive button confirms the typed name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The groups part of the contact storage the UMS stand-in keeps. */
    private String storedGroups() throws Exception {
        // The trailing slash of the base URL is stripped before the path is added; since=0 asks
        // for the whole storage.
        HttpURLConnection c = (HttpURLConnection) new URL(standIns.ums.getBaseUrl().replaceAll("/$", "")
                + "/v1/contactstorage?since=0").openConnection();
        // The UMS account password, not the sign-in password.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "alice@example.com:alice-pass".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The storage comes back as a base64 string in the contactStorage field and decodes to
            // the address book XML.
            String storage = new String(Base64.getDecoder().decode(JsonParser.parseString(json)
                    .getAsJsonObject().get("contactStorage").getAsString()), StandardCharsets.UTF_8);
            // The groups part runs from "<groups" up to, but not including, "</groups>"; if either
            // is missing, indexOf gives -1 and substring throws.
            return storage.substring(storage.indexOf("<groups"), storage.indexOf("</groups>"));
        }
    }

    /**
     * Any failure, whether HTTP or a missing groups element, reads as not stored, so await can
     * keep polling.
     */
    private boolean stored(String text) {
        try {
            return storedGroups().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void listsTheStoredGroups() {
        assertTrue(names(R.id.groups_list).containsAll(List.of("Friends", "Empty")));
        // Friends has two members in the data, so its member count reads 2.
        assertTrue(((TextView) row(R.id.groups_list, "Friends").findViewById(R.id.memberCount)).getText().toString().contains("2"));
    }

    @Test
    public void addedGroupIsUploaded() {
        // The add action opens the empty name dialog that nameGroup fills in.
        Shadows.shadowOf(home).clickMenuItem(R.id.action_add);
        nameGroup("Team");
        assertTrue(await(() -> names(R.id.groups_list).contains("Team")));
        // The attribute is matched with its quotes, so only a group named exactly Team passes.
        assertTrue(await(() -> stored("display_name=\"Team\"")));
    }

    @Test
    public void editedGroupIsRenamedInStorage() throws Exception {
        row(R.id.groups_list, "Empty").findViewById(R.id.swipeEdit).performClick();
        nameGroup("Renamed");
        assertTrue(await(() -> names(R.id.groups_list).contains("Renamed")));
        // The renamed group must keep id g2, so it was renamed in place rather than recreated.
        assertTrue(await(() -> stored("display_name=\"Renamed\" id=\"g2\"")));
        assertFalse(storedGroups().contains("Empty"));
    }

    /** An empty group goes at once; one with members only after the user confirms. */
    @Test
    public void deletedGroupsLeaveStorage() throws Exception {
        // An empty group is removed without a dialog, so the next check needs no confirmation
        // step.
        row(R.id.groups_list, "Empty").findViewById(R.id.swipeDelete).performClick();
        assertTrue(await(() -> !stored("id=\"g2\"") && !names(R.id.groups_list).contains("Empty")));

        row(R.id.groups_list, "Friends").findViewById(R.id.swipeDelete).performClick();
        ShadowLooper.idleMainLooper();
        // Before the user confirms, g1 is still stored.
        assertTrue(stored("id=\"g1\""));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With both groups deleted, storage lacks g1 and the list is empty.
        assertTrue(await(() -> !stored("id=\"g1\"") && names(R.id.groups_list).isEmpty()));
    }

    @Test
    public void removedMemberIsReplacedInStorage() throws Exception {
        // Tapping a group row opens its members list.
        row(R.id.groups_list, "Friends").performClick();
        assertTrue(await(() -> member("c2") != null));
        member("c2").findViewById(R.id.swipeDelete).performClick();
        // The whole group element is matched as text: g1 must now hold only member c1, in exactly
        // this form.
        assertTrue(await(() -> stored("id=\"g1\"><member id=\"c1\"/></group>")));
        assertTrue(await(() -> member("c2") == null));
        assertTrue(member("c1") != null);
    }

    /** The row of the group member with this storage id. */
    private View member(String privateId) {
        for (View row : rows(R.id.group_members_list)) {
            // The Contact2 is read from the delete control's tag, and its getSipUri is compared
            // with the given id.
            Contact2 contact = (Contact2) row.findViewById(R.id.swipeDelete).getTag();
            if (contact != null && privateId.equals(contact.getSipUri())) {
                return row;
            }
        }
        // Gives null when no row matches, so callers can wait for a row to disappear.
        return null;
    }

    /** Waits longer than AppDriver.waitFor, for a round trip to the stand-in on a busy machine. */
    private static boolean await(BooleanSupplier condition) {
        // Up to three waitFor rounds in a row, stopping at the first that succeeds, so the limit
        // is three times waitFor's.
        return AppDriver.waitFor(condition) || AppDriver.waitFor(condition) || AppDriver.waitFor(condition);
    }
}
