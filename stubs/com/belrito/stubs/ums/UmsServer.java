// Stand-in for the UMS messaging server (messages, contact storage, vCards, presence, rooms and
// subscriber search), which cannot be had. A small HTTP server on loopback that serves every path
// of com.belrito.android.umslibrary.http.UMSRestInterface from a JSON data file the user gives
// (see ums-sample.json beside it) and keeps what the app sends while it runs.
package com.belrito.stubs.ums;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users sign in with HTTP Basic as one of the data file's users that has a password; every user
 * of the file is also a subscriber that searches find. The file may also give messages, vCards,
 * presence, contact storage, rooms (with their waiting requests), the server's features and rate
 * limits.
 * Messages sent, read marks, contact storage, vCards, presence, device registrations, rooms,
 * room configs and join requests are kept in memory and answered from.
 */
public class UmsServer {

    private static final Pattern TIMESTAMP = Pattern.compile("<timestamp[^>]*>\\s*(\\d+)\\s*</timestamp>");

    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, JsonObject> vcards = new HashMap<>();
    private final Map<String, JsonObject> storage = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> devicePresence = new HashMap<>();
    private final Map<String, JsonObject> superPresence = new HashMap<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> devices = new HashMap<>();
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    private final Map<String, List<Long>> recentRequests = new HashMap<>();
    private long nextId = 1;

    private UmsServer(JsonObject data, HttpServer server) {
        this.data = data;
        this.server = server;
        for (JsonElement user : array(data, "users")) {
            JsonObject u = user.getAsJsonObject();
            users.put(key(str(u, "username")), u);
            if (u.has("vcard")) {
                JsonObject vcard = new JsonObject();
                vcard.addProperty("jid", str(u, "username"));
                vcard.addProperty("vcard", str(u, "vcard"));
                vcard.addProperty("ts", u.has("vcardTs") ? u.get("vcardTs").getAsLong() : 1L);
                vcards.put(key(str(u, "username")), vcard);
            }
            if (u.has("contactStorage")) {
                JsonObject stored = new JsonObject();
                stored.addProperty("contactStorage", str(u, "contactStorage"));
                stored.addProperty("timestamp", u.has("contactStorageTimestamp")
                        ? u.get("contactStorageTimestamp").getAsLong() : 1L);
                storage.put(key(str(u, "username")), stored);
            }
            if (u.has("presence")) {
                JsonObject presence = u.getAsJsonObject("presence").deepCopy();
                presence.addProperty("jid", str(u, "username"));
                devicePresence.computeIfAbsent(key(str(u, "username")), k -> new LinkedHashMap<>())
                        .put("data", presence);
            }
        }
        for (JsonElement message : array(data, "messages")) {
            JsonObject m = message.getAsJsonObject().deepCopy();
            m.addProperty("id", m.has("id") ? str(m, "id") : "m" + nextId++);
            long time = m.has("time") ? m.get("time").getAsLong() : System.currentTimeMillis();
            m.addProperty("time", time);
            m.addProperty("updated", time);
            messages.add(m);
        }
        for (JsonElement room : array(data, "rooms")) {
            JsonObject r = room.getAsJsonObject().deepCopy();
            if (!r.has("config")) {
                r.add("config", new JsonObject());
            }
            if (!r.has("participants")) {
                JsonArray participants = new JsonArray();
                participants.add(str(r, "owner"));
                r.add("participants", participants);
            }
            if (!r.has("requests")) {
                r.add("requests", new JsonArray());
            }
            rooms.put(key(str(r, "roomJid")), r);
        }
    }

