package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bt.btcloudvoice.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.belrito.iris.http.HttpManager;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * The call settings web page: posted with a single sign-on token from the XSI stand-in to a page
 * server on loopback, which answers with the statuses the test queues.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsManagerTest {

    private static final String PAGE = "<html><body>Call settings</body></html>";

    private StandIns standIns;
    private HttpServer pageServer;
    /**
     * Filled before load(); each request takes one status.
     */
    private final Queue<Integer> statuses = new ArrayDeque<>();
    private final List<JsonObject> posted = Collections.synchronizedList(new ArrayList<>());
    private final Results results = new Results();

    @Before
    public void start() throws Exception {
        standIns = new StandIns(new File(XsiSessionTest.XSI_DATA), new File(StandIns.UMS_SAMPLE));
        XsiSessionTest.session(standIns, "secret");
        // Port 0 makes the system pick a free port, and backlog 0 takes the default.
        pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pageServer.createContext("/settings", exchange -> {
            posted.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject());
            Integer status = statuses.poll();
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            // Error statuses carry the page body too, with its byte length as the content length,
            // so only the status tells a refusal apart.
            exchange.sendResponseHeaders(status != null ? status : 200, body.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pageServer.start();
    }

    @After
    public void stop() {
        // stop(0) does not wait for exchanges still running.
        pageServer.stop(0);
        XsiSessionManager.getInstance().clearSession(true);
        HttpManager.reset();
        standIns.stop();
    }

    private String pageUrl() {
        return "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/settings";
    }

    private void load() {
        new CallSettingsManager(AppUtils.getAppContext(), results, null, pageUrl()).loadCallSettings();
        // The wait ends on either outcome, so a stale page or error left in results would end it
        // at once.
        assertTrue(AppDriver.waitFor(() -> results.page != null || results.error != null));
    }

    @Test
    public void pageIsLoadedWithAFreshTokenAfterA401() {
        // Trace: the first post gets 401, the manager posts again, and the second gets the default
        // 200, giving two recorded bodies.
        statuses.add(401);

        load();

        assertNull(results.error);
        assertEquals(PAGE, results.page);
        assertEquals(pageUrl(), results.url);
        assertEquals(2, posted.size());
        String first = posted.get(0).get("authorization").getAsString();
        String second = posted.get(1).get("authorization").getAsString();
        assertTrue(first, first.startsWith("BroadWorksSSO "));
        // Different tokens show the retry fetched a new SSO token rather than reusing the first.
        assertNotEquals(first, second);
        assertEquals("alice@example.com", posted.get(1).get("userId").getAsString());
    }

    @Test
    public void refusedOrMissingPagesAreReported() {
        statuses.add(401);
        statuses.add(401);
        load();
        // A second 401 brings no third post, so there is one retry at most, and the page stays
        // null.
        assertEquals(2, posted.size());
        assertNull(results.page);

        // Reset so the next load waits for its own error rather than ending on this one.
        results.error = null;
        posted.clear();
        statuses.add(404);
        load();
        // A 404 is reported after one post, with no retry and no new token.
        assertEquals(1, posted.size());
        assertEquals(String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                AppUtils.getAppContext().getString(R.string.call_settings)), results.error.getMessage());
    }

    /**
     * logMessage receives the loaded page's HTML and its URL, and logWarning is ignored.
     */
    private static class Results implements org.belrito.iris.callbacks.Logger {
        volatile String page;
        volatile String url;
        volatile Throwable error;

        @Override
        public void logMessage(String page, String url) {
            this.page = page;
            this.url = url;
        }

        @Override
        public void logError(Throwable t) {
            error = t;
        }

        @Override
        public void logWarning(String warning) {
        }
    }
}
