package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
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
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start and the home screen: login and auto-login, the landing page, the side drawer,
 * sign-out, deep links, the connectivity bar and the expired password.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    private static final String USER = "alice@example.com";
    private static final String PASSWORD = "secret";

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // A new process: no session, fast login and server settings from an earlier test.
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        app.clearPendingState();
        app.resetCaches();
        BwksManager.getInstance().restart();
        standIns = StandIns.startSamples();
    }

    @After
    public void tearDown() {
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Test
    public void firstLaunchLogsInOnTheLoginScreenAndLandsOnTheDefaultPage() {
        Intent first = AppDriver.launch();
        assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());

        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // Nothing in the app stores a landing page from a config, so the default (messaging) shows.
        assertEquals(DeploymentModel.TargetType.MESSAGING, home.getLandingPageType());
        assertTrue(menuFragment(home) instanceof MessagesFragment);
        assertEquals("Alice", XsiSessionManager.getInstance().getUserProfile().getFirstName());
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        // The SIP line comes up with the calling configuration the user's device server gives.
        assertTrue(AppDriver.waitFor(() -> CallController.getInstance().isSipConnected()));
    }

    @Test
    public void secondLaunchSignsInByItselfOnTheStoredLandingPage() {
        AppDriver.signIn(standIns, USER, PASSWORD).finish();
        PreferenceUtil.setUserInt("landing_page", DeploymentModel.TargetType.RECENT_CALLS.ordinal());
        newProcess();

        HomeScreenActivity again = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(() -> XsiSessionManager.getInstance().getUserProfile() != null));
        settle(500);
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
        assertTrue(menuFragment(again) instanceof CallHistoryFragment);
    }

    @Test
    public void refusedPasswordShowsTheErrorOnTheLoginScreen() {
        LoginActivity login = AppDriver.typeLogin(AppDriver.launch(), standIns.xsiAddress(), USER, "wrong");
        TextView error = login.findViewById(R.id.login_error);
        assertTrue(AppDriver.waitFor(() -> error.getText().length() > 0));
        assertEquals(login.getString(R.string.login_failed, "UnauthorizedException"), error.getText().toString());
        for (Intent started; (started = Shadows.shadowOf(login).getNextStartedActivity()) != null; ) {
            assertFalse(HomeScreenActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertFalse(PreferenceUtil.getBooleanValue("autoLogin", false));
    }

    @Test
    public void drawerOpensEachFeatureScreen() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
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
            assertTrue(screen.getKey(), AppDriver.waitFor(() -> screen.getValue().isInstance(contentFragment(home))));
            assertFalse(((DrawerLayout) home.findViewById(R.id.DrawerLayout)).isDrawerOpen(GravityCompat.START));
        }
        // The header's presence opens the user's availability.
        openDrawer(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.presence_container).performClick();
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof FeatureFragment));
    }

    @Test
    public void availabilityNoteSavedFromTheDrawerReachesTheMessagingServer() throws Exception {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        // The sample's messaging password, which a config would give.
        assertTrue(AppDriver.connectMessaging(USER, "alice-pass"));
        openDrawer(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.presence_container).performClick();
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof FeatureFragment));
        View screen = contentFragment(home).getView();
        ((EditText) screen.findViewById(R.id.availabilityNote)).setText(" In the lab until 3 ");
        screen.findViewById(R.id.availabilitySave).performClick();
        String saved = home.getString(R.string.settings_saved);
        assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast())));
        // Bob, asking the messaging server for Alice's presence, sees the note with it.
        assertTrue(presenceAsSeenByBob().contains("\"freetext\":\"In the lab until 3\""));

        ShadowToast.reset();
        screen.findViewById(R.id.availabilityClear).performClick();
        assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(presenceAsSeenByBob().contains("freetext"));
    }

    @Test
    public void signOutFromTheDrawerOpensLoginAndEndsAutoLogin() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        tapDrawerRow(home, "Sign out");
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(PreferenceUtil.getBooleanValue("autoLogin", true));
        assertNull(XsiSessionManager.getInstance().getUserProfile());

        Intent relaunch = AppDriver.launch();
        assertEquals(LoginActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void deepLinkNumberIsDialledOnceTheCallSettingsAreLoaded() {
        AppDriver.signIn(standIns, USER, PASSWORD).finish();
        newProcess();
        Intent link = new Intent();
        link.putExtra("launch-type", "number");
        link.putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("+1 555 0001002")));

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, link).setup().get();
        // With no dialing service chosen yet, DialManager sends the call to the dialing service
        // screen.
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof DialingServiceFragment));
        assertTrue(BwksManager.getInstance().getServerConfigItem(207).hasData());
    }

    @Test
    public void linkUriOpensTheScreenItsHostNames() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iris://dialpad")));
        assertTrue(AppDriver.waitFor(() -> contentFragment(home) instanceof DialPadFragment));
        assertFalse(home.handleDeepLinkUri(Uri.parse("iris://nowhere"), null));
        assertTrue(contentFragment(home) instanceof DialPadFragment);
    }

    @Test
    public void connectivityBarShowsWhileTheNetworkIsGone() {
        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        View bar = home.findViewById(R.id.network_error_bar);
        assertEquals(View.GONE, bar.getVisibility());

        setNetwork(false);
        assertTrue(AppDriver.waitFor(() -> bar.getVisibility() == View.VISIBLE));
        setNetwork(true);
        assertTrue(AppDriver.waitFor(() -> bar.getVisibility() == View.GONE));
    }

    @Test
    public void expiredPasswordOpensThePasswordChangePage() throws Exception {
        standIns.stop();
        File xsi = File.createTempFile("xsi-expired", ".xml");
        xsi.deleteOnExit();
        String sample = new String(Files.readAllBytes(new File(StandIns.XSI_SAMPLE).toPath()), StandardCharsets.UTF_8);
        Files.write(xsi.toPath(), sample.replace("<passwordExpiresDays>60<", "<passwordExpiresDays>0<")
                .getBytes(StandardCharsets.UTF_8));
        standIns = new StandIns(xsi, new File(StandIns.UMS_SAMPLE));

        HomeScreenActivity home = AppDriver.signIn(standIns, USER, PASSWORD);
        Intent page = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(XsiSessionManager.getInstance().getUserProfile().getPortalPasswordChange(), page.getDataString());
    }

    // ---- helpers ----

    private String presenceAsSeenByBob() throws Exception {
        return HttpManagerTest.ask(standIns, "POST", "v2/presence", "bob@example.com", "bob-pass",
                "{\"jids\":[\"" + USER + "\"]}");
    }

    /** What a new process starts from: the stored preferences only. */
    private static void newProcess() {
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        app.clearPendingState();
        app.resetCaches();
        BwksManager.getInstance().restart();
    }

    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static Fragment menuFragment(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    private static Fragment contentFragment(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void openDrawer(HomeScreenActivity home) {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        // Tall enough to lay out every row of the menu.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        settle(100);
    }

    private static void tapDrawerRow(HomeScreenActivity home, String label) {
        openDrawer(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView text = row != null ? row.itemView.findViewById(R.id.label) : null;
            if (text != null && label.contentEquals(text.getText())) {
                row.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("No drawer row " + label);
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf(cm).clearAllNetworks();
        Shadows.shadowOf(cm).addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(1), wifi);
        Shadows.shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
