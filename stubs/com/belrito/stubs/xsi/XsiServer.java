// Stand-in for the XSI actions server (telephony: it commands phones, so it is not rebuilt). A
// plain HTTP server on loopback that answers the XSI paths the app uses from a data file the user
// gives (see xsi-sample.xml beside it) and keeps what the app changes while it runs.
package com.belrito.stubs.xsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Serves, for each user of the data file, the documents stored under its paths ("profile",
 * "services", "directories/Enterprise" ...), below any actions path: ".../v2.0/user/{id}/{path}".
 * A device's baseUrl written as a path is answered as an address on this server. The device
 * server's per-user document (asked for with "?user=ID", the client config) is the JSON text
 * stored under its path plus "?user"; URLs in it written as paths name this server too. A
 * "page" of the data file (the web call settings page) answers its path with its HTML.
 * Requests sign in with HTTP Basic as that user. Directory queries are filtered and paged, call
 * logs and voice messages can be deleted, messages marked read, calls started, retrieved and
 * transferred, services changed and push registrations added and removed.
 */
public class XsiServer {

    private static final Pattern USER_PATH = Pattern.compile(".*?/v2\\.0/user/([^/?]+)/?([^?]*)");
    private static final Pattern VERSIONS_PATH = Pattern.compile(".*?/v2\\.0/versions/?");

    private final Document data;
    private final HttpServer server;
    private int nextCallId = 1;

    private XsiServer(Document data, HttpServer server) {
        this.data = data;
        this.server = server;
    }

