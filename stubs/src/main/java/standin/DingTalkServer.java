// Stand-in for DingTalk's open API: serves only /gettoken, /topapi/process/workrecord/update, /topapi/process/workrecord/task/update and the v1.0 to-do PUT/DELETE.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small DingTalk on 127.0.0.1, holding its state in memory. The seed is a JSON file:
 * <pre>
 * {"apps":[{"appkey":"k1","appsecret":"s1"}],
 *  "todos":[{"userId":"openid1","taskId":"t1","done":false}],
 *  "instances":[{"id":"pi1","status":"RUNNING","result":"",
 *                "tasks":[{"task_id":501,"status":"RUNNING","result":""}]}]}
 * </pre>
 * Every part may be left out. The errcodes refusing an oapi call are the stand-in's own.
 */
public class DingTalkServer {

    /** errcode for a wrong appkey or appsecret. */
    private static final int ERR_APP = 40089;
    /** errcode for a missing, unknown or expired access token. */
    private static final int ERR_TOKEN = 40014;
    /** errcode for a missing or malformed parameter. */
    private static final int ERR_PARAM = 40035;
    /** errcode for an unknown process instance or task. */
    private static final int ERR_NOT_FOUND = 40036;

    private static final long TOKEN_SECONDS = 7200;

    private static final String V1_TODO = "/v1.0/todo/users/";

    private final SecureRandom random = new SecureRandom();

    /** appkey to appsecret. */
    private final Map<String, String> apps = new LinkedHashMap<>();
    /** access token to the time it expires, in milliseconds. */
    private final Map<String, Long> tokens = new HashMap<>();
    /** to-dos, each {"userId","taskId","done"}. */
    private final JSONArray todos = new JSONArray();
    /** instance id to {"id","status","result","tasks":[{"task_id","status","result"}]}. */
    private final Map<String, JSONObject> instances = new LinkedHashMap<>();

    private HttpServer server;

    private DingTalkServer() {
    }

