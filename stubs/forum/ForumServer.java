package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the forum server, which can't be had here: a JSON server on the JDK's HTTP server
 * that answers the app's AccountStore at http://localhost:PORT/forum/ from its data file and its
 * live sessions. Each answer is {"message": ..., "data": ...}; a refusal has a 4xx status.
 * A member's session is the "sid" cookie together with the "X-Token" header given at sign-in; a
 * guest session is an "X-Api-Key".
 */
public final class ForumServer {
    public static final int PORT = 8765;

    private final HttpServer server;
    private final JSONObject settings;
    private final JSONArray members;
    private final JSONArray topics;
    private final JSONArray messages;
    private final JSONArray conversations;
    /** Member sessions: sid to {token, userId}. */
    private final Map<String, String[]> sessions = new HashMap<String, String[]>();
    /** Guest sessions: apiKey to the member who started it, or "" for a guest. */
    private final Map<String, String> apiKeys = new HashMap<String, String>();

    public ForumServer(int port, String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
        settings = data.getJSONObject("settings");
        members = data.getJSONArray("members");
        topics = data.getJSONArray("topics");
        messages = data.getJSONArray("messages");
        conversations = data.getJSONArray("conversations");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/forum/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception ex) {
                ex.printStackTrace();
                reply(exchange, 500, "Server error: " + ex, null);
            }
        });
    }

    public ForumServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The forum's settings, which can be changed while the server runs. */
    public JSONObject settings() {
        return settings;
    }

    public static void main(String[] args) throws Exception {
        new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
                args.length > 1 ? args[1] : "stubs/forum/forum-data.json").start();
        System.out.println("Forum stand-in at http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/forum/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().substring("/forum/".length());
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String sid = sessionId(exchange);
        JSONObject member = sid == null ? null : findMember("userId", sessions.get(sid)[1]);
        if (member != null) {
            member.put("lastActivity", System.currentTimeMillis());
        }
        boolean guest = member == null;

        switch (path) {
            case "config":
                reply(exchange, 200, null, settings);
                return;
            case "session": {
                String apiKey = UUID.randomUUID().toString();
                apiKeys.put(apiKey, guest ? "" : member.getString("userId"));
                reply(exchange, 200, null, new JSONObject().put("apiKey", apiKey));
                return;
            }
            case "signin":
            case "signup": {
                JSONObject body = readBody(exchange);
                String userName = body.optString("userName").trim();
                String password = body.optString("password");
                if (path.equals("signup") && !on("signUpEnabled")) {
                    reply(exchange, 403, "Sign-up is closed.", null);
                } else if (userName.isEmpty() || password.isEmpty()) {
                    reply(exchange, 400, "Enter your name and password.", null);
                } else if (path.equals("signup") && findMember("userName", userName) != null) {
                    reply(exchange, 409, "The name " + userName + " is taken.", null);
                } else {
                    JSONObject user = findMember("userName", userName);
                    if (path.equals("signup")) {
                        user = new JSONObject().put("userId", String.valueOf(members.length() + 1)).put("userName", userName)
                                .put("password", password).put("displayName", userName)
                                .put("registerDate", System.currentTimeMillis()).put("following", new JSONArray())
                                .put("customFields", new JSONArray());
                        members.put(user);
                    }
                    if (user == null || !user.getString("password").equals(password)) {
                        reply(exchange, 401, "Wrong name or password.", null);
                        return;
                    }
                    String newSid = UUID.randomUUID().toString();
                    String token = UUID.randomUUID().toString();
                    sessions.put(newSid, new String[]{token, user.getString("userId")});
                    user.put("lastActivity", System.currentTimeMillis());
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=" + newSid + "; Path=/forum/; HttpOnly");
                    reply(exchange, 200, null, new JSONObject().put("token", token).put("user", user(user)));
                }
                return;
            }
            case "signout":
                if (guest) {
                    reply(exchange, 401, "You are not signed in.", null);
                } else {
                    sessions.remove(sid);
                    reply(exchange, 200, null, null);
                }
                return;
            case "me":
                if (guest) {
                    reply(exchange, 401, "You are not signed in.", null);
                } else {
                    reply(exchange, 200, null, user(member));
                }
                return;
            case "profile": {
                JSONObject who = findMember(query);
                if (who == null) {
                    reply(exchange, 404, "There is no such member.", null);
                } else {
                    reply(exchange, 200, null, profile(who));
                }
                return;
            }
            case "statistics":
                statistics(exchange);
                return;
            case "people": {
                if (on("peopleHidden") || guest && !on("guestPeopleEnabled")) {
                    reply(exchange, 403, "The member list is hidden.", null);
                    return;
                }
                JSONArray items = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    items.put(user(members.getJSONObject(i)).put("displayName", members.getJSONObject(i).getString("displayName")));
                }
                reply(exchange, 200, null, new JSONObject().put("items", items));
                return;
            }
            case "messages":
            case "conversations": {
                if (guest || !on(path.equals("messages") ? "messageEnabled" : "conversationEnabled")) {
                    reply(exchange, 403, guest ? "You are not signed in." : "This forum has no " + path + ".", null);
                    return;
                }
                String userId = member.getString("userId");
                JSONArray source = path.equals("messages") ? messages : conversations;
                JSONArray items = new JSONArray();
                for (int i = 0; i < source.length(); i++) {
                    JSONObject item = source.getJSONObject(i);
                    if (userId.equals(item.optString("toId")) || item.has("participants") && contains(item.getJSONArray("participants"), userId)) {
                        items.put(item);
                    }
                }
                reply(exchange, 200, null, new JSONObject().put("items", items));
                return;
            }
            case "search": {
                if (guest && !on("guestSearchEnabled")) {
                    reply(exchange, 403, "Sign in to search.", null);
                    return;
                }
                String words = query.containsKey("q") ? query.get("q").toLowerCase() : "";
                JSONArray items = new JSONArray();
                for (int i = 0; i < topics.length(); i++) {
                    StringBuilder text = new StringBuilder(topics.getJSONObject(i).getString("title"));
                    JSONArray posts = topics.getJSONObject(i).getJSONArray("posts");
                    for (int p = 0; p < posts.length(); p++) {
                        text.append('\n').append(posts.getJSONObject(p).getString("body"));
                    }
                    if (!words.isEmpty() && text.toString().toLowerCase().contains(words)) {
                        items.put(topic(topics.getJSONObject(i)));
                    }
                }
                reply(exchange, 200, null, new JSONObject().put("items", items));
                return;
            }
            case "topics": {
                boolean anyone = query.containsKey("name") && !query.get("name").isEmpty()
                        || query.containsKey("id") && !query.get("id").isEmpty();
                JSONObject who = anyone ? findMember(query) : member;
                if (who == null) {
                    reply(exchange, 404, "There is no such member.", null);
                    return;
                }
                boolean startedBy = "StartedBy".equals(query.get("mode"));
                JSONArray items = new JSONArray();
                for (int i = 0; i < topics.length(); i++) {
                    JSONArray posts = topics.getJSONObject(i).getJSONArray("posts");
                    for (int p = startedBy ? 0 : 1; p < (startedBy ? 1 : posts.length()); p++) {
                        if (posts.getJSONObject(p).getString("authorId").equals(who.getString("userId"))) {
                            items.put(topic(topics.getJSONObject(i)));
                            break;
                        }
                    }
                }
                reply(exchange, 200, null, new JSONObject().put("items", items));
                return;
            }
            default:
                reply(exchange, 404, "Not found.", null);
        }
    }

    private void statistics(HttpExchange exchange) throws IOException, JSONException {
        String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
        if (apiKey == null || !apiKeys.containsKey(apiKey)) {
            reply(exchange, 401, "Start a session first.", null);
            return;
        }
        long posts = 0;
        Set<String> posters = new HashSet<String>();
        for (int i = 0; i < topics.length(); i++) {
            JSONArray topicPosts = topics.getJSONObject(i).getJSONArray("posts");
            posts += topicPosts.length();
            for (int p = 0; p < topicPosts.length(); p++) {
                posters.add(topicPosts.getJSONObject(p).getString("authorId"));
            }
        }
        Set<String> online = new HashSet<String>();
        for (String[] session : sessions.values()) {
            online.add(session[1]);
        }
        long guests = 0;
        for (String owner : apiKeys.values()) {
            guests += owner.isEmpty() ? 1 : 0;
        }
        reply(exchange, 200, null, new JSONObject().put("totalThreads", topics.length()).put("totalPosts", posts)
                .put("totalMembers", members.length()).put("activeMembers", posters.size())
                .put("totalOnline", online.size()).put("guestOnline", guests));
    }

    private JSONObject profile(JSONObject who) throws JSONException {
        String userId = who.getString("userId");
        int posts = 0;
        for (int i = 0; i < topics.length(); i++) {
            JSONArray topicPosts = topics.getJSONObject(i).getJSONArray("posts");
            for (int p = 0; p < topicPosts.length(); p++) {
                posts += topicPosts.getJSONObject(p).getString("authorId").equals(userId) ? 1 : 0;
            }
        }
        int followers = 0;
        for (int i = 0; i < members.length(); i++) {
            followers += contains(members.getJSONObject(i).getJSONArray("following"), userId) ? 1 : 0;
        }
        boolean online = false;
        for (String[] session : sessions.values()) {
            online |= session[1].equals(userId);
        }
        return user(who).put("displayName", who.getString("displayName")).put("isOnline", online)
                .put("lastActivity", who.opt("lastActivity")).put("registerDate", who.get("registerDate"))
                .put("postCount", posts).put("followingCount", who.getJSONArray("following").length())
                .put("followerCount", followers).put("customFields", who.getJSONArray("customFields"));
    }

    private JSONObject user(JSONObject member) throws JSONException {
        return new JSONObject().put("userId", member.getString("userId")).put("userName", member.getString("userName"))
                .put("avatarUrl", member.opt("avatarUrl"));
    }

    private JSONObject topic(JSONObject topic) throws JSONException {
        String authorId = topic.getJSONArray("posts").getJSONObject(0).getString("authorId");
        return new JSONObject().put("id", topic.getString("id")).put("title", topic.getString("title"))
                .put("author", findMember("userId", authorId).getString("displayName"));
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private boolean on(String setting) {
        return "1".equals(settings.optString(setting));
    }

    /** The member that the query's "name", or else its "id", names. */
    private JSONObject findMember(Map<String, String> query) throws JSONException {
        String name = query.get("name");
        return name != null && !name.isEmpty() ? findMember("userName", name) : findMember("userId", query.get("id"));
    }

    private JSONObject findMember(String key, String value) throws JSONException {
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString(key).equals(value)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** The live member session that the request's sid cookie and X-Token header name together, or null. */
    private String sessionId(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String token = exchange.getRequestHeaders().getFirst("X-Token");
        if (cookie == null || token == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair[0].equals("sid") && pair.length == 2 && sessions.containsKey(pair[1]) && sessions.get(pair[1])[0].equals(token)) {
                return pair[1];
            }
        }
        return null;
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String text = out.toString("UTF-8");
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void reply(HttpExchange exchange, int status, String message, Object data) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message).put("data", data);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        byte[] bytes = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
