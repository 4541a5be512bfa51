/*
 * Talks to the forum server of each forum module and keeps one ForumSession per module id. Each
 * public call goes through call, which builds the URL from the module's data plus a path, sends
 * the stored cookie, token and guest key as headers, and turns the JSON reply into an ApiResult.
 * as repackages that result with a typed payload, parse fills entity objects from JSON by field
 * name, and list picks one string out of each entry of "items". The cookie and token are shared by
 * all modules, and currentModuleId follows the last getSession.
 */
package com.wellaren.manager;

import android.net.Uri;

import com.wellaren.context.ForumTypes;
import com.wellaren.data.DataManager;
import com.wellaren.entity.ProfileRow;
import com.wellaren.entity.forum.ForumConfig;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.entity.forum.ForumUser;
import com.wellaren.entity.forum.ForumUserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum account of each forum module, kept with its forum server over HTTP. The server answers
 * each call with a JSON object holding "message" and, on success, "data"; the module's data is the
 * forum's URL.
 */
public final class AccountStore {
    /** A call's outcome: whether it worked, its payload and the server's message. */
    public static final class ApiResult<T> {
        /**
         * True only for HTTP 200.
         */
        public boolean success;
        /**
         * Null whenever success is false.
         */
        public T data;
        /**
         * The reply's "message", or null when it has none.
         */
        public String message;
    }

    /** The signed-in member's session cookie and token; sign-out clears both. */
    public String cookies;
    /**
     * Set by a successful sign-in or sign-up and then sent with every request as X-Token.
     */
    public String token;

    private final DataManager dataManager;
    /**
     * Keyed by module id; getSession creates each entry on first use, so a session object is never
     * replaced.
     */
    private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
    /** The forum that signIn talks to: the one last asked for. */
    private long currentModuleId;

