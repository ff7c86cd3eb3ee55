/*
 * Robolectric tests drive the login and home screens through AppDriver against sample servers from
 * StandIns, so each check runs the app's real requests against served sample data. Before each
 * test the application's in-memory state and BwksManager are reset, auto-login is switched off and
 * a fresh set of servers starts; after it, whichever set is current is stopped. Some tests call
 * restart to serve sample data with texts replaced, or newProcess to drop in-memory state while
 * stored preferences stay. The helpers find the fragments in the menu and content frames, open the
 * drawer and lay out its list by hand, and tap a row by its label. Asynchronous results are
 * checked by polling through AppDriver.waitFor rather than at once.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.bt.btcloudvoice.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.MessageRepository;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.FeatureFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.ModalFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpManagerTest;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VoiceMailFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start and the home screen: login and auto-login, the landing page, the side drawer,
 * sign-out, deep links, the connectivity bar and the expired password.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    /**
     * Credentials the sample servers accept for the signed-in user; xsiService sends the same pair
     * as Basic authorization.
     */
    private static final String USER = "alice@example.com";
    private static final String PASSWORD = "secret";
    /** The sample's config, landing on recent calls instead of messaging. */
    private static final String[] RECENT_CALLS_CONFIG = {"\"landingPage\": \"MESSAGING\"", "\"landingPage\": \"RECENT_CALLS\""};

    /**
     * The current sample servers; restart swaps in a new set, so code must read this field after a
     * restart rather than keep an older reference.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // A new process: no session, fast login and server settings from an earlier test.
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        // The same three resets as newProcess, run before the stored auto-login flag is written
        // below.
        app.clearPendingState();
        app.resetCaches();
        BwksManager.getInstance().restart();
        // A first launch: an earlier test's login does not sign in by itself.
        PreferenceUtil.setBooleanValue("autoLogin", false);
        // Started last, with the sample data unchanged; tests that need other data restart them.
        standIns = StandIns.startSamples();
    }

    @After
    public void tearDown() {
        // The field stays null when setUp failed before starting the servers, and the check keeps
        // tearDown from throwing over that failure.
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Test
    public void firstLaunchLogsInAndLandsOnThePageTheDownloadedConfigNames() throws Exception {
        // Switches the sample config's landing page from messaging to recent calls, so the page
        // reached can only come from the downloaded config.
        restart(RECENT_CALLS_CONFIG);
        Intent first = AppDriver.launch();
        // With auto-login off, the launch routes to the login screen.
        assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());

        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        assertEquals(DeploymentModel.TargetType.RECENT_CALLS, home.getLandingPageType());
        assertTrue(menuFragment(home) instanceof CallHistoryFragment);
        assertEquals("Alice", XsiSessionManager.getInstance().getUserProfile().getFirstName());
        // No further screen, such as the password-change page, is started after landing.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        // The SIP line comes up with the calling configuration the user's device server gives,
        // and the messaging session with the config's account.
        assertTrue(AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
        // The messaging session comes up after sign-in, so it is polled rather than checked once.
        assertTrue(AppDriver.waitFor(HttpManager.getInstance()::isUmsReady));
    }

    @Test
    public void secondLaunchSignsInByItselfOnTheStoredConfigsLandingPage() throws Exception {
        restart(RECENT_CALLS_CONFIG);
        // The test relies on a sign-in storing the config and the auto-login flag; finishing and
        // newProcess then leave only what was stored.
        AppDriver.signIn(standIns, USER, PASSWORD).finish();
        newProcess();

        // Built directly, not through login, so the screen has to sign in by itself from stored
        // state.
        HomeScreenActivity again = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Checked before the session is confirmed, so the landing page comes from the stored
        // config.
        assertTrue(menuFragment(again) instanceof CallHistoryFragment);
        assertTrue(AppDriver.waitFor(() -> XsiSessionManager.getInstance().getUserProfile() != null));
        // The pause gives a late switch to login or to another landing page time to happen before
        // the second checks.
        settle(500);
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
        assertTrue(menuFragment(again) instanceof CallHistoryFragment);
    }

    @Test
    public void messagesFromTheMessagingServerAreListedAndOneOpensItsThread() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        ListView messages = menuFragment(home).requireView().findViewById(R.id.list);
        // The list fills asynchronously; the sample messaging data holds one message for the user.
        assertTrue(AppDriver.waitFor(() -> messages.getAdapter().getCount() == 1));
        Map<?, ?> row = (Map<?, ?>) messages.getAdapter().getItem(0);
        assertEquals("Hi Alice, are you free at three?", row.get("body"));

        // Clicking the row opens its thread as a modal screen in the content frame, whose last
        // entry should be the same message.
        messages.performItemClick(null, 0, 0);
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof ModalFragment));
        ListView thread = contentFragment(home).requireView().findViewById(R.id.list);
        assertTrue(AppDriver.waitFor(() -> thread.getAdapter().getCount() > 0));
        // String.valueOf lets the check hold whatever item type the thread's adapter returns.
        assertTrue(String.valueOf(thread.getAdapter().getItem(thread.getAdapter().getCount() - 1))
                .contains("Hi Alice, are you free at three?"));
    }

    @Test
    public void refusedPasswordShowsTheErrorOnTheLoginScreen() {
        // Only the password differs from the other tests, so the error comes from the server
        // refusing it.
        LoginActivity login = AppDriver.typeLogin(AppDriver.launch(), standIns.xsiAddress(), USER, "wrong");
        TextView error = login.findViewById(R.id.login_error);
        assertTrue(AppDriver.waitFor(() -> error.getText().length() > 0));
        // The shown text is the login_failed format filled with the exception's simple name.
        assertEquals(login.getString(R.string.login_failed, "UnauthorizedException"), error.getText().toString());
        // Drains every started activity; none of them may be the home screen.
        for (Intent started; (started = Shadows.shadowOf(login).getNextStartedActivity()) != null; ) {
            assertFalse(HomeScreenActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertFalse(PreferenceUtil.getBooleanValue("autoLogin", false));
    }

    @Test
    public void drawerOpensEachFeatureScreen() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // A LinkedHashMap keeps insertion order, so screens open in this order and the first label
        // that fails is the one reported.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Recent calls", CallHistoryFragment.class);
        screens.put("Dial pad", DialPadFragment.class);
        // Visual voicemail, which the calling configuration of the user's device turns on.
        screens.put("Voicemail", VoiceMailFragment.class);
        screens.put("Directory", DirectoryFragment.class);
        screens.put("Favorites", FavoritesFragment.class);
        screens.put("Groups", GroupsFragment.class);
        screens.put("Call forwarding", CallForwardFragment.class);
        screens.put("Call settings", WebCallSettingsFragment.class);
        screens.put("Preferences", DetailFragment.class);
        screens.put("About", AboutFragment.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            tapDrawerRow(home, screen.getKey());
            // The label is the assertion message, so a failure names the screen that did not open.
            assertTrue(screen.getKey(), AppDriver.waitFor(() -> screen.getValue().isInstance(contentFragment(home))));
            // Each tap also closes the drawer; tapDrawerRow opens it again for the next label.
            assertFalse(((DrawerLayout) home.findViewById(R.id.DrawerLayout)).isDrawerOpen(GravityCompat.START));
        }
        // The header's presence opens the user's availability.
        openDrawer(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        // Position zero is the header, which tapDrawerRow skips, so its presence area is clicked
        // directly.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.presence_container).performClick();
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof FeatureFragment));
    }

    @Test
    public void availabilityStatusAndNoteSavedFromTheDrawerReachTheMessagingServer() throws Exception {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // Saving availability needs the messaging session, so the test waits for it first.
        assertTrue(AppDriver.waitFor(HttpManager.getInstance()::isUmsReady));
        openDrawer(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.presence_container).performClick();
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof FeatureFragment));
        View screen = contentFragment(home).getView();
        String saved = home.getString(R.string.settings_saved);
        screen.findViewById(R.id.availabilityDnd).performClick();
        // Picking do-not-disturb saves at once and confirms with the settings_saved toast.
        assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) screen.findViewById(R.id.availabilityNote)).setText(" In the lab until 3 ");
        // Resetting the toasts makes the next wait see a new confirmation, not the one already
        // shown.
        ShadowToast.reset();
        screen.findViewById(R.id.availabilitySave).performClick();
        assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast())));
        // Bob, asking the messaging server for Alice's presence, sees the status and the note.
        String seen = presenceAsSeenByBob();
        assertTrue(seen, seen.contains("\"show\":\"dnd\""));
        // The note was typed with spaces around it and is held trimmed on the server.
        assertTrue(seen, seen.contains("\"freetext\":\"In the lab until 3\""));

        ShadowToast.reset();
        screen.findViewById(R.id.availabilityClear).performClick();
        assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast())));
        // Clearing removes the note field from the server's presence, not only its text.
        assertFalse(presenceAsSeenByBob().contains("freetext"));
    }

    @Test
    public void directorySearchListsTheMatchingEntry() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        tapDrawerRow(home, "Directory");
        awaitContent(home, DirectoryFragment.class);
        // Submitted through the activity, as the search bar would; the sample directory has one
        // match for this text.
        home.onQueryTextSubmit("bob");
        ListView results = contentFragment(home).requireView().findViewById(R.id.list);
        assertTrue(AppDriver.waitFor(() -> results.getAdapter().getCount() == 1));
        // Result rows are maps, and the name field holds the full name.
        assertEquals("Bob Baker", ((Map<?, ?>) results.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void dialingServiceScreenOffersTheConfigsServicesWithVoipPicked() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // Opened through the activity's own method, as no drawer row in the test's list leads
        // here.
        home.showDialingServiceFragment(home.getSupportFragmentManager());
        awaitContent(home, DialingServiceFragment.class);
        View screen = contentFragment(home).requireView();
        // All four dialing options the config offers must show.
        for (int option : new int[]{R.id.dialingCallThrough, R.id.dialingCallback, R.id.dialingNative, R.id.dialingVoip}) {
            assertEquals(View.VISIBLE, screen.findViewById(option).getVisibility());
        }
        // VoIP is the service the sample config picks, so its button starts checked.
        assertTrue(((RadioButton) screen.findViewById(R.id.dialingVoip)).isChecked());
    }

    @Test
    public void callSettingsPageLoadsTheConfigsAddressAndRetriesOneRefusal() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        tapDrawerRow(home, "Call settings");
        awaitContent(home, WebCallSettingsFragment.class);
        WebView page = contentFragment(home).requireView().findViewById(R.id.webview);
        // The page is loaded as data with a base URL, so the shadow's last loadDataWithBaseURL
        // call is what is checked.
        assertTrue(AppDriver.waitFor(() -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != null));
        ShadowWebView.LoadDataWithBaseURL loaded = Shadows.shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals(standIns.xsi.getBaseUrl() + "/call-settings", loaded.baseUrl);
        assertTrue(loaded.data, loaded.data.contains("Call settings"));

        WebViewClient client = Shadows.shadowOf(page).getWebViewClient();
        // The expected failure text is the hub_authentication_failed format filled with the
        // screen's title.
        String failed = String.format(home.getString(R.string.hub_authentication_failed), home.getString(R.string.call_settings));
        // The page asks for credentials: it is fetched once more, then the failure shows.
        for (int refusal = 0; refusal < 2; refusal++) {
            // The earlier record is kept so the wait can see a new load by identity, as the
            // comparison below uses !=.
            ShadowWebView.LoadDataWithBaseURL before = Shadows.shadowOf(page).getLastLoadDataWithBaseURL();
            // Each round plays a page start and then a credential request, as a WebView reports a
            // protected page.
            client.onPageStarted(page, page.getUrl(), null);
            client.onReceivedHttpAuthRequest(page, null, "xsi.example.com", "settings");
            assertTrue(AppDriver.waitFor(() -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != before));
        }
        // After the second request the page shows the failure text instead of fetching again.
        String shown = Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains(failed));
    }

    @Test
    public void doNotDisturbSwitchedInTheSettingsReachesTheXsiServerAndTheHomeScreen() throws Exception {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        tapDrawerRow(home, "Preferences");
        awaitContent(home, DetailFragment.class);
        ListView settings = contentFragment(home).requireView().findViewById(R.id.list);
        int row = 0;
        // Finds the settings row by its label text, so the test does not depend on the row's
        // position.
        while (!home.getString(R.string.internal_status_dnd).equals(((Map<?, ?>) settings.getAdapter().getItem(row)).get("label"))) {
            row++;
        }
        settings.performItemClick(null, row, 0);
        // The local user preference flips once the click is handled; the server's copy is read
        // after that.
        assertTrue(AppDriver.waitFor(() -> PreferenceUtil.getUserBoolean("donotdisturb", false)));
        // xsiService reads the document the XSI server stores, so this shows the change left the
        // device.
        assertTrue(xsiService("DoNotDisturb").contains("<active>true</active>"));
    }

    @Test
    public void callForwardingSavedFromTheDrawerIsKeptAtTheXsiServerAndShownAgain() throws Exception {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        tapDrawerRow(home, "Call forwarding");
        awaitContent(home, CallForwardFragment.class);
        View screen = contentFragment(home).requireView();
        ((CompoundButton) screen.findViewById(R.id.callForwardActive)).setChecked(true);
        ((EditText) screen.findViewById(R.id.callForwardNumber)).setText("+15557002");
        // Leaving through the toolbar's cancel is what sends the edits, as the server check below
        // shows.
        home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel).performClick();
        assertTrue(AppDriver.waitFor(() -> !(contentFragment(home) instanceof CallForwardFragment)));
        String saved = xsiService("CallForwardingAlways");
        assertTrue(saved, saved.contains("<active>true</active>") && saved.contains("<phoneNumber>+15557002</phoneNumber>"));

        // Reopening must read the settings back from the server and show the saved values.
        tapDrawerRow(home, "Call forwarding");
        awaitContent(home, CallForwardFragment.class);
        View again = contentFragment(home).requireView();
        assertTrue(((CompoundButton) again.findViewById(R.id.callForwardActive)).isChecked());
        assertEquals("+15557002", ((EditText) again.findViewById(R.id.callForwardNumber)).getText().toString());
    }

    @Test
    public void signOutFromTheDrawerOpensLoginAndEndsAutoLogin() throws Exception {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // Waits for the first message sync, so sign-out happens after a sync time has been stored.
        assertTrue(AppDriver.waitFor(() -> PreferenceUtil.getLastMhSyncTime() != 0));
        tapDrawerRow(home, "Sign out");
        Intent next = AppDriver.nextScreen(home);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Sign-out finishes the home screen as well as starting login.
        assertTrue(home.isFinishing());
        // The default here is true, so a false result means sign-out wrote false.
        assertFalse(PreferenceUtil.getBooleanValue("autoLogin", true));
        assertNull(XsiSessionManager.getInstance().getUserProfile());

        // With auto-login off, a fresh launch routes to login again.
        Intent relaunch = AppDriver.launch();
        assertEquals(LoginActivity.class.getName(), relaunch.getComponent().getClassName());

        // Bob writes while Alice is signed out; signing in again syncs it.
        HttpManagerTest.ask(standIns, "POST", "v1/messages/bob-device", "bob@example.com", "bob-pass",
                "{\"message\":{\"from\":\"bob@example.com\",\"to\":\"" + USER + "\",\"type\":\"chat\","
                        + "\"windowId\":\"bob@example.com\",\"body\":\"Still there?\"}}");
        // Signing in again must sync the message written while the user was signed out.
        AppDriver.signIn(standIns, USER, PASSWORD);
        assertTrue(AppDriver.waitFor(() -> MessageRepository.getInstance().getThreadMessages("bob@example.com")
                .stream().anyMatch(m -> "Still there?".equals(m.getBody()))));
    }

    @Test
    public void deepLinkNumberIsDialledOnceTheCallSettingsAreLoaded() {
        AppDriver.signIn(standIns, USER, PASSWORD).finish();
        // A cold start, so the dial has to wait for the call settings to load.
        newProcess();
        // Extras as the launch routing reads them: a launch type and a list of recipients.
        Intent link = new Intent();
        link.putExtra("launch-type", "number");
        link.putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("+1 555 0001002")));

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, link).setup().get();
        // The config's dialing service, VoIP, places the call once the SIP line is up.
        assertTrue(AppDriver.waitFor(() -> CallController.getInstance().hasCalls()));
        // Item 207 already has data when the call exists, which is the loaded settings the test
        // name refers to.
        assertTrue(BwksManager.getInstance().getServerConfigItem(207).hasData());
        // CallController is a shared instance, so its call is ended here rather than left for
        // later tests.
        CallController.getInstance().shutdown();
    }

    @Test
    public void deepLinkToARoomTheDirectoryDoesNotKnowClosesItsWait() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        Intent link = new Intent();
        link.putExtra("launch-type", "room");
        link.putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("nobody@example.com")));
        // Routed on the running screen, as for a link arriving while signed in.
        home.routeLaunchIntent(link);
        Dialog wait = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the room is looked up.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // The dialog must close by itself, and no call may have been placed.
        assertTrue(AppDriver.waitFor(() -> !wait.isShowing()));
        assertFalse(CallController.getInstance().hasCalls());
    }

    @Test
    public void linkUriOpensTheScreenItsHostNames() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // A link in a browser or another app goes to the activity that Android finds for it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("iris://dialpad")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution checks the manifest's intent filter for the browsable link, apart from how
        // the activity handles it.
        ResolveInfo target = home.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(HomeScreenActivity.class.getName(), target.activityInfo.name);
        home.onNewIntent(link);
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof DialPadFragment));
        // An unknown host returns false and leaves the current screen in place.
        assertFalse(home.handleDeepLinkUri(Uri.parse("iris://nowhere"), null));
        assertTrue(contentFragment(home) instanceof DialPadFragment);
    }

    @Test
    public void callMyRoomFromTheDrawerHeaderDialsTheMeetMeBridge() throws Exception {
        // Keeps the existing call-routed setting and inserts the meeting platform and bridge
        // number after it.
        restart("<setting name=\"uc-call-routed\" value=\"true\"/>", "<setting name=\"uc-call-routed\" value=\"true\"/>"
                + "<setting name=\"meeting-platform\" value=\"meet-me\"/><setting name=\"meetme-numbers\" value=\"+15552000\"/>");
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // The room call needs the SIP line, so the test waits for it before clicking.
        assertTrue(AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
        home.findViewById(R.id.callRoomId).performClick();
        assertTrue(AppDriver.waitFor(() -> CallController.getInstance().hasCalls()));
        // The dialed address is a SIP URI that starts with the bridge number.
        assertTrue(CallController.getInstance().getCurrentCall().getOriginalDialedNumber().startsWith("sip:+15552000"));
        // Ends the call on the shared controller so it does not carry into later tests.
        CallController.getInstance().shutdown();
    }

    @Test
    public void connectivityBarShowsWhileTheNetworkIsGone() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        View bar = home.findViewById(R.id.network_error_bar);
        // Hidden while the network the environment starts with is connected.
        assertEquals(View.GONE, bar.getVisibility());

        // setNetwork changes the shadow's state and broadcasts, and the bar follows each change.
        setNetwork(false);
        assertTrue(AppDriver.waitFor(() -> bar.getVisibility() == View.VISIBLE));
        setNetwork(true);
        assertTrue(AppDriver.waitFor(() -> bar.getVisibility() == View.GONE));
    }

    @Test
    public void expiredPasswordOpensThePasswordChangePage() throws Exception {
        // Replacing the expiry days with zero makes the sample profile's password expired at
        // sign-in.
        restart("<passwordExpiresDays>60<", "<passwordExpiresDays>0<");

        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // The first started activity is a view intent for the profile's password-change address.
        Intent page = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(XsiSessionManager.getInstance().getUserProfile().getPortalPasswordChange(), page.getDataString());
    }

    // ---- helpers ----

    /** Stand-ins whose sample data has the texts replaced. */
    private void restart(String... replacements) throws Exception {
        // The current set is stopped before the replacement set starts in its place.
        standIns.stop();
        // The callers pass texts in pairs, each old text followed by its replacement.
        standIns = StandIns.startSamples(replacements);
    }

    private String presenceAsSeenByBob() throws Exception {
        // Asks the messaging server, as the second sample user, for the signed-in user's presence
        // and returns the raw JSON reply.
        return HttpManagerTest.ask(standIns, "POST", "v2/presence", "bob@example.com", "bob-pass",
                "{\"jids\":[\"" + USER + "\"]}");
    }

    /** A service's document as the XSI stand-in keeps it. */
    private String xsiService(String name) throws Exception {
        // Reads straight from the XSI sample server, not through the app.
        HttpURLConnection xsi = (HttpURLConnection) new URL(standIns.xsi.getBaseUrl()
                + "/v2.0/user/" + USER + "/services/" + name).openConnection();
        // Basic authorization is user:password in UTF-8, Base64-encoded.
        xsi.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // getInputStream throws for an error status, so a missing service fails the test instead
        // of returning text.
        try (InputStream in = xsi.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What a new process starts from: the stored preferences only. */
    private static void newProcess() {
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        // Drops the application's pending state and caches, then restarts BwksManager, so nothing
        // from the earlier run is reused in memory.
        app.clearPendingState();
        app.resetCaches();
        BwksManager.getInstance().restart();
    }

    private static void settle(long millis) {
        // Uses waitFor as a pause: settle(500) polls until 500 ms have passed, and the result is
        // ignored.
        long end = System.currentTimeMillis() + millis;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static Fragment menuFragment(HomeScreenActivity home) {
        // The menu frame holds the landing page picked from the config.
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    /** Waits until the content frame shows a screen of that class with its view. */
    private static void awaitContent(HomeScreenActivity home, Class<?> screen) {
        // A created view is required as well as the class, since callers call requireView right
        // after.
        assertTrue(screen.getSimpleName(), AppDriver.waitFor(() -> screen.isInstance(contentFragment(home))
                && contentFragment(home).getView() != null));
    }

    private static Fragment contentFragment(HomeScreenActivity home) {
        // Drawer rows and deep links open their screens in the content frame.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void openDrawer(HomeScreenActivity home) {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START);
        // The list is measured and laid out by hand so that its row views exist to be found and
        // clicked.
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        // Tall enough to lay out every row of the menu.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // After this layout, findViewHolderForAdapterPosition returns holders for the rows that
        // fit.
        list.layout(0, 0, 600, 4000);
        // A short pause lets the drawer opening settle before a row is tapped.
        settle(100);
    }

    private static void tapDrawerRow(HomeScreenActivity home, String label) {
        // The drawer is opened and laid out on every call, because each tap closes it.
        openDrawer(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        // Starts at 1 to skip the header at position zero.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows without a holder or a label view are passed over.
            TextView text = row != null ? row.itemView.findViewById(R.id.label) : null;
            // contentEquals compares the label with the CharSequence without building a String
            // first.
            if (text != null && label.contentEquals(text.getText())) {
                row.itemView.performClick();
                return;
            }
        }
        // Reached only when no row matched, and names the label asked for.
        throw new AssertionError("No drawer row " + label);
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi NetworkInfo in either the connected or the disconnected state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Clears earlier networks so this one is the only network known.
        Shadows.shadowOf(cm).clearAllNetworks();
        Shadows.shadowOf(cm).addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(1), wifi);
        // When disconnected there is no active network at all.
        Shadows.shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        // The broadcast tells receivers of the connectivity action to recheck the network just
        // set.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