    /**
     * Starts a server on 127.0.0.1 with the users and documents of dataFile; port 0 takes a free
     * port.
     */
    public static XsiServer start(File dataFile, int port) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document data = factory.newDocumentBuilder().parse(dataFile);
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        XsiServer xsi = new XsiServer(data, http);
        http.createContext("/", xsi::handle);
        http.start();
        return xsi;
    }

    /**
     * The address for the login's server setting, e.g. "http://127.0.0.1:8123".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (data) {
                route(exchange);
            }
        } catch (Exception e) {
            error(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (VERSIONS_PATH.matcher(path).matches()) {
            reply(exchange, 200, "<Versions><release>" + data.getDocumentElement().getAttribute("release")
                    + "</release></Versions>");
            return;
        }
        for (Element page : elements(data.getDocumentElement(), "page")) {
            if (page.getAttribute("path").equals(path)) {
                replyText(exchange, "text/html", page.getTextContent());
                return;
            }
        }
        Matcher m = USER_PATH.matcher(path);
        if (!m.matches()) {
            error(exchange, 404, "Unknown path " + path);
            return;
        }
        Element user = findUser(m.group(1));
        if (user == null || !signedInAs(exchange, user)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"XSI\"");
            if (user != null && "true".equals(user.getAttribute("disabled"))) {
                exchange.getResponseHeaders().add("X-BroadWorks-Authenticate",
                        "cause=1000, msg=account disabled");
            }
            error(exchange, 401, "Unauthorized");
            return;
        }
        String resource = m.group(2).replaceAll("/+$", "");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = readBody(exchange.getRequestBody());
        switch (exchange.getRequestMethod()) {
            case "GET":
                get(exchange, user, resource, query);
                break;
            case "PUT":
                put(exchange, user, resource, query, body);
                break;
            case "POST":
                post(exchange, user, resource, query, body);
                break;
            case "DELETE":
                delete(exchange, user, resource, query);
                break;
            default:
                error(exchange, 405, "Method not allowed");
        }
    }

    // GET

    private void get(HttpExchange exchange, Element user, String resource,
                     Map<String, String> query) throws Exception {
        String lower = resource.toLowerCase();
        if (lower.equals("profile/logintoken")) {
            reply(exchange, 200, "<LoginToken><token>" + UUID.randomUUID() + "</token></LoginToken>");
        } else if (lower.equals("calls/callthrough")) {
            reply(exchange, 200, "<CallThrough><accessNumber>" + user.getAttribute("accessNumber")
                    + "</accessNumber></CallThrough>");
        } else if (lower.equals("calls/callpull")) {
            Element calls = document(user, "calls");
            boolean active = calls != null && calls.getElementsByTagName("call").getLength() > 0;
            reply(exchange, 200, "<CallPull>" + (active ? "<number>"
                    + user.getAttribute("callPullNumber") + "</number>" : "") + "</CallPull>");
        } else if (lower.startsWith("calls/")) {
            Element call = findChild(document(user, "calls"), "call", "callId",
                    resource.substring("calls/".length()));
            replyElement(exchange, call, "Call");
        } else if (lower.startsWith("voicemessagingmessages/")) {
            Element message = findChild(document(user, "VoiceMessagingMessages"), "message", "id",
                    resource.substring("VoiceMessagingMessages/".length()));
            if (message == null) {
                error(exchange, 404, "No such message");
                return;
            }
            reply(exchange, 200, "<VoiceMessage><mediaType>" + text(message, "mediaType")
                    + "</mediaType><content>" + text(message, "content") + "</content></VoiceMessage>");
        } else if (lower.equals("voicemessagingmessages")) {
            Element list = (Element) copyOf(document(user, resource));
            if (list != null) {
                for (Element content : elements(list, "content")) {
                    content.getParentNode().removeChild(content);
                }
            }
            replyElement(exchange, list, null);
        } else if (lower.startsWith("directories/") && !lower.startsWith("directories/calllogs")) {
            searchDirectory(exchange, document(user, resource), query);
        } else if (query.containsKey("user")) {
            Element owner = findUser(query.get("user"));
            Element document = owner == null ? null : documentNode(owner, resource + "?user");
            if (document == null) {
                error(exchange, 404, "Not found");
                return;
            }
            // URLs written as paths name this server.
            replyText(exchange, "application/json", document.getTextContent().trim().replaceAll(
                    "(\"\\w*(?i:url)\"\\s*:\\s*\")/", "$1" + Matcher.quoteReplacement(getBaseUrl()) + "/"));
        } else {
            replyElement(exchange, withOwnAddress(document(user, resource)), null);
        }
    }

    /**
     * A copy in which each baseUrl written as a path ("/v2.0/user/.../dms") names this server.
     */
    private Element withOwnAddress(Element document) {
        Element copy = (Element) copyOf(document);
        for (Element baseUrl : elements(copy, "baseUrl")) {
            if (baseUrl.getTextContent().trim().startsWith("/")) {
                baseUrl.setTextContent(getBaseUrl() + baseUrl.getTextContent().trim());
            }
        }
        return copy;
    }

    /**
     * Each query field ("firstName=*ann*") matches an entry element of that name, ignoring case,
     * with "*" standing for any text; all fields must match unless searchCriteriaModeOr is true.
     * start (from 1) and results page the matches; sortColumn sorts them.
     */
    private void searchDirectory(HttpExchange exchange, Element directory,
                                 Map<String, String> query) throws Exception {
        if (directory == null) {
            error(exchange, 404, "No such directory");
            return;
        }
        boolean or = "true".equalsIgnoreCase(query.get("searchCriteriaModeOr"));
        Map<String, Pattern> criteria = new LinkedHashMap<>();
        for (Map.Entry<String, String> q : query.entrySet()) {
            if (!q.getKey().matches("searchCriteriaModeOr|sortColumn|start|results")) {
                criteria.put(q.getKey(), Pattern.compile(
                        ("\\Q" + q.getValue() + "\\E").replace("*", "\\E.*\\Q"),
                        Pattern.CASE_INSENSITIVE));
            }
        }
        List<Element> matches = new ArrayList<>();
        for (Element entry : elements(directory, "entry")) {
            boolean match = !or || criteria.isEmpty();
            for (Map.Entry<String, Pattern> c : criteria.entrySet()) {
                String value = text(entry, c.getKey());
                boolean hit = value != null && c.getValue().matcher(value).matches();
                match = or ? match || hit : match && hit;
            }
            if (match) {
                matches.add(entry);
            }
        }
        String sort = query.get("sortColumn");
        if (sort != null) {
            matches.sort((a, b) -> String.valueOf(text(a, sort)).compareToIgnoreCase(
                    String.valueOf(text(b, sort))));
        }
        int start = query.containsKey("start") ? Math.max(Integer.parseInt(query.get("start")), 1) : 1;
        int results = query.containsKey("results") ? Integer.parseInt(query.get("results")) : 50;
        StringBuilder xml = new StringBuilder("<Directory>");
        int end = Math.min(start - 1 + results, matches.size());
        xml.append("<startIndex>").append(start).append("</startIndex>")
                .append("<numberOfRecords>").append(Math.max(end - start + 1, 0)).append("</numberOfRecords>")
                .append("<totalAvailableRecords>").append(matches.size()).append("</totalAvailableRecords>");
        for (int i = start - 1; i < end; i++) {
            xml.append(serialize(matches.get(i)));
        }
        reply(exchange, 200, xml.append("</Directory>").toString());
    }

    // PUT

    private void put(HttpExchange exchange, Element user, String resource,
                     Map<String, String> query, String body) throws Exception {
        String lower = resource.toLowerCase();
        Matcher mark = Pattern.compile("voicemessagingmessages/([^/]+)/markas(read|unread)")
                .matcher(lower);
        if (mark.matches()) {
            Element message = findChild(document(user, "VoiceMessagingMessages"), "message", "id",
                    resource.split("/")[1]);
            if (message == null) {
                error(exchange, 404, "No such message");
                return;
            }
            setText(message, "read", String.valueOf(mark.group(2).equals("read")));
            reply(exchange, 200, null);
        } else if (lower.matches("calls/[^/]+/consulttransfer")) {
            Element call = findChild(document(user, "calls"), "call", "callId", resource.split("/")[1]);
            if (call == null) {
                error(exchange, 404, "No such call");
                return;
            }
            // A consult transfer here only drops the call from the stored list and connects no
            // parties, unlike the real server, which transfers the call on the user's phone.
            call.getParentNode().removeChild(call);
            reply(exchange, 200, null);
        } else {
            Element incoming = parse(body);
            Element stored = document(user, resource);
            if (stored == null) {
                Element document = (Element) user.appendChild(data.createElement("document"));
                document.setAttribute("path", resource);
                document.appendChild(data.importNode(incoming, true));
            } else {
                for (Element field : directChildren(incoming)) {
                    setText(stored, field.getTagName(), field.getTextContent());
                }
            }
            reply(exchange, 200, null);
        }
    }

    // POST

    private void post(HttpExchange exchange, Element user, String resource,
                      Map<String, String> query, String body) throws Exception {
        String lower = resource.toLowerCase();
        if (lower.equals("calls/new")) {
            Element calls = ensureDocument(user, "calls", "Calls");
            // Only a call entry is stored here, with an id counted up from "call1" and the state
            // Alerting, and no phone dials anything, unlike the real XSI server, which has the
            // user's device place the call to the given address; nothing here ever moves the entry
            // on from Alerting.
            Element call = (Element) calls.appendChild(data.createElement("call"));
            String callId = "call" + nextCallId++;
            setText(call, "callId", callId);
            setText(call, "number", query.get("address"));
            setText(call, "name", "");
            setText(call, "state", "Alerting");
            reply(exchange, 201, "<CallStartInfo><callId>" + callId + "</callId></CallStartInfo>");
        } else if (lower.equals("calls/callretrieve")) {
            String callId = query.get("callId");
            Element calls = document(user, "calls");
            for (Element call : elements(calls, "call")) {
                if ("Held".equalsIgnoreCase(text(call, "state"))
                        && ("all".equals(callId) || text(call, "callId").equals(callId))) {
                    // Retrieving here only rewrites the stored state from Held to Active, and no
                    // device takes the call back as it would with the real server.
                    setText(call, "state", "Active");
                }
            }
            reply(exchange, 200, null);
        } else if (lower.equals("pushnotificationregistrations")) {
            Element registrations = ensureDocument(user, "PushNotificationRegistrations",
                    "PushNotificationRegistrations");
            // The registration is only kept so that a later DELETE can remove it; this stub never
            // sends a push notification to the registered device, unlike the real service.
            registrations.appendChild(data.importNode(parse(body), true));
            reply(exchange, 200, null);
        } else {
            error(exchange, 404, "Unknown action " + resource);
        }
    }

    // DELETE

    private void delete(HttpExchange exchange, Element user, String resource,
                        Map<String, String> query) throws Exception {
        String[] parts = resource.split("/");
        String lower = resource.toLowerCase();
        if (lower.startsWith("directories/calllogs")) {
            Element logs = document(user, "directories/CallLogs");
            for (String kind : new String[]{"placed", "received", "missed"}) {
                if (parts.length > 2 && !parts[2].equalsIgnoreCase(kind)) {
                    continue;
                }
                for (Element list : elements(logs, kind)) {
                    for (Element entry : elements(list, "callLogsEntry")) {
                        if (parts.length < 4 || parts[3].equals(text(entry, "callLogId"))) {
                            list.removeChild(entry);
                        }
                    }
                }
            }
            reply(exchange, 200, null);
        } else if (lower.startsWith("voicemessagingmessages")) {
            for (Element message : elements(document(user, "VoiceMessagingMessages"), "message")) {
                if (parts.length < 2 || parts[1].equals(text(message, "id"))) {
                    message.getParentNode().removeChild(message);
                }
            }
            reply(exchange, 200, null);
        } else if (lower.equals("pushnotificationregistrations")) {
            for (Element registration : elements(document(user, "PushNotificationRegistrations"),
                    "PushNotificationRegistration")) {
                if (query.get("registrationId").equals(text(registration, "registrationId"))) {
                    registration.getParentNode().removeChild(registration);
                }
            }
            reply(exchange, 200, null);
        } else {
            error(exchange, 404, "Cannot delete " + resource);
        }
    }

    // DATA

    private Element findUser(String userId) {
        for (Element user : elements(data.getDocumentElement(), "user")) {
            if (user.getAttribute("id").equalsIgnoreCase(userId)) {
                return user;
            }
        }
        return null;
    }

    private static boolean signedInAs(HttpExchange exchange, Element user) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[0].equalsIgnoreCase(user.getAttribute("id"))
                && credentials[1].equals(user.getAttribute("password"))
                && !"true".equals(user.getAttribute("disabled"));
    }

    /**
     * The root element of the user's document stored under that path (any case), or null.
     */
    private static Element document(Element user, String path) {
        Element document = documentNode(user, path);
        List<Element> roots = document == null ? new ArrayList<>() : directChildren(document);
        return roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * The user's document element stored under that path (any case), or null.
     */
    private static Element documentNode(Element user, String path) {
        for (Element document : directChildren(user)) {
            if (document.getAttribute("path").equalsIgnoreCase(path)) {
                return document;
            }
        }
        return null;
    }

    private Element ensureDocument(Element user, String path, String rootName) {
        Element root = document(user, path);
        if (root == null) {
            Element document = (Element) user.appendChild(data.createElement("document"));
            document.setAttribute("path", path);
            root = (Element) document.appendChild(data.createElement(rootName));
        }
        return root;
    }

    private static Element findChild(Element parent, String name, String idField, String id) {
        for (Element child : elements(parent, name)) {
            if (id.equals(text(child, idField))) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static List<Element> directChildren(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private void setText(Element parent, String name, String value) {
        NodeList nodes = parent.getElementsByTagName(name);
        Element field = nodes.getLength() > 0 ? (Element) nodes.item(0)
                : (Element) parent.appendChild(data.createElement(name));
        field.setTextContent(value);
    }

    private static Node copyOf(Element element) {
        return element == null ? null : element.cloneNode(true);
    }

    private Element parse(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return doc.getDocumentElement();
    }

    // HTTP

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void replyElement(HttpExchange exchange, Node element, String rootName)
            throws Exception {
        if (element == null) {
            error(exchange, 404, "Not found");
            return;
        }
        String xml = serialize(element);
        if (rootName != null) {
            xml = "<" + rootName + ">" + xml + "</" + rootName + ">";
        }
        reply(exchange, 200, xml);
    }

    private static String serialize(Node node) throws Exception {
        StringWriter writer = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    private static void error(HttpExchange exchange, int status, String summary) throws IOException {
        reply(exchange, status, "<ErrorInfo><summary>" + summary.replace("<", "&lt;")
                + "</summary><errorCode>" + status + "</errorCode></ErrorInfo>");
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "application/xml",
                xml == null ? null : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static void replyText(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, 200, type, text);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
