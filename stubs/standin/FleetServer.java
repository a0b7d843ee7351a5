/*
 * Stand-in for the fleet REST server the driver app logs in to (tokens, users, cars, the car
 * routes module with its tasks, change history, cancelling, GPS daemon address, versions and push
 * registration, zones and ways) and for the forge that serves the app's release notes. State is
 * kept in memory, seeded from stubs/standin/fleet-data.json. Listens on 127.0.0.1, port
 * standin.fleet.port (default 8089).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FleetServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final int CANCELED = 4;

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static HttpServer server;
    private static ExecutorService executor;

    // state, guarded by FleetServer.class
    private static JsonObject data;
    private static int tokenTtl;
    private static Integer mobileVersion;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Long> refreshTokens = new HashMap<>();
    private static final List<Record> history = new ArrayList<>();
    private static final Map<Long, String> pushIds = new HashMap<>();
    private static long lastChangeId;
    private static long lastChangeTime;

    private static class Session {
        long userId;
        long expiresAt;
    }

    /** A recorded change and the cars it concerns. */
    private static class Record {
        JsonObject change;
        List<Long> carIds;
    }

    private static class Reply {
        int code;
        String type;
        String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("standin.fleet.port", 8089);
        start(port);
        System.out.println("FleetServer on 127.0.0.1:" + port);
    }

    /**
     * Loads the seed afresh and starts listening; port 0 takes a free one. Returns the bound port.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FleetServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", FleetServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---- controls for tests ----

    /** Every token issued so far is answered with 403 from now on. */
    public static synchronized void expireTokens() {
        for (Session s : sessions.values()) {
            s.expiresAt = 0;
        }
    }

    /** The lifetime in seconds of tokens issued from now on. */
    public static synchronized void setTokenTtl(int seconds) {
        tokenTtl = seconds;
    }

    /** What /modules/carroutes/versions reports; null means no mobile version. */
    public static synchronized void setMobileVersion(Integer version) {
        mobileVersion = version;
    }

    /** The push id registered for the car, or null. */
    public static synchronized String pushId(long carId) {
        return pushIds.get(carId);
    }

    /**
     * Adds a task given as the JSON GET /modules/carroutes/tasks lists it, recording a RouteTask
     * CREATED change and a CarTask CREATED change per car task. Returns the recorded changes.
     */
    public static synchronized JsonArray addTask(String taskJson) {
        JsonObject task = JsonParser.parseString(taskJson).getAsJsonObject();
        tasks().add(task);
        // the task's own fields; its car tasks follow as changes of their own
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, JsonElement> field : task.entrySet()) {
            if (field.getValue().isJsonPrimitive() || field.getValue().isJsonNull()) {
                fields.add(field.getKey(), field.getValue());
            }
        }
        fields.add("carTasks", new JsonArray());
        fields.add("carIds", new JsonArray());
        JsonArray recorded = new JsonArray();
        recorded.add(record(0, "RouteTask", task.get("id").getAsLong(), fields, carsOf(task), null));
        for (JsonElement e : task.getAsJsonArray("carTasks")) {
            JsonObject carTask = e.getAsJsonObject();
            recorded.add(record(0, "CarTask", carTask.get("id").getAsLong(), carTask, carOf(carTask), null));
        }
        return recorded;
    }

    /** Sets a field of a task (deleted true deletes it) and returns the RouteTask EDITED change. */
    public static synchronized JsonObject editTask(long taskId, String field, Object value) {
        JsonObject task = findById(tasks(), taskId);
        JsonObject fields = new JsonObject();
        fields.add(field, GSON.toJsonTree(value));
        return edit("RouteTask", task, fields, carsOf(task), null);
    }

    /** Sets a field of a car task and returns the CarTask EDITED change. */
    public static synchronized JsonObject editCarTask(long carTaskId, String field, Object value) {
        JsonObject carTask = findCarTask(carTaskId);
        JsonObject fields = new JsonObject();
        fields.add(field, GSON.toJsonTree(value));
        return edit("CarTask", carTask, fields, carOf(carTask), null);
    }

    // ---- state ----

    private static void load() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/standin/fleet-data.json"))).getAsJsonObject();
        tokenTtl = data.get("tokenTtl").getAsInt();
        JsonElement version = data.get("mobileVersion");
        mobileVersion = version == null || version.isJsonNull() ? null : version.getAsInt();
        sessions.clear();
        refreshTokens.clear();
        history.clear();
        pushIds.clear();
        lastChangeId = 0;
        lastChangeTime = 0;
    }

    private static JsonArray tasks() {
        return data.getAsJsonArray("tasks");
    }

    private static JsonObject findById(JsonArray list, long id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findCarTask(long carTaskId) {
        for (JsonElement t : tasks()) {
            JsonObject carTask = findById(t.getAsJsonObject().getAsJsonArray("carTasks"), carTaskId);
            if (carTask != null) {
                return carTask;
            }
        }
        return null;
    }

    private static List<Long> carsOf(JsonObject task) {
        List<Long> cars = new ArrayList<>();
        for (JsonElement e : task.getAsJsonArray("carTasks")) {
            cars.add(e.getAsJsonObject().get("carId").getAsLong());
        }
        return cars;
    }

    private static List<Long> carOf(JsonObject carTask) {
        return Collections.singletonList(carTask.get("carId").getAsLong());
    }

    private static boolean isDeleted(JsonObject o) {
        JsonElement deleted = o.get("deleted");
        return deleted != null && !deleted.isJsonNull() && deleted.getAsBoolean();
    }

    /** Sets the fields on the entity and records them as its EDITED change, which it returns. */
    private static JsonObject edit(String entityName, JsonObject entity, JsonObject fields, List<Long> carIds,
                                   Long changedBy) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            entity.add(field.getKey(), field.getValue());
        }
        return record(1, entityName, entity.get("id").getAsLong(), fields, carIds, changedBy);
    }

    /**
     * Appends a change in the form of the app's Change model: one FieldChange per member of
     * fields. Ids rise by one and times never go back.
     */
    private static JsonObject record(int type, String entityName, long entityId, JsonObject fields,
                                     List<Long> carIds, Long changedBy) {
        JsonArray changes = new JsonArray();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            JsonObject fieldChange = new JsonObject();
            fieldChange.addProperty("fieldName", field.getKey());
            fieldChange.add("newValue", field.getValue());
            changes.add(fieldChange);
        }
        lastChangeTime = Math.max(System.currentTimeMillis(), lastChangeTime + 1);
        JsonObject change = new JsonObject();
        change.addProperty("id", ++lastChangeId);
        change.addProperty("type", type);
        change.add("changedBy", changedBy == null ? JsonNull.INSTANCE : GSON.toJsonTree(changedBy));
        change.addProperty("changedAt", lastChangeTime);
        change.addProperty("entityId", entityId);
        change.addProperty("entityName", entityName);
        change.add("changes", changes);
        change.add("extraChanges", new JsonArray());
        Record r = new Record();
        r.change = change;
        r.carIds = carIds;
        history.add(r);
        return change.deepCopy();
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            synchronized (FleetServer.class) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, TEXT, "Внутренняя ошибка сервера");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private static Reply route(String method, String path, Map<String, String> q, String body) {
        Matcher m;
        if (path.equals("/token/auth") && method.equals("POST")) {
            return auth(body);
        }
        if (path.equals("/token/refresh")) {
            return refresh(q.get("refreshToken"));
        }
        if ((m = match("/projects/([^/]+)/wiki/(release|beta)_notes\\.json", path)) != null) {
            return notes(m.group(1), m.group(2));
        }

        Session session = sessions.get(q.get("token"));
        if (session == null) {
            return new Reply(401, TEXT, "Сессия не найдена, войдите снова");
        }
        if (System.currentTimeMillis() >= session.expiresAt) {
            return new Reply(403, TEXT, "Срок действия токена истёк");
        }

        if (method.equals("GET")) {
            if (path.equals("/users/current")) {
                JsonObject user = findById(data.getAsJsonArray("users"), session.userId);
                JsonObject profile = new JsonObject();
                profile.add("id", user.get("id"));
                profile.add("login", user.get("login"));
                profile.add("fio", user.get("fio"));
                return json(profile);
            }
            if (path.equals("/cars")) {
                return cars(q.get("carNo"));
            }
            if (path.equals("/modules/carroutes/tasks")) {
                JsonArray list = new JsonArray();
                for (JsonElement t : tasks()) {
                    if (!isDeleted(t.getAsJsonObject())) {
                        list.add(t);
                    }
                }
                return json(list);
            }
            if ((m = match("/modules/carroutes/tasks/car/(\\d+)/history", path)) != null) {
                return taskHistory(Long.parseLong(m.group(1)), q.get("from"));
            }
            if ((m = match("/zones/(\\d+)", path)) != null) {
                return jsonOr404(findById(data.getAsJsonArray("zones"), Long.parseLong(m.group(1))));
            }
            if ((m = match("/ways/(\\d+)", path)) != null) {
                return jsonOr404(findById(data.getAsJsonArray("ways"), Long.parseLong(m.group(1))));
            }
            if (path.equals("/modules/carroutes/daemon")) {
                JsonObject address = new JsonObject();
                address.addProperty("host", "127.0.0.1");
                address.addProperty("port", Integer.getInteger("standin.daemon.port", 8090));
                return json(address);
            }
            if (path.equals("/modules/carroutes/versions")) {
                JsonObject versions = new JsonObject();
                versions.add("mobileVersion", GSON.toJsonTree(mobileVersion));
                return json(versions);
            }
        }
        if (method.equals("PUT") && (m = match("/modules/carroutes/cartasks/cancel/(\\d+)", path)) != null) {
            return cancel(Long.parseLong(m.group(1)), body, session.userId);
        }
        if (method.equals("POST") && (m = match("/modules/carroutes/mobile/(register|unregister)", path)) != null) {
            return push(m.group(1).equals("register"), body);
        }
        return new Reply(404, TEXT, "Не найдено: " + path);
    }

    private static Reply auth(String body) {
        JsonObject loginData = JsonParser.parseString(body).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("login").getAsString().equals(string(loginData, "login"))
                    && user.get("password").getAsString().equals(string(loginData, "password"))) {
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.put(refreshToken, user.get("id").getAsLong());
                return issue(user.get("id").getAsLong(), refreshToken);
            }
        }
        return new Reply(401, TEXT, "Неверный логин или пароль");
    }

    private static Reply refresh(String refreshToken) {
        Long userId = refreshTokens.get(refreshToken);
        if (userId == null) {
            return new Reply(404, TEXT, "Токен обновления не найден");
        }
        return issue(userId, refreshToken);
    }

    private static Reply issue(long userId, String refreshToken) {
        Session session = new Session();
        session.userId = userId;
        session.expiresAt = System.currentTimeMillis() + tokenTtl * 1000L;
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("refreshToken", refreshToken);
        answer.addProperty("ttl", tokenTtl);
        return json(answer);
    }

    private static Reply cars(String carNo) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("cars")) {
            String no = e.getAsJsonObject().get("carNo").getAsString();
            if (carNo == null || no.toLowerCase().contains(carNo.toLowerCase())) {
                list.add(e);
            }
        }
        return json(list);
    }

    private static Reply taskHistory(long carId, String from) {
        long since = from == null || from.isEmpty() ? Long.MIN_VALUE : Long.parseLong(from);
        JsonArray changes = new JsonArray();
        for (Record r : history) {
            if (r.carIds.contains(carId) && r.change.get("changedAt").getAsLong() > since) {
                changes.add(r.change);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("currentTime", System.currentTimeMillis());
        answer.add("changes", changes);
        return json(answer);
    }

    /** The path's id is the car task's; it becomes CANCELED with the given reason. */
    private static Reply cancel(long carTaskId, String body, long userId) {
        JsonObject carTask = findCarTask(carTaskId);
        if (carTask == null) {
            return new Reply(404, TEXT, "Задача машины не найдена");
        }
        String reason = string(JsonParser.parseString(body).getAsJsonObject(), "reason");
        if (reason == null || reason.isEmpty()) {
            return new Reply(400, TEXT, "Не указана причина отмены");
        }
        JsonObject fields = new JsonObject();
        fields.addProperty("status", CANCELED);
        fields.addProperty("statusReason", reason);
        edit("CarTask", carTask, fields, carOf(carTask), userId);
        return json(carTask);
    }

    private static Reply push(boolean register, String body) {
        JsonObject pushData = JsonParser.parseString(body).getAsJsonObject();
        JsonElement carId = pushData.get("carId");
        if (carId == null || carId.isJsonNull()) {
            return new Reply(400, TEXT, "Не указана машина");
        }
        if (register) {
            pushIds.put(carId.getAsLong(), string(pushData, "regId"));
        } else {
            pushIds.remove(carId.getAsLong());
        }
        return json(new JsonObject());
    }

    private static Reply notes(String project, String kind) {
        JsonObject projects = data.getAsJsonObject("releaseNotes");
        JsonObject notes = projects.has(project) ? projects.getAsJsonObject(project) : null;
        if (notes == null || !notes.has(kind)) {
            return new Reply(404, TEXT, "Нет заметок о выпуске для " + project);
        }
        return json(notes.get(kind));
    }

    // ---- helpers ----

    private static Reply json(JsonElement element) {
        return new Reply(200, JSON, GSON.toJson(element));
    }

    private static Reply jsonOr404(JsonObject object) {
        return object == null ? new Reply(404, TEXT, "Не найдено") : json(object);
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.put(name, value);
            }
        }
        return query;
    }
}
