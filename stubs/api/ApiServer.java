package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Shapelink REST API that the app's request classes (logic.request.**) call.
 * An HTTP server on the loopback interface; its data live in memory, seeded from seed.json, and
 * every answer is computed from them and from what the app posted. Every call but an image's
 * needs a user's token as "Authorization: Bearer <token>". Alone: see the README ("Stand-ins").
 */
public class ApiServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Keys of a notation that the server keeps itself, whatever a save sends. */
    private static final Set<String> OWN_KEYS = new HashSet<>(Arrays.asList("id", "user_id", "created_at", "comments", "pepps", "offline"));
    private static final String[][] IMPORTS = {{"workouts", "workout"}, {"weight_notations", "weight"},
            {"step_notations", "steps"}, {"nutrition_notations", "nutrition"}};

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private int nextId = 1000;

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    private interface View {
        JSONObject of(JSONObject item) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: the path's groups, the query, the body and the token's user. */
    private class Call {
        final HttpExchange exchange;
        final Matcher path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final JSONObject user;

        Call(HttpExchange exchange, Matcher path) throws Exception {
            this.exchange = exchange;
            this.path = path;
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            user = auth == null ? null : first("users", "token", auth.replaceFirst("^Bearer ", ""));
        }

        int myId() throws JSONException {
            return user.getInt("id");
        }

        String group(int i) {
            return path.group(i);
        }

        JSONObject json() throws JSONException {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        int number(String name, int fallback) {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
        }
    }

    public ApiServer(int port) throws Exception {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        addRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        // A user without a picture has one's address too (404 until uploaded): the app's image views load any user's "image"
        for (JSONObject user : objects(data.getJSONArray("users"))) {
            if (user.isNull("image")) {
                user.put("image", getBaseUrl() + "images/" + user.getInt("id"));
            }
        }
    }

    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the stand-in alone, on the port given (8080 if none, the app's default base URL). */
    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shapelink API stand-in at " + api.getBaseUrl());
    }

    private void addRoutes() {
        // account
        route("GET", "users/([\\w.]+)", c -> userAnswer(c, c.group(1).equals("me") ? c.user : user(c.group(1))));
        route("GET", "profile", c -> userAnswer(c, c.user));
        route("POST", "users/me/preferences", c -> {
            for (JSONObject pref : objects(c.json().getJSONArray("preferences"))) {
                c.user.getJSONObject("preferences").put(pref.getString("key"), pref.get("value"));
                if (Arrays.asList("firstname", "lastname", "email", "birth_date").contains(pref.getString("key"))) {
                    c.user.put(pref.getString("key"), pref.get("value"));
                }
            }
            return userAnswer(c, c.user);
        });
        route("DELETE", "users/me/connections/(\\w+)", c -> {
            c.user.getJSONObject("external_connections").remove(c.group(1));
            c.user.getJSONObject("preferences").put(c.group(1), false);
            return userAnswer(c, c.user);
        });
        route("POST", "users/me/image", c -> {
            images.put(String.valueOf(c.myId()), c.body);
            c.user.put("image", "http://" + c.exchange.getRequestHeaders().getFirst("Host") + "/api/images/" + c.myId());
            return userAnswer(c, c.user);
        });
        route("GET", "images/([\\w-]+)", c -> {
            if (!images.containsKey(c.group(1))) {
                throw new ApiError(404, "No image");
            }
            return images.get(c.group(1));
        });
        route("POST", "diary/images", c -> {
            String key = "notation-" + images.size();
            images.put(key, c.body);
            return new JSONObject().put("large_url", "http://" + c.exchange.getRequestHeaders().getFirst("Host") + "/api/images/" + key);
        });
        route("GET", "users/me/weights", c -> new JSONObject().put("weights", map(sorted(mine(c, "weight"), "date", false),
                n -> new JSONObject().put("date", n.get("date")).put("value", n.get("value")))));
        route("GET", "coaches", c -> new JSONObject().put("coaches", map(objects(data.getJSONArray("coaches")), coach -> {
            JSONObject view = copy(coach);
            view.getJSONObject("coach").put("user", shortUser(coach.getJSONObject("coach").getInt("user_id")));
            return view;
        })));

        // diary
        route("GET", "diary/getDay/([\\d-]+)", c -> {
            List<JSONObject> day = new ArrayList<>();
            for (JSONObject n : mine(c, null)) {
                String date = c.group(1);
                if (n.getString("notation_type").equals("injury")
                        ? n.getString("start_date").compareTo(date) <= 0 && n.getString("end_date").compareTo(date) >= 0
                        : date.equals(n.optString("date"))) {
                    day.add(notationView(n, c.user));
                }
            }
            return new JSONObject().put("date", c.group(1)).put("sent", System.currentTimeMillis()).put("diarynotations", new JSONArray(day));
        });
        route("GET", "diary/notations", c -> {
            String from = c.query.get("from");
            String to = c.query.get("to");
            String types = c.query.get("types");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject n : mine(c, null)) {
                String date = n.optString("date", n.optString("start_date"));
                if (n.optBoolean("planned") == Boolean.parseBoolean(c.query.get("planned"))
                        && (types == null || Arrays.asList(types.split(",")).contains(n.getString("notation_type")))
                        && (from == null || date.compareTo(from) >= 0) && (to == null || date.compareTo(to) <= 0)) {
                    found.add(n);
                }
            }
            return page(c, sorted(found, "date", true), "diarynotations", c.number("limit", 20),
                    n -> new JSONObject().put("type", n.getString("notation_type")).put("data", notationView(n, c.user)));
        });
        route("POST", "diary/notations", c -> save(c, c.json()));
        route("POST", "diary/workouts", c -> save(c, c.json().put("notation_type", "workout")));
        route("DELETE", "diary/notations/(\\w+)", c -> {
            JSONObject n = own(c, c.group(1));
            remove(data.getJSONArray("notations"), n);
            return new JSONObject().put("deleted", n.get("id"));
        });
        route("GET", "v2_workout/(\\w+)/(\\w+)", c -> {
            JSONObject n = find("notations", c.group(2), "notation");
            if (!c.group(1).equals(n.getString("notation_type"))) {
                throw new ApiError(404, "Incorrect notation type param");
            }
            return notationView(n, c.user);
        });
        route("GET", "diary/workouts/(\\w+)/route", c -> {
            JSONArray gps = find("notations", c.group(1), "workout").optJSONArray("data_gps");
            return new JSONObject().put("data_gps", gps == null ? new JSONArray() : gps);
        });
        route("POST", "diary/workouts/perform", c -> {
            JSONObject body = c.json();
            JSONObject planned = body.isNull("id") ? null : first("notations", "id", body.getString("id"));
            // the user's own workout that is already done is saved in place; any other is copied
            if (planned == null || planned.getInt("user_id") != c.myId() || planned.optBoolean("planned")) {
                body.remove("id");
            }
            body.put("planned", false).put("notation_type", "workout");
            if (body.isNull("date")) {
                body.put("date", LocalDateTime.now().toLocalDate().toString());
            }
            JSONObject done = save(c, body);
            if (planned != null && planned.getInt("user_id") == c.myId() && planned.optBoolean("planned")) {
                remove(data.getJSONArray("notations"), planned);
            }
            return done.put("workout_id", done.get("id")).put("performed_workout_id", done.get("id"));
        });
        route("POST", "diary/notations/(\\w+)/comments", c -> {
            JSONObject n = find("notations", c.group(1), "notation");
            array(n, "comments").put(new JSONObject().put("comment", c.json().getString("comment"))
                    .put("user_id", c.myId()).put("created_at", now()));
            return notationView(n, c.user);
        });
        route("POST", "diary/notations/(\\w+)/pepps", c -> notationView(pepp(find("notations", c.group(1), "notation"), c, true), c.user));
        route("DELETE", "diary/notations/(\\w+)/pepps", c -> notationView(pepp(find("notations", c.group(1), "notation"), c, false), c.user));
        route("GET", "resources/tracks", c -> new JSONObject().put("result", data.getJSONArray("tracks")));
        route("GET", "resources/measure_points", c -> {
            List<JSONObject> measures = sorted(mine(c, "measure"), "date", false);
            return new JSONObject().put("result", map(objects(data.getJSONArray("measure_points")), point -> {
                JSONObject view = copy(point);
                for (JSONObject n : measures) {
                    for (JSONObject m : objects(array(n, "measures"))) {
                        if (m.getInt("measure_id") == point.getInt("id")) {
                            view.put("recent_notation", new JSONObject().put("date", n.get("date")).put("value", m.get("value")));
                        }
                    }
                }
                return view;
            }));
        });
        route("GET", "resources/activities", c -> {
            Set<Integer> recent = new HashSet<>();
            for (JSONObject n : mine(c, "workout")) {
                recent.add(n.optInt("activity_id"));
            }
            // the ones the user has done first as "recent", then every activity as not recent (the pickers list these)
            JSONArray listed = new JSONArray();
            for (JSONObject a : objects(data.getJSONArray("activities"))) {
                if (recent.contains(a.getInt("id"))) {
                    listed.put(copy(a).put("is_recent", true));
                }
            }
            for (JSONObject a : objects(data.getJSONArray("activities"))) {
                listed.put(copy(a).put("is_recent", false));
            }
            return new JSONObject().put("activities", listed);
        });
        route("POST", "imports", c -> {
            JSONArray locations = new JSONArray();
            JSONArray pending = data.getJSONArray("imports");
            for (int i = pending.length() - 1; i >= 0; i--) {
                JSONObject found = pending.getJSONObject(i);
                JSONObject connection = c.user.getJSONObject("external_connections").optJSONObject(found.getString("service"));
                if (found.getInt("user_id") != c.myId() || connection == null || !connection.optBoolean("connected")) {
                    continue;
                }
                JSONObject location = new JSONObject().put("name", found.getString("service"));
                for (String[] kind : IMPORTS) {
                    location.put(kind[0], map(objects(found.getJSONArray(kind[0])), item -> save(c, copy(item).put("notation_type", kind[1]))));
                }
                locations.put(location);
                pending.remove(i);
            }
            return new JSONObject().put("import_locations", locations);
        });

        // friends
        route("GET", "stream/(\\w+)", c -> streamView(find("stream", c.group(1), "stream item"), c.user));
        route("POST", "stream/(\\w+)/pepps", c -> streamPepp(c, true));
        route("DELETE", "stream/(\\w+)/pepps", c -> streamPepp(c, false));
        route("GET", "challenges/(\\w+)", c -> challengeView(find("challenges", c.group(1), "challenge")));

        // messaging
        route("GET", "messages", c -> {
            Map<Integer, JSONObject> conversations = new LinkedHashMap<>();
            for (JSONObject m : sorted(myMessages(c), "timestamp", true)) {
                int other = m.getInt("from") == c.myId() ? m.getInt("to") : m.getInt("from");
                if (!conversations.containsKey(other)) {
                    conversations.put(other, new JSONObject().put("user", shortUser(other)).put("unread_messages", false)
                            .put("last_message", new JSONObject().put("message", m.get("message")).put("timestamp", m.get("timestamp"))));
                }
                if (m.getInt("from") == other && !m.getBoolean("read")) {
                    conversations.get(other).put("unread_messages", true);
                }
            }
            return page(c, new ArrayList<>(conversations.values()), "conversations", 20, conversation -> conversation);
        });
        route("GET", "messages/(\\d+)", c -> {
            int other = Integer.parseInt(c.group(1));
            List<JSONObject> messages = new ArrayList<>();
            for (JSONObject m : myMessages(c)) {
                if (m.getInt("from") == other || m.getInt("to") == other) {
                    messages.add(m);
                }
            }
            JSONObject page = page(c, sorted(messages, "timestamp", true), "messages", 20, this::messageView);
            for (JSONObject m : messages) {
                if (m.getInt("from") == other) {
                    m.put("read", true);
                }
            }
            return page;
        });
        route("POST", "messages/(\\d+)", c -> {
            JSONObject body = c.json();
            JSONObject message = new JSONObject().put("id", nextId++).put("from", c.myId()).put("to", user(c.group(1)).getInt("id"))
                    .put("subject", body.optString("subject")).put("message", body.getString("message"))
                    .put("timestamp", now()).put("read", false);
            data.getJSONArray("messages").put(message);
            return messageView(message);
        });

        // notifications and statistics
        route("GET", "notifications", c -> page(c, sorted(mineIn(c, "notifications"), "created_at", true), "notifications", 20, n -> n));
        route("GET", "notifications/unread", c -> {
            int notifications = 0;
            int messages = 0;
            for (JSONObject n : mineIn(c, "notifications")) {
                notifications += n.getBoolean("read") ? 0 : 1;
            }
            for (JSONObject m : myMessages(c)) {
                messages += m.getInt("to") == c.myId() && !m.getBoolean("read") ? 1 : 0;
            }
            return new JSONObject().put("new_notifications_count", notifications).put("new_messages_count", messages);
        });
        route("POST", "notifications/(\\w+)/read", c -> {
            JSONObject n = find("notifications", c.group(1), "notification");
            if (n.getInt("user_id") != c.myId()) {
                throw new ApiError(404, "Incorrect notification id param");
            }
            return n.put("read", true);
        });
        route("POST", "statistics/events/(\\w+)", c -> {
            data.getJSONArray("events").put(new JSONObject().put("type", c.group(1)).put("user_id", c.myId()).put("created_at", now()));
            int count = 0;
            for (JSONObject e : mineIn(c, "events")) {
                count += e.getString("type").equals(c.group(1)) ? 1 : 0;
            }
            return new JSONObject().put("type", c.group(1)).put("count", count);
        });
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 200;
        byte[] answer;
        try {
            Object result = null;
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    Call call = new Call(exchange, matcher);
                    if (call.user == null && !path.startsWith("images/")) {
                        throw new ApiError(401, "Invalid token");
                    }
                    result = route.handler.handle(call);
                    break;
                }
            }
            if (result == null) {
                throw new ApiError(404, "No such call: " + exchange.getRequestMethod() + " " + path);
            }
            answer = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (ApiError e) {
            status = e.status;
            answer = ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            answer = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Creates a notation, or updates the user's own one with the body's id. */
    private JSONObject save(Call c, JSONObject body) throws Exception {
        JSONObject n = body.isNull("id") || body.getString("id").isEmpty() ? null : own(c, body.getString("id"));
        if (n == null && body.isNull("notation_type")) {
            throw new ApiError(400, "Incorrect notation_type param");
        } else if (n == null) {
            n = new JSONObject().put("id", nextId++).put("user_id", c.myId()).put("created_at", now())
                    .put("comments", new JSONArray()).put("pepps", new JSONArray());
            data.getJSONArray("notations").put(n);
        }
        for (String key : keys(body)) {
            if (!key.startsWith("_") && !OWN_KEYS.contains(key)) {
                n.put(key, body.get(key));
            }
        }
        return notationView(n, c.user);
    }

    private JSONObject own(Call c, String id) throws Exception {
        JSONObject n = first("notations", "id", id);
        if (n == null || n.getInt("user_id") != c.myId()) {
            throw new ApiError(404, "Incorrect notation id param");
        }
        return n;
    }

    private JSONObject pepp(JSONObject liked, Call c, boolean pepp) throws Exception {
        JSONArray pepps = array(liked, "pepps");
        for (int i = pepps.length() - 1; i >= 0; i--) {
            if (pepps.getInt(i) == c.myId()) {
                pepps.remove(i);
            }
        }
        if (pepp) {
            pepps.put(c.myId());
        }
        return liked;
    }

    private JSONObject streamPepp(Call c, boolean pepp) throws Exception {
        JSONObject item = find("stream", c.group(1), "stream item");
        pepp(item.has("notation_id") ? find("notations", item.getString("notation_id"), "notation") : item, c, pepp);
        return streamView(item, c.user);
    }

    private JSONObject userAnswer(Call c, JSONObject user) throws Exception {
        JSONObject view = copy(user).put("name", user.getString("firstname") + " " + user.getString("lastname"));
        view.remove("token");
        view.remove("refresh_token");
        if (user != c.user) {
            view.remove("email");
            view.remove("preferences");
            view.remove("external_connections");
        } else {
            // a connection's preferences are the user's preferences of that service ("garmin_autosync_workouts")
            JSONObject preferences = view.getJSONObject("preferences");
            for (String service : keys(view.getJSONObject("external_connections"))) {
                JSONObject own = new JSONObject();
                for (String key : keys(preferences)) {
                    if (key.startsWith(service + "_")) {
                        own.put(key, preferences.get(key));
                    }
                }
                view.getJSONObject("external_connections").getJSONObject(service).put("preferences", own);
            }
        }
        return new JSONObject().put("user", view);
    }

    private JSONObject shortUser(int id) throws Exception {
        JSONObject user = first("users", "id", String.valueOf(id));
        return new JSONObject().put("id", id).put("username", user.get("username")).put("firstname", user.get("firstname"))
                .put("lastname", user.get("lastname")).put("name", user.getString("firstname") + " " + user.getString("lastname"))
                .put("first_name", user.get("firstname")).put("last_name", user.get("lastname")).put("image", user.opt("image"));
    }

    /** A notation as a viewer sees it: its author, its status, a weight's unit (kg, as the app sends), its comments and likes ("pepps"). */
    private JSONObject notationView(JSONObject n, JSONObject viewer) throws Exception {
        JSONObject view = copy(n).put("user", shortUser(n.getInt("user_id"))).put("status", n.optBoolean("planned") ? "planned" : "performed");
        if (n.getString("notation_type").equals("weight")) {
            view.put("unit", "kg");
        }
        return likes(view, n, viewer);
    }

    private JSONObject likes(JSONObject view, JSONObject liked, JSONObject viewer) throws Exception {
        JSONArray pepps = array(liked, "pepps");
        JSONArray peppers = new JSONArray();
        boolean pepped = false;
        for (int i = 0; i < pepps.length(); i++) {
            peppers.put(new JSONObject().put("user", shortUser(pepps.getInt(i))));
            pepped |= pepps.getInt(i) == viewer.getInt("id");
        }
        JSONArray comments = map(objects(array(liked, "comments")), comment -> copy(comment).put("user", shortUser(comment.getInt("user_id"))));
        return view.put("pepps", peppers).put("pepped", pepped).put("pepp_count", pepps.length())
                .put("comments", comments).put("comment_count", comments.length());
    }

    private JSONObject streamView(JSONObject item, JSONObject viewer) throws Exception {
        JSONObject view = copy(item).put("user", shortUser(item.getInt("user_id")));
        if (item.has("notation_id")) {
            view.put("object", notationView(find("notations", item.getString("notation_id"), "notation"), viewer));
        } else if (item.has("challenge_id")) {
            view.put("object", likes(challengeView(find("challenges", item.getString("challenge_id"), "challenge")), item, viewer));
        } else {
            view.put("object", shortUser(item.getInt("friend_id")));
        }
        return view;
    }

    private JSONObject challengeView(JSONObject challenge) throws Exception {
        JSONObject view = copy(challenge);
        JSONArray ids = challenge.getJSONArray("participants");
        JSONArray participants = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            participants.put(shortUser(ids.getInt(i)));
        }
        return view.put("participants", participants);
    }

    private JSONObject messageView(JSONObject m) throws Exception {
        return new JSONObject().put("id", m.get("id")).put("sender", shortUser(m.getInt("from")))
                .put("subject", m.get("subject")).put("message", m.get("message")).put("timestamp", m.get("timestamp"));
    }

    private JSONObject page(Call c, List<JSONObject> items, String key, int limit, View view) throws Exception {
        int start = c.number("start", 0);
        int end = Math.min(items.size(), start + limit);
        return new JSONObject().put(key, map(items.subList(Math.min(start, end), end), view))
                .put("next_start", end < items.size() ? end : -1);
    }

    private JSONObject user(String idOrUsername) throws Exception {
        JSONObject user = first("users", "id", idOrUsername);
        user = user != null ? user : first("users", "username", idOrUsername);
        if (user == null) {
            throw new ApiError(404, "Incorrect user id param");
        }
        return user;
    }

    /** The user's notations, of one type or all. */
    private List<JSONObject> mine(Call c, String type) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : mineIn(c, "notations")) {
            if (type == null || type.equals(n.getString("notation_type"))) {
                mine.add(n);
            }
        }
        return mine;
    }

    private List<JSONObject> mineIn(Call c, String list) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject item : objects(data.getJSONArray(list))) {
            if (item.getInt("user_id") == c.myId()) {
                mine.add(item);
            }
        }
        return mine;
    }

    private List<JSONObject> myMessages(Call c) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject m : objects(data.getJSONArray("messages"))) {
            if (m.getInt("from") == c.myId() || m.getInt("to") == c.myId()) {
                mine.add(m);
            }
        }
        return mine;
    }

    private JSONObject find(String list, String id, String what) throws Exception {
        JSONObject item = first(list, "id", id);
        if (item == null) {
            throw new ApiError(404, "Incorrect " + what + " id param");
        }
        return item;
    }

    private JSONObject first(String list, String key, String value) throws JSONException {
        for (JSONObject item : objects(data.getJSONArray(list))) {
            if (value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> sorted(List<JSONObject> items, String key, boolean latestFirst) {
        Comparator<JSONObject> byKey = Comparator.comparing(item -> item.optString(key));
        items.sort(latestFirst ? byKey.reversed() : byKey);
        return items;
    }

    private static JSONArray map(List<JSONObject> items, View view) throws Exception {
        JSONArray views = new JSONArray();
        for (JSONObject item : items) {
            views.put(view.of(item));
        }
        return views;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static JSONArray array(JSONObject object, String key) throws JSONException {
        if (!object.has(key)) {
            object.put(key, new JSONArray());
        }
        return object.getJSONArray(key);
    }

    private static void remove(JSONArray array, JSONObject item) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i) == item) {
                array.remove(i);
                return;
            }
        }
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