    public AccountStore(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * synchronized guards the map; every call also makes this module the one signIn uses.
     */
    public synchronized ForumSession getSession(long moduleId) {
        currentModuleId = moduleId;
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        return session;
    }

    /**
     * Unlike ForumSession.isSignedIn, this reads the shared token, not any one module's member.
     */
    public boolean isSignedIn() {
        return token != null;
    }

    public ApiResult<ForumConfig> loadConfig(long moduleId) throws IOException, JSONException {
        ApiResult<JSONObject> result = call(moduleId, "GET", "config", null);
        if (result.success) {
            getSession(moduleId).config = parse(result.data, new ForumConfig());
        }
        // On failure this returns whatever config the session already had, possibly null, with
        // success false.
        return as(result, getSession(moduleId).config);
    }

    /** Starts a guest session, whose key the statistics call sends. */
    public ApiResult<String> initSession(long moduleId) throws IOException, JSONException {
        ApiResult<JSONObject> result = call(moduleId, "POST", "session", null);
        if (result.success) {
            // Stored in the session, from which call sends it as X-Api-Key on every later request
            // to this module.
            getSession(moduleId).apiKey = result.data.getString("apiKey");
        }
        return as(result, getSession(moduleId).apiKey);
    }

    /**
     * No module id is passed, so this reaches whichever module getSession saw last.
     */
    public ApiResult<ForumUser> signIn(String userName, String password) throws IOException, JSONException {
        return authenticate(currentModuleId, "signin", userName, password);
    }

    public ApiResult<ForumUser> signUp(long moduleId, String userName, String password) throws IOException, JSONException {
        return authenticate(moduleId, "signup", userName, password);
    }

    private ApiResult<ForumUser> authenticate(long moduleId, String path, String userName, String password)
            throws IOException, JSONException {
        // Sent as a JSON body, so call adds the Content-Type header and a POST body.
        JSONObject body = new JSONObject().put("userName", userName).put("password", password);
        ApiResult<JSONObject> result = call(moduleId, "POST", path, body);
        if (!result.success) {
            return as(result, null);
        }
        // The token is stored before the member is parsed; a reply whose "data" lacks "token" or
        // "user" throws JSONException.
        token = result.data.getString("token");
        return as(result, parse(result.data.getJSONObject("user"), new ForumUser()));
    }

    /** Ends the member's session on the server; false when the server could not do so. */
    public boolean signOut(long moduleId) {
        try {
            // Any exception counts as false.
            return call(moduleId, "POST", "signout", null).success;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Asks the server who is signed in, and keeps the answer in the session (null for a guest). */
    public ApiResult<ForumUser> loadUser(long moduleId) throws IOException, JSONException {
        ApiResult<JSONObject> result = call(moduleId, "GET", "me", null);
        // A failed call also clears the stored member, so an error reads as a guest.
        getSession(moduleId).user = result.success ? parse(result.data, new ForumUser()) : null;
        return as(result, getSession(moduleId).user);
    }

    public ApiResult<ForumUserProfile> getUserProfile(long moduleId, String userName, String userId)
            throws IOException, JSONException {
        // Both parameters are always sent; a null one goes as an empty value, for example
        // "profile?name=&id=42".
        ApiResult<JSONObject> result = call(moduleId, "GET", "profile?" + query("name", userName) + "&" + query("id", userId), null);
        if (!result.success) {
            return as(result, null);
        }
        ForumUserProfile profile = parse(result.data, new ForumUserProfile());
        // parse skips list fields, so the custom rows are read here, each from its own JSON
        // object.
        JSONArray fields = result.data.optJSONArray("customFields");
        if (fields != null) {
            profile.customFields = new ArrayList<ProfileRow>();
            for (int i = 0; i < fields.length(); i++) {
                profile.customFields.add(parse(fields.getJSONObject(i), new ProfileRow()));
            }
        }
        return as(result, profile);
    }

    public ApiResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        ApiResult<JSONObject> result = call(moduleId, "GET", "statistics", null);
        // The statistics carry the guest key only when initSession ran first for this module.
        return as(result, result.success ? parse(result.data, new ForumStatistics()) : null);
    }

    public ApiResult<List<String>> getPeople(long moduleId) throws IOException, JSONException {
        // Each person's "displayName" becomes one row.
        return list(call(moduleId, "GET", "people", null), "displayName");
    }

    public ApiResult<List<String>> getMessages(long moduleId) throws IOException, JSONException {
        return list(call(moduleId, "GET", "messages", null), "subject");
    }

    public ApiResult<List<String>> getConversations(long moduleId) throws IOException, JSONException {
        return list(call(moduleId, "GET", "conversations", null), "title");
    }

    public ApiResult<List<String>> searchTopics(long moduleId, String query) throws IOException, JSONException {
        return list(call(moduleId, "GET", "search?" + query("q", query), null), "title");
    }

    /** The topics that a member started or replied to; with no name and id, the signed-in member's. */
    public ApiResult<List<String>> getUserTopics(long moduleId, String userName, String userId, ForumTypes.DisplayMode mode)
            throws IOException, JSONException {
        // mode.name() throws NullPointerException for a null mode, before any request is made.
        return list(call(moduleId, "GET", "topics?" + query("name", userName) + "&" + query("id", userId) + "&"
                + query("mode", mode.name()), null), "title");
    }

    private static String query(String name, String value) {
        // Uri.encode escapes the value, so "a b" becomes "q=a%20b"; null becomes "q=".
        return value == null ? name + "=" : name + "=" + Uri.encode(value);
    }

    private ApiResult<JSONObject> call(long moduleId, String method, String path, JSONObject body)
            throws IOException, JSONException {
        // The path is appended to the module's URL as it stands, so that URL must end where the
        // path begins; an unknown module id makes getModule return null and this line throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(dataManager.getModule(moduleId).getData() + path).openConnection();
        connection.setRequestMethod(method);
        // Each of these limits is ten seconds; reaching one throws a SocketTimeoutException to the
        // caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        if (token != null) {
            connection.setRequestProperty("X-Token", token);
        }
        // This getSession also sets currentModuleId to the module being called.
        String apiKey = getSession(moduleId).apiKey;
        if (apiKey != null) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        try {
            ApiResult<JSONObject> result = new ApiResult<JSONObject>();
            // getResponseCode sends the request; any status but 200, including other 2xx codes,
            // reads the error stream below.
            result.success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Only the name=value part before the first ";" is kept, dropping attributes such
                // as Path; it replaces the stored cookie for all modules.
                cookies = cookie.split(";")[0];
            }
            InputStream in = result.success ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            // optString with a null fallback keeps an absent message null rather than an empty
            // string.
            result.message = json.optString("message", null);
            result.data = json.optJSONObject("data");
            return result;
        } finally {
            // In finally so the connection is released even when reading or parsing throws.
            connection.disconnect();
        }
    }

    /**
     * Copies success and message from a result of any payload type and sets the typed data.
     */
    private static <T> ApiResult<T> as(ApiResult<?> from, T data) {
        ApiResult<T> result = new ApiResult<T>();
        result.success = from.success;
        result.message = from.message;
        result.data = data;
        return result;
    }

    /**
     * For label "title", items [{"title":"A"},{"title":"B"}] give ["A","B"]; an item without the
     * label throws JSONException.
     */
    private static ApiResult<List<String>> list(ApiResult<JSONObject> result, String label) throws JSONException {
        if (!result.success) {
            return as(result, null);
        }
        JSONArray items = result.data.getJSONArray("items");
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            labels.add(items.getJSONObject(i).getString(label));
        }
        return as(result, labels);
    }

    /** Sets each public String, Boolean, Integer, Long and Date field of the target from the same name in the JSON. */
    private static <T> T parse(JSONObject json, T target) throws JSONException {
        // getFields lists public fields only; types outside the five handled ones, such as List,
        // are left untouched.
        for (Field field : target.getClass().getFields()) {
            String name = field.getName();
            // isNull is true both for a missing key and for a JSON null, so such a field keeps its
            // current value.
            if (json.isNull(name)) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (type == String.class) {
                    field.set(target, json.getString(name));
                } else if (type == Boolean.class) {
                    field.set(target, json.getBoolean(name));
                } else if (type == Integer.class) {
                    field.set(target, json.getInt(name));
                } else if (type == Long.class) {
                    field.set(target, json.getLong(name));
                } else if (type == Date.class) {
                    // The JSON number is read as milliseconds since the epoch.
                    field.set(target, new Date(json.getLong(name)));
                }
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return target;
    }
}
