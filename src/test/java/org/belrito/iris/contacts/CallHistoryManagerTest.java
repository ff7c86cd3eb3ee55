/*
 * Each test signs in and registers a ContentObserver on BwksManager that records every notified
 * URI as a string. It then asks for feature 207 and waits for it before driving
 * CallHistoryManager. Each step clears the recorded list just before the call it watches, so
 * assertions see only that call's notifications. The CallHistoryManager singleton is reset both
 * before and after each test, so the fetch limit never carries over between tests.
 */
package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.net.Uri;

import com.belrito.android.xsilibrary.core.CallLogItem;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call logs fetched from the XSI stand-in through the server config feature and copied into the
 * database, at most once a minute unless forced. The package is instrumented so that its clock is
 * the test's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.belrito.iris.contacts")
public class CallHistoryManagerTest {

    private StandIns standIns;
    private XsiSessionManager session;
    /**
     * A ContentObserver built with a null Handler runs onChange on whichever thread dispatches it,
     * so the list is synchronized against the test thread reading it.
     */
    private final List<String> changes = Collections.synchronizedList(new ArrayList<>());
    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // String.valueOf records a null URI as "null" instead of throwing.
            changes.add(String.valueOf(uri));
        }
    };

    @Before
    public void signIn() throws Exception {
        standIns = new StandIns(new File(XsiSessionTest.XSI_DATA), new File(StandIns.UMS_SAMPLE));
        session = XsiSessionTest.session(standIns, "secret");
        CallHistoryManager.resetInstance();
        BwksManager bwks = BwksManager.getInstance();
        bwks.registerObserver(observer);
        // The user's services, as the home screen asks for them after sign-in.
        bwks.requestFeature(bwks.getServerConfigItem(207));
        // Setup fails here if the services never arrive, because the call-log requests below
        // depend on them.
        assertTrue(AppDriver.waitFor(() -> changes.contains("observer:callsettingsCompleted")));
    }

    @After
    public void signOut() {
        BwksManager.getInstance().unregisterObserver(observer);
        CallHistoryManager.resetInstance();
        session.clearSession(true);
        HttpManager.reset();
        standIns.stop();
    }

    @Test
    public void callLogsAreFetchedAtMostOnceAMinuteUnlessForced() throws Exception {
        // The sample data holds three call logs.
        assertEquals(3, fetch(false));

        session.getXsiRequestManager(null).deleteCallLogsOfType(CallLogItem.FLAG_MISSED);
        // Cleared after the delete, so the list holds only what the unforced request produces.
        changes.clear();
        CallHistoryManager.getInstance().requestCallLogs(false);
        // Only dismissprogress and no calllogs_update arrive: within the minute the request
        // fetches nothing.
        assertEquals(List.of("observer:dismissprogress"), changes);

        // Moving 61 seconds passes the one-minute limit on the instrumented clock, so the fetch
        // returns 3 - 1 missed = 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(2, fetch(false));

        session.getXsiRequestManager(null).deleteCallLogsOfType(CallLogItem.FLAG_PLACED);
        // A forced fetch ignores the limit right after the last fetch, giving 2 - 1 placed = 1,
        // the remaining log being Carol Cole's.
        assertEquals(1, fetch(true));
        assertEquals("Carol Cole", database().getCallLogs().get(0).getCallerName());
    }

    @Test
    public void theCallLogFeatureFollowsTheUsersServices() {
        session.setSubscriber(new com.belrito.android.xsilibrary.core.ServiceInfo(
                Collections.singleton("Basic Call Logs")));
        changes.clear();

        CallHistoryManager.getInstance().requestCallLogs(true);

        assertTrue(AppDriver.waitFor(() -> changes.contains("observer:calllogs_update")));
        // With "Basic Call Logs" only, feature 217 is the one asked.
        assertTrue(BwksManager.getInstance().getServerConfigItem(217).hasData());
        session.setSubscriber(new com.belrito.android.xsilibrary.core.ServiceInfo(Collections.emptySet()));
        changes.clear();
        CallHistoryManager.getInstance().requestCallLogs(true);
        // With no services, even a forced request only dismisses progress.
        assertEquals(List.of("observer:dismissprogress"), changes);
    }

    private static CallLogDatabase database() {
        return ((IrisApp) AppUtils.getAppContext()).getDatabase();
    }

    /**
     * Asks for the call logs as the call history screen does, then copies them into the database;
     * returns how many the database holds.
     */
    private int fetch(boolean forced) {
        changes.clear();
        CallHistoryManager.getInstance().requestCallLogs(forced);
        // The fetch signals calllogs_update, and the copy into the database signals
        // calllogs_update/write. The database is counted only after the second signal.
        assertTrue(AppDriver.waitFor(() -> changes.contains("observer:calllogs_update")));
        CallHistoryManager.getInstance().syncCallLogsToDatabase();
        assertTrue(AppDriver.waitFor(() -> changes.contains("observer:calllogs_update/write")));
        return database().getCallLogs().size();
    }
}
