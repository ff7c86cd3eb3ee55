/*
 * Tests RestClient against an in-process JDK HttpServer on a free local port. The /doc context
 * keeps documents in a map keyed by path: PUT and POST store, DELETE removes, and any other method
 * gets the stored body or an XSI ErrorInfo 404. Each /doc request also records its headers in
 * seen. /denied and /disabled always answer 401, the latter with an X-BroadWorks-Authenticate
 * header. The AuthCallbacks counters show which callback the client fired.
 */
package com.belrito.android.xsilibrary.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.AuthCallbacks;
import com.belrito.android.xsilibrary.errors.AccountDisabledException;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.ServiceException;
import com.belrito.android.xsilibrary.errors.UnauthorizedException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private HttpServer server;
    private String base;
    /**
     * Concurrent maps, because the server's thread writes them while the test thread reads them.
     */
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    /**
     * Holds the headers of the latest /doc request only, since each request overwrites them;
     * String.valueOf turns a missing header into the text null.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Callback counters; they start at zero in every test because JUnit makes a new instance for
     * each one.
     */
    private int unauthorized;
    private int disabled;
    private final AuthCallbacks callbacks = new AuthCallbacks() {
        @Override
        public void onUnauthorized() {
            unauthorized++;
        }

        @Override
        public void onAccountDisabled() {
            disabled++;
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back into base after start; a backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc", this::handleDocument);
        // An empty body and no authenticate header: a plain refused login.
        server.createContext("/denied", exchange -> reply(exchange, 401, "", null));
        // The same 401, but with the authenticate header, which the test expects the client to
        // report as a disabled account.
        server.createContext("/disabled", exchange -> reply(exchange, 401, "",
                "cause=1000, msg=account disabled"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing the port before the next test.
        server.stop(0);
    }

    private void handleDocument(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        seen.put("agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        seen.put("version", String.valueOf(exchange.getRequestHeaders().getFirst("X-BroadWorks-Protocol-Version")));
        // The body lines are joined without separators, so a multi-line body is stored as one
        // line.
        String body = new BufferedReader(new java.io.InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8)).lines().collect(Collectors.joining());
        switch (exchange.getRequestMethod()) {
            case "PUT":
            // PUT and POST both overwrite the document at the path and echo the body back.
            case "POST":
                documents.put(path, body);
                reply(exchange, 200, body, null);
                break;
            case "DELETE":
                documents.remove(path);
                reply(exchange, 200, "", null);
                break;
            // GET, and any other method, reads the stored document.
            default:
                String doc = documents.get(path);
                if (doc != null) {
                    reply(exchange, 200, doc, null);
                } else {
                    // The summary and errorCode of this body are what the test expects the client
                    // to surface as the exception's message and code.
                    reply(exchange, 404, "<?xml version=\"1.0\"?><ErrorInfo xmlns=\"urn:xsi\">"
                            + "<summary>No such document</summary><errorCode>4008</errorCode></ErrorInfo>", null);
                }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body, String authenticate)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
        if (authenticate != null) {
            exchange.getResponseHeaders().add("X-BroadWorks-Authenticate", authenticate);
        }
        // sendResponseHeaders takes -1 for no body, while 0 would mean a chunked body of unknown
        // length, so an empty body uses -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Drains a reader returned by the client into one string without line separators.
     */
    private static String read(Reader reader) throws IOException {
        return new BufferedReader(reader).lines().collect(Collectors.joining());
    }

    @Test
    public void putGetPostAndDeleteADocument() throws Exception {
        // A user agent, a boolean flag and the counting callbacks; the agent string is checked
        // later in the recorded header.
        RestClient client = new RestClient("IrisTest/1.0", false, callbacks);
        String url = base + "/doc/profile";

        // PUT echoes the body, so the returned reader yields the document that was sent.
        assertEquals("<a>1</a>", read(client.putDocument(url, "alice", "secret", true, "<a>1</a>", "21.0")));
        assertEquals("<a>1</a>", read(client.getDocumentReader(url, "alice", "secret", true, "21.0")));
        assertEquals("IrisTest/1.0", seen.get("agent"));
        assertEquals("21.0", seen.get("version"));
        // okhttp3.Credentials.basic builds the Basic header expected for this user and password.
        assertEquals(okhttp3.Credentials.basic("alice", "secret"), seen.get("auth"));

        read(client.postDocument(url, "alice", "secret", true, "<a>2</a>", "21.0"));
        // POST is checked in the server's map rather than in the reply.
        assertEquals("<a>2</a>", documents.get("/doc/profile"));

        assertTrue(client.removeDocument(url, "alice", "secret", true, "21.0"));
        try {
            client.getDocumentReader(url, "alice", "secret", true, "21.0");
            fail("a deleted document is gone");
        } catch (ErrorResponseException e) {
            assertEquals(4008, e.getError().getCode());
            assertEquals("No such document", e.getMessage());
        }
        // Called once, after the last request of the test.
        client.releaseAll();
    }

    @Test
    public void refusedCredentialsInvalidateTheClient() throws Exception {
        RestClient client = new RestClient("IrisTest/1.0", false, callbacks);
        try {
            client.fetchDocumentWithAuth(base + "/denied", "alice", "wrong");
            fail();
        } catch (UnauthorizedException e) {
            // The 401 fires onUnauthorized exactly once.
            assertEquals(1, unauthorized);
        }
        try {
            // The client is expected to refuse without contacting the server: a 400
            // ServiceException, not the 404 that /doc/any would answer.
            client.fetchDocument(base + "/doc/any");
            fail("an invalidated client sends nothing");
        } catch (ServiceException e) {
            assertEquals(400, e.getStatusCode());
        }
    }

    @Test
    public void disabledAccountIsReported() throws Exception {
        RestClient client = new RestClient("IrisTest/1.0", false, callbacks);
        try {
            client.fetchDocumentWithAuth(base + "/disabled", "alice", "secret");
            fail();
        } catch (AccountDisabledException e) {
            assertEquals(1, disabled);
            assertEquals(0, unauthorized);
        }
    }
}