    /**
     * Starts a stand-in on 127.0.0.1 with the state of the seed file (none when null). Port 0
     * takes any free port.
     */
    public static DingTalkServer start(int port, String seedFile) {
        DingTalkServer dingTalk = new DingTalkServer();
        try {
            if (seedFile != null) {
                String text = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
                dingTalk.seed(JSON.parseObject(text));
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", dingTalk::handle);
            server.start();
            dingTalk.server = server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dingTalk;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The current state as JSON: app keys (not secrets), the number of live tokens, to-dos and
     * process instances.
     */
    @Override
    public synchronized String toString() {
        JSONObject state = new JSONObject(true);
        state.put("port", server == null ? null : getPort());
        JSONArray appKeys = new JSONArray();
        appKeys.addAll(apps.keySet());
        state.put("apps", appKeys);
        long now = System.currentTimeMillis();
        state.put("tokens", tokens.values().stream().filter(expires -> expires > now).count());
        state.put("todos", todos);
        state.put("instances", instances.values());
        return state.toJSONString();
    }

    private void seed(JSONObject seed) {
        if (seed == null) {
            return;
        }
        for (JSONObject app : objects(seed.getJSONArray("apps"))) {
            apps.put(required(app, "appkey"), required(app, "appsecret"));
        }
        for (JSONObject todo : objects(seed.getJSONArray("todos"))) {
            JSONObject copy = new JSONObject(true);
            copy.put("userId", required(todo, "userId"));
            copy.put("taskId", required(todo, "taskId"));
            copy.put("done", todo.getBooleanValue("done"));
            todos.add(copy);
        }
        for (JSONObject instance : objects(seed.getJSONArray("instances"))) {
            JSONObject copy = new JSONObject(true);
            copy.put("id", required(instance, "id"));
            copy.put("status", valueOr(instance.getString("status"), "RUNNING"));
            copy.put("result", valueOr(instance.getString("result"), ""));
            JSONArray tasks = new JSONArray();
            for (JSONObject task : objects(instance.getJSONArray("tasks"))) {
                JSONObject taskCopy = new JSONObject(true);
                taskCopy.put("task_id", Long.valueOf(required(task, "task_id")));
                taskCopy.put("status", valueOr(task.getString("status"), "RUNNING"));
                taskCopy.put("result", valueOr(task.getString("result"), ""));
                tasks.add(taskCopy);
            }
            copy.put("tasks", tasks);
            instances.put(copy.getString("id"), copy);
        }
    }

    private static JSONObject[] objects(JSONArray array) {
        if (array == null) {
            return new JSONObject[0];
        }
        JSONObject[] result = new JSONObject[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getJSONObject(i);
        }
        return result;
    }

    private static String required(JSONObject object, String key) {
        String value = object.getString(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("seed entry without " + key + ": " + object);
        }
        return value;
    }

    private static String valueOr(String value, String other) {
        return value == null ? other : value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            if ("/gettoken".equals(path)) {
                reply = "GET".equals(method) ? getToken(query) : null;
            } else if ("/topapi/process/workrecord/update".equals(path)) {
                reply = "POST".equals(method) ? updateInstance(query, body) : null;
            } else if ("/topapi/process/workrecord/task/update".equals(path)) {
                reply = "POST".equals(method) ? updateTasks(query, body) : null;
            } else if (path.startsWith(V1_TODO)) {
                V1Reply v1 = todo(method, path, exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token"), body);
                status = v1.status;
                reply = v1.body;
            } else {
                status = 404;
                reply = v1Error("NotFound", "no such path: " + path);
            }
            if (reply == null) {
                status = 405;
                reply = v1Error("MethodNotAllowed", method + " is not served on " + path);
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = v1Error("InternalError", String.valueOf(e));
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * GET /gettoken?appkey=..&appsecret=..: a new random token for a known app.
     */
    private synchronized JSONObject getToken(Map<String, String> query) {
        String appKey = query.get("appkey");
        String appSecret = query.get("appsecret");
        if (appKey == null || appSecret == null || !appSecret.equals(apps.get(appKey))) {
            return oapiError(ERR_APP, "invalid appkey or appsecret");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        tokens.put(token.toString(), System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        JSONObject reply = oapiOk();
        reply.put("access_token", token.toString());
        reply.put("expires_in", TOKEN_SECONDS);
        return reply;
    }

    /**
     * POST /topapi/process/workrecord/update: sets the status and result of an instance.
     */
    private synchronized JSONObject updateInstance(Map<String, String> query, String body) {
        if (!isLiveToken(query.get("access_token"))) {
            return oapiError(ERR_TOKEN, "invalid access_token");
        }
        JSONObject request = parseRequest(body);
        String missing = missing(request, "agentid", "process_instance_id", "status");
        if (missing == null && toLong(request.get("agentid")) == null) {
            missing = "agentid";
        }
        if (missing != null) {
            return oapiError(ERR_PARAM, "missing or invalid parameter: " + missing);
        }
        JSONObject instance = instances.get(request.getString("process_instance_id"));
        if (instance == null) {
            return oapiError(ERR_NOT_FOUND, "process instance not found: " + request.getString("process_instance_id"));
        }
        instance.put("status", request.getString("status"));
        instance.put("result", valueOr(request.getString("result"), ""));
        JSONObject reply = oapiOk();
        reply.put("result", true);
        reply.put("success", true);
        return reply;
    }

    /**
     * POST /topapi/process/workrecord/task/update: sets the status and result of tasks of an
     * instance; nothing changes unless every named task exists.
     */
    private synchronized JSONObject updateTasks(Map<String, String> query, String body) {
        if (!isLiveToken(query.get("access_token"))) {
            return oapiError(ERR_TOKEN, "invalid access_token");
        }
        JSONObject request = parseRequest(body);
        String missing = missing(request, "agentid", "process_instance_id", "tasks");
        if (missing == null && toLong(request.get("agentid")) == null) {
            missing = "agentid";
        }
        if (missing == null && !(request.get("tasks") instanceof JSONArray && !request.getJSONArray("tasks").isEmpty())) {
            missing = "tasks";
        }
        if (missing != null) {
            return oapiError(ERR_PARAM, "missing or invalid parameter: " + missing);
        }
        JSONObject instance = instances.get(request.getString("process_instance_id"));
        if (instance == null) {
            return oapiError(ERR_NOT_FOUND, "process instance not found: " + request.getString("process_instance_id"));
        }
        JSONArray changes = request.getJSONArray("tasks");
        JSONObject[] targets = new JSONObject[changes.size()];
        for (int i = 0; i < targets.length; i++) {
            Object item = changes.get(i);
            JSONObject change = item instanceof JSONObject ? (JSONObject) item : null;
            missing = change == null ? "" : missing(change, "task_id", "status");
            if (missing == null && toLong(change.get("task_id")) == null) {
                missing = "task_id";
            }
            if (missing != null) {
                return oapiError(ERR_PARAM, "missing or invalid parameter: tasks[" + i + "]" + (missing.isEmpty() ? "" : "." + missing));
            }
            targets[i] = findTask(instance, toLong(change.get("task_id")));
            if (targets[i] == null) {
                return oapiError(ERR_NOT_FOUND, "task not found: " + change.get("task_id"));
            }
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < targets.length; i++) {
            JSONObject change = changes.getJSONObject(i);
            targets[i].put("status", change.getString("status"));
            targets[i].put("result", valueOr(change.getString("result"), ""));
            JSONObject done = new JSONObject(true);
            done.put("task_id", targets[i].getLong("task_id"));
            result.add(done);
        }
        JSONObject reply = oapiOk();
        reply.put("result", result);
        return reply;
    }

    private static JSONObject findTask(JSONObject instance, Long taskId) {
        for (JSONObject task : objects(instance.getJSONArray("tasks"))) {
            if (task.getLong("task_id").equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * PUT or DELETE /v1.0/todo/users/{userId}/tasks/{taskId}: PUT takes the body's "done",
     * DELETE removes the to-do.
     */
    private synchronized V1Reply todo(String method, String rawPath, String token, String body) {
        String[] parts = rawPath.substring(V1_TODO.length()).split("/", -1);
        if (parts.length != 3 || !"tasks".equals(parts[1])) {
            return new V1Reply(404, v1Error("NotFound", "no such path: " + rawPath));
        }
        if (!"PUT".equals(method) && !"DELETE".equals(method)) {
            return new V1Reply(405, v1Error("MethodNotAllowed", method + " is not served on " + rawPath));
        }
        if (!isLiveToken(token)) {
            return new V1Reply(401, v1Error("InvalidAuthentication", "invalid access token"));
        }
        String userId = decode(parts[0]);
        String taskId = decode(parts[2]);
        Iterator<Object> it = todos.iterator();
        JSONObject todo = null;
        while (it.hasNext()) {
            JSONObject candidate = (JSONObject) it.next();
            if (userId.equals(candidate.getString("userId")) && taskId.equals(candidate.getString("taskId"))) {
                todo = candidate;
                break;
            }
        }
        if (todo == null) {
            return new V1Reply(404, v1Error("NotFound", "to-do not found: user " + userId + ", task " + taskId));
        }
        if ("DELETE".equals(method)) {
            it.remove();
        } else {
            JSONObject change;
            try {
                change = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
            } catch (RuntimeException e) {
                change = null;
            }
            if (change == null || (change.containsKey("done") && !(change.get("done") instanceof Boolean))) {
                return new V1Reply(400, v1Error("InvalidParameter", "body must be a JSON object with a boolean done"));
            }
            if (change.containsKey("done")) {
                todo.put("done", change.getBooleanValue("done"));
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("requestId", requestId());
        reply.put("result", true);
        return new V1Reply(200, reply);
    }

    /**
     * The value as a whole number, or null when it is none.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean isLiveToken(String token) {
        dropExpiredTokens();
        return token != null && tokens.containsKey(token);
    }

    private void dropExpiredTokens() {
        long now = System.currentTimeMillis();
        tokens.values().removeIf(expires -> expires <= now);
    }

    /**
     * The "request" object of an oapi body, or null when the body has none.
     */
    private static JSONObject parseRequest(String body) {
        try {
            JSONObject json = JSON.parseObject(body);
            return json == null ? null : json.getJSONObject("request");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The first key that is absent or blank, "request" when there is no object at all, else null.
     */
    private static String missing(JSONObject object, String... keys) {
        if (object == null) {
            return "request";
        }
        for (String key : keys) {
            Object value = object.get(key);
            if (value == null || value.toString().trim().isEmpty()) {
                return key;
            }
        }
        return null;
    }

    private JSONObject oapiOk() {
        JSONObject reply = new JSONObject(true);
        reply.put("errcode", 0);
        reply.put("errmsg", "ok");
        reply.put("request_id", requestId());
        return reply;
    }

    private JSONObject oapiError(int errcode, String errmsg) {
        JSONObject reply = new JSONObject(true);
        reply.put("errcode", errcode);
        reply.put("errmsg", errmsg);
        reply.put("request_id", requestId());
        return reply;
    }

    private JSONObject v1Error(String code, String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("requestid", requestId());
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    private String requestId() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
        return query;
    }

    /**
     * Decodes a path segment, where a plus is a plus.
     */
    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return segment;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * An HTTP status and the JSON that goes with it.
     */
    private static final class V1Reply {

        private final int status;
        private final JSONObject body;

        V1Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