    /**
     * Starts a server on 127.0.0.1 with the contents of dataFile; port 0 takes a free port.
     */
    public static UmsServer start(File dataFile, int port) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        UmsServer ums = new UmsServer(data, http);
        http.createContext("/", ums::handle);
        http.start();
        return ums;
    }

    /**
     * The address for the app's "ums.url" setting, e.g. "http://127.0.0.1:8124/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (Exception e) {
            reply(exchange, 500, status(500, e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws Exception {
        JsonObject user = signedInUser(exchange);
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"UMS\"");
            reply(exchange, 401, status(401, "Unauthorized"));
            return;
        }
        String me = str(user, "username");
        List<String> p = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                p.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        String text = readBody(exchange.getRequestBody());
        JsonObject body = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        String version = p.isEmpty() ? "" : p.get(0);
        String area = p.size() > 1 ? p.get(1) : "";
        if (rateLimited(exchange, me, area, method)) {
            return;
        }

        if (is(p, "v1", "version") && method.equals("GET")) {
            JsonObject reply = status(200, "OK");
            reply.add("features", data.has("features") ? data.get("features") : new JsonObject());
            reply(exchange, 200, reply);
        } else if (area.equals("devices") && p.size() == 4) {
            devices(exchange, method, version, me, p.get(2), p.get(3), body);
        } else if (area.equals("messages")) {
            messages(exchange, method, me, p, query, body);
        } else if (is(p, "v1", "vcards") && method.equals("POST")) {
            getVCards(exchange, body);
        } else if (is(p, "v1", "vcards", "*") && method.equals("PUT")) {
            setVCard(exchange, me, p.get(2), body);
        } else if (is(p, "v1", "contactstorage") && method.equals("GET")) {
            getContactStorage(exchange, me, number(query.get("since")));
        } else if (is(p, "v1", "contactstorage", "*") && method.equals("PUT")) {
            setContactStorage(exchange, me, p.get(2), body);
        } else if (area.equals("presence") || area.equals("superpresence") || area.equals("personalassistant")) {
            presence(exchange, method, version, area, me, p, body);
        } else if (area.equals("muc")) {
            muc(exchange, method, me, p, query, body);
        } else if (area.equals("subscribers")) {
            subscribers(exchange, method, p, query, body);
        } else {
            reply(exchange, 404, status(404, "Unknown path " + exchange.getRequestURI().getPath()));
        }
    }

    /**
     * The data file's "rateLimits" (e.g. {"area": "messages", "method": "GET", "requests": 1,
     * "seconds": 2}) let each user send at most that many requests to the area (with that method,
     * when one is given) within that many seconds. One more is answered 429 with Retry-After, the
     * whole seconds until a request is allowed again, and does not count.
     */
    private boolean rateLimited(HttpExchange exchange, String me, String area, String method) throws IOException {
        JsonArray limits = array(data, "rateLimits");
        for (int i = 0; i < limits.size(); i++) {
            JsonObject limit = limits.get(i).getAsJsonObject();
            if (!str(limit, "area").equals(area) || (limit.has("method") && !str(limit, "method").equals(method))) {
                continue;
            }
            long window = limit.get("seconds").getAsLong() * 1000;
            long now = System.currentTimeMillis();
            List<Long> times = recentRequests.computeIfAbsent(i + " " + key(me), k -> new ArrayList<>());
            times.removeIf(time -> time <= now - window);
            if (times.size() >= limit.get("requests").getAsInt()) {
                long wait = times.get(0) + window - now;
                exchange.getResponseHeaders().add("Retry-After", String.valueOf((wait + 999) / 1000));
                reply(exchange, 429, status(429, "Too Many Requests"));
                return true;
            }
            times.add(now);
        }
        return false;
    }

    // Devices

    private void devices(HttpExchange exchange, String method, String version, String me, String username,
                         String udid, JsonObject body) throws IOException {
        if (!key(username).equals(key(me))) {
            reply(exchange, 403, status(403, "Forbidden"));
            return;
        }
        Map<String, JsonObject> mine = devices.computeIfAbsent(key(me), k -> new LinkedHashMap<>());
        if (method.equals("POST")) {
            body.addProperty("registration", version);
            mine.put(udid, body);
            reply(exchange, 200, status(200, "Registered"));
        } else if (method.equals("DELETE")) {
            boolean known = mine.remove(udid) != null;
            Map<String, JsonObject> presence = devicePresence.get(key(me));
            if (presence != null) {
                presence.remove(udid);
            }
            reply(exchange, known ? 200 : 404, status(known ? 200 : 404, known ? "Unregistered" : "Not Found"));
        } else {
            reply(exchange, 405, status(405, "Method not allowed"));
        }
    }

    // Messages

    private void messages(HttpExchange exchange, String method, String me, List<String> p,
                          Map<String, String> query, JsonObject body) throws IOException {
        if (p.size() == 3 && method.equals("GET")) {
            long since = number(query.get("since"));
            JsonArray changed = new JsonArray();
            long latest = since;
            for (JsonObject m : messages) {
                if ((isUser(str(m, "to"), me) || isUser(str(m, "from"), me)) && m.get("updated").getAsLong() > since) {
                    JsonObject copy = m.deepCopy();
                    copy.addProperty("isSender", isUser(str(m, "from"), me));
                    changed.add(copy);
                    latest = Math.max(latest, m.get("updated").getAsLong());
                }
            }
            JsonObject reply = status(200, "OK");
            reply.getAsJsonObject("status").addProperty("latestTime", latest);
            reply.add("messages", changed);
            reply(exchange, 200, reply);
        } else if (p.size() == 3 && method.equals("POST")) {
            if (!body.has("message") || !body.get("message").isJsonObject()) {
                reply(exchange, 400, status(400, "No message"));
                return;
            }
            JsonObject m = body.getAsJsonObject("message").deepCopy();
            if (!isUser(str(m, "from"), me)) {
                reply(exchange, 403, status(403, "Sender is not the signed-in user"));
                return;
            }
            long now = System.currentTimeMillis();
            m.addProperty("id", "m" + nextId++);
            m.addProperty("time", now);
            m.addProperty("updated", now);
            m.addProperty("msgStatus", 2);
            messages.add(m);
            JsonObject reply = status(200, "Sent");
            reply.addProperty("id", str(m, "id"));
            reply(exchange, 200, reply);
        } else if (p.size() == 4 && p.get(3).equals("read") && method.equals("POST")) {
            String from = str(body, "from");
            List<String> ids = new ArrayList<>();
            for (JsonElement id : array(body, "messages")) {
                ids.add(str(id.getAsJsonObject(), "id"));
            }
            long now = System.currentTimeMillis();
            int marked = 0;
            for (JsonObject m : messages) {
                boolean all = "all".equalsIgnoreCase(from);
                if (isUser(str(m, "to"), me) && (all || ids.contains(str(m, "id")))
                        && !(m.has("read") && m.get("read").getAsBoolean())) {
                    m.addProperty("read", true);
                    m.addProperty("updated", now);
                    marked++;
                }
            }
            reply(exchange, 200, status(200, marked + " marked read"));
        } else {
            reply(exchange, 405, status(405, "Method not allowed"));
        }
    }

    // vCards and contact storage

    private void getVCards(HttpExchange exchange, JsonObject body) throws IOException {
        JsonArray found = new JsonArray();
        for (JsonElement entry : array(body, "vcards")) {
            JsonObject asked = entry.getAsJsonObject();
            JsonObject vcard = vcards.get(key(str(asked, "jid")));
            if (vcard != null && vcard.get("ts").getAsLong() > number(str(asked, "ts"))) {
                found.add(vcard);
            }
        }
        JsonObject reply = status(200, "OK");
        reply.add("vcards", found);
        reply(exchange, 200, reply);
    }

    private void setVCard(HttpExchange exchange, String me, String username, JsonObject body) throws IOException {
        if (!key(username).equals(key(me))) {
            reply(exchange, 403, status(403, "Forbidden"));
            return;
        }
        JsonObject vcard = new JsonObject();
        vcard.addProperty("jid", me);
        vcard.addProperty("vcard", str(body, "vcard"));
        vcard.addProperty("ts", System.currentTimeMillis());
        vcards.put(key(me), vcard);
        reply(exchange, 200, status(200, "vCard set"));
    }

    private void getContactStorage(HttpExchange exchange, String me, long since) throws IOException {
        JsonObject stored = storage.get(key(me));
        JsonObject reply = status(200, "OK");
        if (stored != null) {
            long timestamp = stored.get("timestamp").getAsLong();
            reply.addProperty("timestamp", timestamp);
            if (timestamp > since) {
                reply.addProperty("contactStorage", str(stored, "contactStorage"));
            }
        }
        reply(exchange, 200, reply);
    }

    /**
     * The time comes from the Base64 "timestamp" element. When it has no number or is not newer
     * than the stored one, the storage gets a newer time, so other devices see the change.
     */
    private void setContactStorage(HttpExchange exchange, String me, String username, JsonObject body) throws IOException {
        if (!key(username).equals(key(me))) {
            reply(exchange, 403, status(403, "Forbidden"));
            return;
        }
        JsonObject previous = storage.get(key(me));
        long last = previous != null ? previous.get("timestamp").getAsLong() : 0;
        long timestamp = Math.max(System.currentTimeMillis(), last + 1);
        if (body.has("timestampBlob")) {
            String blob = new String(Base64.getDecoder().decode(str(body, "timestampBlob")), StandardCharsets.UTF_8);
            Matcher m = TIMESTAMP.matcher(blob);
            if (m.find() && Long.parseLong(m.group(1)) > last) {
                timestamp = Long.parseLong(m.group(1));
            }
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("contactStorage", str(body, "contactStorage"));
        stored.addProperty("timestamp", timestamp);
        storage.put(key(me), stored);
        reply(exchange, 200, status(200, "Contact storage set"));
    }

    // Presence

    private void presence(HttpExchange exchange, String method, String version, String area, String me,
                          List<String> p, JsonObject body) throws IOException {
        if (area.equals("presence") && p.size() == 2 && method.equals("POST")) {
            JsonArray found = new JsonArray();
            for (JsonElement jid : array(body, "jids")) {
                JsonObject presence = aggregated(jid.getAsString(), version.equals("v2"));
                if (presence != null) {
                    found.add(presence);
                }
            }
            JsonObject reply = status(200, "OK");
            reply.add("users", found);
            reply(exchange, 200, reply);
        } else if (area.equals("presence") && p.size() == 3 && method.equals("PUT")) {
            body.addProperty("jid", me);
            devicePresence.computeIfAbsent(key(me), k -> new LinkedHashMap<>()).put(p.get(2), body);
            JsonObject reply = status(200, "Presence set");
            reply.add("presence", aggregated(me, true));
            reply(exchange, 200, reply);
        } else if (area.equals("presence") && p.size() == 5 && p.get(3).equals("subscriptions") && method.equals("POST")) {
            subscriptions.computeIfAbsent(key(me), k -> new LinkedHashSet<>()).add(key(p.get(4)));
            reply(exchange, 200, status(200, "Subscribed"));
        } else if (area.equals("superpresence") && p.size() == 3) {
            if (method.equals("PUT")) {
                JsonObject sp = superPresence.computeIfAbsent(key(me), k -> new JsonObject());
                for (String field : new String[]{"show", "priority", "expirationDate", "ringsplash", "xfernumber", "alertMeFirst"}) {
                    sp.remove(field);
                    if (body.has(field)) {
                        sp.add(field, body.get(field));
                    }
                }
                sp.addProperty("version", version);
                reply(exchange, 200, status(200, "Presence set"));
            } else if (method.equals("DELETE")) {
                JsonObject sp = superPresence.get(key(me));
                if (sp != null) {
                    for (String field : new String[]{"show", "priority", "expirationDate", "ringsplash", "xfernumber", "alertMeFirst", "version"}) {
                        sp.remove(field);
                    }
                }
                reply(exchange, 200, status(200, "Presence removed"));
            } else {
                reply(exchange, 405, status(405, "Method not allowed"));
            }
        } else if (area.equals("superpresence") && p.size() == 4) {
            String field = p.get(3);
            JsonObject sp = superPresence.computeIfAbsent(key(me), k -> new JsonObject());
            if (method.equals("PUT")) {
                String from = field.equals("location") ? "location" : field.equals("locationtext") ? "locationText" : "freeText";
                sp.add(field, body.has(from) ? body.get(from) : null);
                reply(exchange, 200, status(200, field + " set"));
            } else if (method.equals("DELETE")) {
                sp.remove(field);
                reply(exchange, 200, status(200, field + " removed"));
            } else {
                reply(exchange, 405, status(405, "Method not allowed"));
            }
        } else if (area.equals("personalassistant") && p.size() == 3 && method.equals("GET")) {
            JsonObject reply = status(200, "OK");
            JsonObject user = users.get(key(me));
            if (user.has("personalAssistant")) {
                for (Map.Entry<String, JsonElement> e : user.getAsJsonObject("personalAssistant").entrySet()) {
                    reply.add(e.getKey(), e.getValue());
                }
            }
            JsonObject sp = activeSuperPresence(me);
            if (sp != null) {
                copy(sp, "show", reply, "presence");
                copy(sp, "expirationDate", reply, "expirationDate");
                copy(sp, "xfernumber", reply, "attendantNumber");
                copy(sp, "ringsplash", reply, "ringSplash");
                copy(sp, "alertMeFirst", reply, "alertMeFirst");
            }
            reply(exchange, 200, reply);
        } else {
            reply(exchange, 404, status(404, "Unknown path"));
        }
    }

    /**
     * A user's presence: the super presence while it is set and not expired, else the device
     * presence with the highest priority. v2 adds the personal assistant fields. Null when the
     * user has none.
     */
    private JsonObject aggregated(String jid, boolean v2) {
        JsonObject result = null;
        JsonObject sp = activeSuperPresence(jid);
        if (sp != null) {
            result = new JsonObject();
            result.addProperty("jid", bare(jid));
            copy(sp, "show", result, "show");
            copy(sp, "priority", result, "priority");
            if (v2) {
                copy(sp, "expirationDate", result, "expTime");
                copy(sp, "ringsplash", result, "ringSplash");
                copy(sp, "xfernumber", result, "attendantNumber");
                copy(sp, "alertMeFirst", result, "alertMeFirst");
            }
        } else {
            Map<String, JsonObject> presence = devicePresence.get(key(jid));
            if (presence != null) {
                for (JsonObject device : presence.values()) {
                    if (result == null || number(str(device, "priority")) > number(str(result, "priority"))) {
                        result = device.deepCopy();
                    }
                }
            }
        }
        // The location and the note show with any presence, with or without a super presence.
        JsonObject texts = superPresence.get(key(jid));
        if (result != null && v2 && texts != null) {
            for (String field : new String[]{"location", "locationtext", "freetext"}) {
                copy(texts, field, result, field);
            }
        }
        return result;
    }

    private JsonObject activeSuperPresence(String jid) {
        JsonObject sp = superPresence.get(key(jid));
        if (sp == null || !sp.has("show")) {
            return null;
        }
        long expires = sp.has("expirationDate") ? sp.get("expirationDate").getAsLong() : 0;
        return expires > 0 && expires < System.currentTimeMillis() ? null : sp;
    }

    // Rooms

    private void muc(HttpExchange exchange, String method, String me, List<String> p,
                     Map<String, String> query, JsonObject body) throws IOException {
        if (is(p, "v1", "muc", "myroom", "bridge") && method.equals("GET")) {
            JsonObject user = users.get(key(me));
            if (!user.has("myRoomCallBridgeData")) {
                reply(exchange, 404, status(404, "Not Found"));
                return;
            }
            JsonObject reply = status(200, "OK");
            reply.addProperty("myRoomCallBridgeData", str(user, "myRoomCallBridgeData"));
            reply(exchange, 200, reply);
        } else if (p.size() >= 5 && p.get(2).equals("rooms")) {
            JsonObject room = rooms.get(key(p.get(3)));
            if (room == null) {
                reply(exchange, 404, status(404, "Not Found"));
            } else if (p.size() == 5 && p.get(4).equals("config") && method.equals("GET")) {
                String roomId = query.get("roomId");
                if (roomId != null && !roomId.isEmpty() && !roomId.equalsIgnoreCase(str(room, "roomJid"))
                        && !roomId.equalsIgnoreCase(str(room, "roomId"))) {
                    reply(exchange, 404, status(404, "Not Found"));
                    return;
                }
                JsonObject reply = status(200, "OK");
                reply.add("config", room.get("config"));
                reply(exchange, 200, reply);
            } else if (p.size() == 6 && p.get(4).equals("config") && method.equals("PUT")) {
                if (!isUser(str(room, "owner"), me)) {
                    reply(exchange, 403, status(403, "Only the owner configures a room"));
                    return;
                }
                room.add("config", body);
                reply(exchange, 200, status(200, "Config set"));
            } else if (p.size() == 6 && p.get(4).equals("requests") && method.equals("POST")) {
                addRequest(room, p.get(5), me);
                reply(exchange, 200, status(200, "Request sent"));
            } else if (p.size() == 9 && p.get(4).equals("requests") && p.get(6).equals("subscribers")
                    && method.equals("POST")) {
                answerRequest(exchange, room, me, p.get(5), p.get(7), p.get(8).equals("accept"));
            } else {
                reply(exchange, 404, status(404, "Unknown path"));
            }
        } else if (p.size() == 4 && p.get(3).equals("rooms") && method.equals("POST")) {
            createRoom(exchange, me, body);
        } else if (p.size() == 4 && p.get(3).equals("rooms") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject room : rooms.values()) {
                if (isParticipant(room, me)) {
                    list.add(str(room, "roomJid"));
                }
            }
            JsonObject reply = status(200, "OK");
            reply.add("rooms", list);
            reply(exchange, 200, reply);
        } else if (p.size() == 4 && p.get(3).equals("queue") && method.equals("GET")) {
            JsonArray queue = new JsonArray();
            for (JsonObject room : rooms.values()) {
                if (isUser(str(room, "owner"), me)) {
                    queue.addAll(room.getAsJsonArray("requests"));
                }
            }
            JsonObject reply = status(200, "OK");
            reply.add("queue", queue);
            reply(exchange, 200, reply);
        } else if (p.size() >= 5 && p.get(3).equals("rooms")) {
            JsonObject room = rooms.get(key(p.get(4)));
            if (room == null) {
                reply(exchange, 404, status(404, "Not Found"));
            } else if (p.size() == 6 && p.get(5).equals("join") && method.equals("POST")) {
                joinRoom(exchange, room, me);
            } else if (p.size() == 5 && method.equals("DELETE")) {
                removeParticipant(room, me);
                reply(exchange, 200, status(200, "Left"));
            } else if (p.size() == 6 && p.get(5).equals("participants") && method.equals("GET")) {
                JsonArray list = new JsonArray();
                for (JsonElement jid : room.getAsJsonArray("participants")) {
                    list.add(participant(room, jid.getAsString()));
                }
                JsonObject reply = status(200, "OK");
                reply.add("participants", list);
                reply(exchange, 200, reply);
            } else if (p.size() == 8 && p.get(5).equals("requests") && method.equals("POST")) {
                String requester = null;
                for (JsonElement request : room.getAsJsonArray("requests")) {
                    if (str(request.getAsJsonObject(), "iqId").equals(p.get(6))) {
                        requester = str(request.getAsJsonObject(), "nick");
                    }
                }
                answerRequest(exchange, room, me, p.get(6), requester, p.get(7).equals("accept"));
            } else {
                reply(exchange, 404, status(404, "Unknown path"));
            }
        } else {
            reply(exchange, 404, status(404, "Unknown path"));
        }
    }

    /**
     * The room jid is made from the owner's name: "alice@example.com" gets
     * "alice-room@conference.example.com", then "alice-room2@…" and so on.
     */
    private void createRoom(HttpExchange exchange, String me, JsonObject body) throws IOException {
        String local = bare(me).contains("@") ? bare(me).substring(0, bare(me).indexOf('@')) : bare(me);
        String domain = bare(me).contains("@") ? bare(me).substring(bare(me).indexOf('@') + 1) : "localhost";
        String jid = local + "-room@conference." + domain;
        for (int n = 2; rooms.containsKey(key(jid)); n++) {
            jid = local + "-room" + n + "@conference." + domain;
        }
        JsonObject room = new JsonObject();
        room.addProperty("roomJid", jid);
        room.addProperty("owner", bare(me));
        room.addProperty("name", (str(body, "firstName") + " " + str(body, "lastName")).trim());
        room.addProperty("phoneId", str(body, "phoneId"));
        room.addProperty("persistent", body.has("persistent") && body.get("persistent").getAsBoolean());
        room.add("config", new JsonObject());
        JsonArray participants = new JsonArray();
        participants.add(bare(me));
        room.add("participants", participants);
        room.add("requests", new JsonArray());
        rooms.put(key(jid), room);
        JsonObject reply = status(200, "Room created");
        reply.addProperty("roomJid", jid);
        reply(exchange, 200, reply);
    }

    /**
     * A room whose config asks for approval queues everyone but the owner.
     */
    private void joinRoom(HttpExchange exchange, JsonObject room, String me) throws IOException {
        JsonObject config = room.getAsJsonObject("config");
        boolean approval = config.has("joinRequiresApproval") && config.get("joinRequiresApproval").getAsBoolean();
        if (approval && !isUser(str(room, "owner"), me) && !isParticipant(room, me)) {
            addRequest(room, "q" + nextId++, me);
            reply(exchange, 202, status(202, "Waiting for approval"));
            return;
        }
        if (!isParticipant(room, me)) {
            room.getAsJsonArray("participants").add(bare(me));
        }
        reply(exchange, 200, status(200, "Joined"));
    }

    private void addRequest(JsonObject room, String iqId, String nick) {
        JsonObject request = new JsonObject();
        request.addProperty("iqId", iqId);
        request.addProperty("roomJid", str(room, "roomJid"));
        request.addProperty("nick", bare(nick));
        request.addProperty("time", System.currentTimeMillis());
        room.getAsJsonArray("requests").add(request);
    }

    private void answerRequest(HttpExchange exchange, JsonObject room, String me, String iqId, String requester,
                               boolean accept) throws IOException {
        if (!isUser(str(room, "owner"), me)) {
            reply(exchange, 403, status(403, "Only the owner answers requests"));
            return;
        }
        JsonArray requests = room.getAsJsonArray("requests");
        JsonObject answered = null;
        for (JsonElement request : requests) {
            if (str(request.getAsJsonObject(), "iqId").equals(iqId)) {
                answered = request.getAsJsonObject();
            }
        }
        if (answered == null) {
            reply(exchange, 404, status(404, "Not Found"));
            return;
        }
        requests.remove(answered);
        String who = requester != null ? requester : str(answered, "nick");
        if (accept && !isParticipant(room, who)) {
            room.getAsJsonArray("participants").add(bare(who));
        }
        reply(exchange, 200, status(200, accept ? "Accepted" : "Rejected"));
    }

    private JsonObject participant(JsonObject room, String jid) {
        JsonObject user = users.get(key(jid));
        JsonObject participant = new JsonObject();
        participant.addProperty("firstName", user != null
                ? (str(user, "firstname") + " " + str(user, "lastname")).trim() : bare(jid));
        participant.addProperty("nickname", bare(jid));
        participant.addProperty("phoneId", user != null ? str(user, "primaryphonenumber") : "");
        participant.addProperty("affiliation", isUser(str(room, "owner"), jid) ? "owner" : "member");
        return participant;
    }

    private boolean isParticipant(JsonObject room, String jid) {
        for (JsonElement participant : room.getAsJsonArray("participants")) {
            if (isUser(participant.getAsString(), jid)) {
                return true;
            }
        }
        return false;
    }

    private void removeParticipant(JsonObject room, String jid) {
        JsonArray participants = room.getAsJsonArray("participants");
        for (int i = participants.size() - 1; i >= 0; i--) {
            if (isUser(participants.get(i).getAsString(), jid)) {
                participants.remove(i);
            }
        }
    }

    // Subscribers

    private void subscribers(HttpExchange exchange, String method, List<String> p, Map<String, String> query,
                             JsonObject body) throws IOException {
        if (p.size() == 2 && method.equals("POST")) {
            String type = str(body, "searchType");
            JsonArray found = new JsonArray();
            boolean any = false;
            for (JsonElement id : array(body, "ids")) {
                JsonObject user = findSubscriber(type, id.getAsString());
                if (user != null) {
                    found.add(subscriber(user));
                    any = true;
                } else {
                    JsonObject missing = new JsonObject();
                    missing.addProperty("message", "Not Found");
                    if ("EMAIL".equals(type)) {
                        JsonObject ci = new JsonObject();
                        ci.addProperty("email", id.getAsString());
                        missing.add("ciDetails", ci);
                    }
                    found.add(missing);
                }
            }
            reply(exchange, any ? 200 : 404, found);
        } else if (p.size() == 2 && method.equals("GET")) {
            String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).replace("*", "");
            List<JsonObject> matches = new ArrayList<>();
            for (JsonObject user : users.values()) {
                for (String field : new String[]{"firstname", "lastname", "primaryphonenumber", "extension", "emailAddress"}) {
                    if (str(user, field).toLowerCase(Locale.ROOT).contains(text)) {
                        matches.add(user);
                        break;
                    }
                }
            }
            String sortField = "lastName".equalsIgnoreCase(query.get("sortBy")) ? "lastname" : "firstname";
            matches.sort(Comparator.comparing(u -> str(u, sortField).toLowerCase(Locale.ROOT)));
            int start = Math.max((int) number(query.get("start")), 1);
            int results = query.containsKey("results") ? (int) number(query.get("results")) : 50;
            JsonArray page = new JsonArray();
            for (int i = start - 1; i < matches.size() && i < start - 1 + results; i++) {
                page.add(subscriber(matches.get(i)));
            }
            exchange.getResponseHeaders().add("X-Total-Count", String.valueOf(matches.size()));
            reply(exchange, 200, page);
        } else if (p.size() == 4 && p.get(3).equals("roomurl") && method.equals("GET")) {
            JsonObject user = findSubscriber("USERID", p.get(2));
            if (user == null || !user.has("roomUrl")) {
                reply(exchange, 404, status(404, "Not Found"));
                return;
            }
            byte[] url = str(user, "roomUrl").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, url.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(url);
            }
        } else {
            reply(exchange, 404, status(404, "Unknown path"));
        }
    }

    /**
     * EMAIL matches the e-mail address or the CI e-mail, IMP the IMP id, USERID the user id or
     * the user name.
     */
    private JsonObject findSubscriber(String type, String id) {
        for (JsonObject user : users.values()) {
            boolean match;
            if ("EMAIL".equals(type)) {
                match = id.equalsIgnoreCase(str(user, "emailAddress")) || (user.has("ciDetails")
                        && id.equalsIgnoreCase(str(user.getAsJsonObject("ciDetails"), "email")));
            } else if ("IMP".equals(type)) {
                match = id.equalsIgnoreCase(str(user, "impid"));
            } else {
                match = id.equalsIgnoreCase(str(user, "bwuserid")) || id.equalsIgnoreCase(str(user, "username"));
            }
            if (match) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject subscriber(JsonObject user) {
        JsonObject subscriber = new JsonObject();
        for (String field : new String[]{"impid", "bwuserid", "firstname", "lastname", "emailAddress", "extension",
                "primaryphonenumber", "ciDetails"}) {
            if (user.has(field)) {
                subscriber.add(field, user.get(field));
            }
        }
        return subscriber;
    }

    // Helpers

    private JsonObject signedInUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        JsonObject user = users.get(key(pair.substring(0, colon)));
        if (user == null || !user.has("password") || !str(user, "password").equals(pair.substring(colon + 1))) {
            return null;
        }
        return user;
    }

    /**
     * True when jid, with or without a "/resource", is the given user.
     */
    private static boolean isUser(String jid, String user) {
        return !jid.isEmpty() && key(bare(jid)).equals(key(bare(user)));
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static String key(String jid) {
        return bare(jid).toLowerCase(Locale.ROOT);
    }

    private static boolean is(List<String> p, String... pattern) {
        if (p.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static void copy(JsonObject from, String field, JsonObject to, String as) {
        if (from.has(field) && !from.get(field).isJsonNull()) {
            to.add(as, from.get(field));
        }
    }

    private static JsonArray array(JsonObject object, String field) {
        return object.has(field) && object.get(field).isJsonArray() ? object.getAsJsonArray(field) : new JsonArray();
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static long number(String value) {
        try {
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("status", status);
        return reply;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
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

    private static void reply(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
