/*
 * Stand-in for the app's API server and its sign-in provider, which can't be had here: a small
 * in-memory HTTP server on this machine. It answers the endpoints of the app's two Retrofit
 * interfaces (auth, auth/token, user, content, sync/static, sync/pull, sync/push, devices,
 * analytics/batch), the badge image the content names (images/badge.png), and the provider's
 * authorization and token endpoints (oauth/authorize, oauth/token). Content comes from content.json beside this file; challenge days there are given
 * as offsets from today. Start it by itself with main(port).
 */
package gov.weltevel.startsimple.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ApiServer {
    public static final int DEFAULT_PORT = 8765;
    /** The data collections a user's sync pulls and pushes. */
    private static final String[] COLLECTIONS = {"selections", "completions", "earnings", "progressions", "activities", "favorites"};
    private static final int TOKEN_SECONDS = 3600;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final JsonObject content;

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> userIdsBySub = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> accessTokenExpiry = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> providerCodes = new HashMap<>();
    private final Map<String, String> providerTokens = new HashMap<>();
    private final Map<String, Map<String, Map<String, JsonObject>>> rows = new HashMap<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> analyticsEvents = new ArrayList<>();

    public ApiServer(int port) throws IOException {
        content = JsonParser.parseString(new String(Files.readAllBytes(contentFile()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    /** Relative to the project folder, where the runs start. */
    private static Path contentFile() {
        return Paths.get("stubs", "server", "content.json");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /* WHAT THE SERVER HOLDS, for the runs that check it */

    public synchronized JsonObject user(String id) {
        return users.get(id);
    }

    public synchronized List<JsonObject> rows(String userId, String collection) {
        return new ArrayList<>(rows.getOrDefault(userId, new HashMap<>()).getOrDefault(collection, new HashMap<>()).values());
    }

    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices);
    }

    public synchronized List<JsonObject> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    /** Every access token given so far stops working, as after its time runs out. */
    public synchronized void expireAccessTokens() {
        accessTokenExpiry.replaceAll((token, expiry) -> 0L);
    }

    /* REQUESTS */

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                route(exchange, method, path, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void route(HttpExchange exchange, String method, String path, String body) throws IOException {
        switch (method + " " + path) {
            case "GET oauth/authorize":
                authorize(exchange);
                return;
            case "POST oauth/token":
                send(exchange, 200, providerToken(form(body)));
                return;
            case "POST auth":
                send(exchange, 200, authenticate(json(body)));
                return;
            case "POST auth/token":
                send(exchange, 200, refresh(json(body)));
                return;
            case "GET content":
                send(exchange, 200, content());
                return;
            case "POST devices":
                send(exchange, 200, device(json(body)));
                return;
            case "GET images/badge.png":
                sendImage(exchange, Paths.get("stubs", "server", path));
                return;
            case "POST analytics/batch":
                for (JsonElement event : json(body).getAsJsonArray("batch")) analyticsEvents.add(event.getAsJsonObject());
                JsonObject answer = new JsonObject();
                answer.addProperty("message", "ok");
                send(exchange, 200, answer);
                return;
            default:
                break;
        }
        String userId = authorizedUser(exchange);
        if (userId == null) {
            send(exchange, 401, error("unauthorized"));
            return;
        }
        switch (method + " " + path) {
            case "GET user":
                send(exchange, 200, users.get(userId));
                break;
            case "DELETE user":
                deleteUser(userId);
                send(exchange, 204, null);
                break;
            case "POST sync/static":
                send(exchange, 200, syncStatic(userId, json(body)));
                break;
            case "POST sync/pull":
                send(exchange, 200, syncPull(userId, json(body)));
                break;
            case "POST sync/push":
                send(exchange, 200, syncPush(userId, json(body)));
                break;
            default:
                send(exchange, 404, error("no such endpoint: " + method + " " + path));
        }
    }

    /* THE SIGN-IN PROVIDER */

    /** Signs the account named by login_hint in at once and sends the browser back with a code. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String sub = query.getOrDefault("login_hint", "user-1");
        String code = UUID.randomUUID().toString();
        providerCodes.put(code, sub);
        String location = query.get("redirect_uri") + "?code=" + code
                + (query.containsKey("state") ? "&state=" + query.get("state") : "");
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, null);
    }

    private JsonObject providerToken(Map<String, String> form) {
        // Only the code is checked, and a code works once; grant_type, client_id, redirect_uri and
        // any code_verifier in the form are ignored, where an OAuth 2.0 token endpoint checks
        // them, and an unknown code gets a 400 whose body has a message field rather than the
        // standard error field.
        String sub = providerCodes.remove(form.get("code"));
        if (sub == null) throw new IllegalArgumentException("invalid_grant");
        String token = UUID.randomUUID().toString();
        // The provider token is kept with no expiry, so it still works for POST auth after the
        // expires_in it reports has passed, unlike an OAuth provider, whose access token stops
        // working after that many seconds.
        providerTokens.put(token, sub);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_SECONDS);
        return answer;
    }

    /* AUTH */

    private JsonObject authenticate(JsonObject request) {
        String sub = providerTokens.get(request.get("access_token").getAsString());
        if (sub == null) throw new IllegalArgumentException("unknown sign-in token");
        String userId = userIdsBySub.get(sub);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            JsonObject user = new JsonObject();
            user.addProperty("id", userId);
            user.addProperty("sub", sub);
            user.addProperty("email", sub + "@example.org");
            user.addProperty("given_name", "Sam");
            user.addProperty("family_name", "Lee");
            user.addProperty("created_at", now());
            user.addProperty("updated_at", now());
            users.put(userId, user);
            userIdsBySub.put(sub, userId);
        }
        return tokens(userId);
    }

    private JsonObject refresh(JsonObject request) {
        String userId = refreshTokens.get(request.get("refresh_token").getAsString());
        if (userId == null) throw new IllegalArgumentException("unknown refresh token");
        return tokens(userId);
    }

    private JsonObject tokens(String userId) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        accessTokenExpiry.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        refreshTokens.put(refresh, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("expires_in", TOKEN_SECONDS);
        return answer;
    }

    private String authorizedUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring("Bearer ".length());
        Long expiry = accessTokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) return null;
        String userId = accessTokens.get(token);
        return users.containsKey(userId) ? userId : null;
    }

    private void deleteUser(String userId) {
        users.remove(userId);
        userIdsBySub.values().removeIf(userId::equals);
        rows.remove(userId);
        accessTokens.values().removeIf(userId::equals);
        refreshTokens.values().removeIf(userId::equals);
    }

    /* CONTENT AND SYNC */

    /**
     * The content file, with each challenge's day offsets turned into days from today and image
     * paths into addresses on this server.
     */
    private JsonObject content() {
        JsonObject answer = content.deepCopy();
        for (JsonElement element : answer.getAsJsonArray("badges")) {
            JsonObject badge = element.getAsJsonObject();
            for (String field : new String[]{"image_url", "incomplete_image_url"}) {
                badge.addProperty(field, "http://127.0.0.1:" + port() + "/" + badge.get(field).getAsString());
            }
        }
        for (JsonElement element : answer.getAsJsonArray("challenges")) {
            JsonObject challenge = element.getAsJsonObject();
            for (String field : new String[]{"starts_on", "ends_on"}) {
                JsonElement offset = challenge.remove(field + "_offset_days");
                challenge.addProperty(field, LocalDate.now().plusDays(offset.getAsLong()).toString());
            }
        }
        return answer;
    }

    private JsonObject syncStatic(String userId, JsonObject request) {
        JsonObject data = content();
        JsonObject answer = new JsonObject();
        answer.add("id", request.get("id"));
        answer.add("user", users.get(userId));
        answer.add("goals", data.get("goals"));
        answer.add("tips", new JsonArray());
        answer.add("badge_groups", data.get("badge_groups"));
        answer.add("badges", data.get("badges"));
        answer.add("challenges", data.get("challenges"));
        answer.add("challenge_reminders", new JsonArray());
        answer.add("settings", data.get("settings"));
        answer.add("updated_at", request.get("updated_at"));
        answer.addProperty("timestamp", now());
        answer.addProperty("next_page", 0);
        return answer;
    }

    /** The user and their rows changed since the request's updated_at (all of them without one). */
    private JsonObject syncPull(String userId, JsonObject request) {
        JsonElement since = request.get("updated_at");
        JsonObject answer = new JsonObject();
        answer.add("id", request.get("id"));
        answer.add("user", users.get(userId));
        for (String collection : COLLECTIONS) {
            JsonArray changed = new JsonArray();
            for (JsonObject row : rows(userId, collection)) {
                if (since == null || since.isJsonNull()
                        || row.get("updated_at").getAsString().compareTo(since.getAsString()) > 0) {
                    changed.add(row);
                }
            }
            answer.add(collection, changed);
        }
        answer.add("updated_at", since);
        answer.addProperty("timestamp", now());
        answer.addProperty("next_page", 0);
        return answer;
    }

    /** Keeps the rows it gets, stamped now, and answers them as accepted. */
    private JsonObject syncPush(String userId, JsonObject request) {
        JsonObject user = users.get(userId);
        JsonObject sent = request.getAsJsonObject("user");
        if (sent != null) {
            for (String field : new String[]{"email", "given_name", "family_name", "quiz_code", "applied_quiz_code"}) {
                if (sent.has(field)) user.add(field, sent.get(field));
            }
            user.addProperty("updated_at", now());
        }
        JsonObject answer = new JsonObject();
        answer.add("id", request.get("id"));
        answer.add("user", user);
        Map<String, Map<String, JsonObject>> userRows = rows.computeIfAbsent(userId, key -> new HashMap<>());
        for (String collection : COLLECTIONS) {
            JsonArray success = new JsonArray();
            JsonArray items = request.getAsJsonArray(collection);
            if (items != null) {
                for (JsonElement item : items) {
                    JsonObject row = item.getAsJsonObject();
                    row.addProperty("updated_at", now());
                    userRows.computeIfAbsent(collection, key -> new LinkedHashMap<>()).put(row.get("id").getAsString(), row);
                    success.add(row);
                }
            }
            JsonObject result = new JsonObject();
            result.add("success", success);
            result.add("error", new JsonArray());
            answer.add(collection, result);
        }
        answer.add("updated_at", request.get("updated_at"));
        answer.addProperty("timestamp", now());
        return answer;
    }

    private JsonObject device(JsonObject device) {
        device.addProperty("id", UUID.randomUUID().toString());
        devices.add(device);
        return device;
    }

    /* HTTP */

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
        }
        return text.toString();
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static void sendImage(HttpExchange exchange, Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
