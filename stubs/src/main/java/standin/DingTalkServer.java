// Stand-in for DingTalk's open API: serves only /gettoken, /topapi/process/workrecord/update, /topapi/process/workrecord/task/update and the v1.0 to-do PUT/DELETE.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A small DingTalk on 127.0.0.1, holding its state in memory. The seed is a JSON file:
 * <pre>
 * {"apps":[{"appkey":"k1","appsecret":"s1"}],
 *  "todos":[{"userId":"openid1","taskId":"t1","done":false}],
 *  "instances":[{"id":"pi1","status":"RUNNING","result":"",
 *                "tasks":[{"task_id":501,"status":"RUNNING","result":""}]}]}
 * </pre>
 * Every part is needed. The errcodes refusing an oapi call are the stand-in's own.
 */
public class DingTalkServer {

    private static final String V1_TODO = "/v1.0/todo/users/";

    private final JSONObject state;
    private final Set<String> tokens = new HashSet<>();
    private HttpServer server;

    private DingTalkServer(JSONObject seed) {
        state = seed;
    }

    /** Starts a stand-in on 127.0.0.1 with the state of the seed file. Port 0 takes any free port. */
    public static DingTalkServer start(int port, String seedFile) {
        try {
            DingTalkServer dingTalk = new DingTalkServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8), Feature.OrderedField));
            dingTalk.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            dingTalk.server.createContext("/", dingTalk::handle);
            dingTalk.server.start();
            return dingTalk;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The current state: the port, the number of tokens issued, the to-dos and the process instances. */
    @Override
    public synchronized String toString() {
        return new JSONObject(true).fluentPut("port", getPort()).fluentPut("tokens", tokens.size())
            .fluentPut("todos", state.getJSONArray("todos")).fluentPut("instances", state.getJSONArray("instances")).toJSONString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getQuery()).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        JSONObject body = JSON.parseObject(exchange.getRequestBody(), StandardCharsets.UTF_8, JSONObject.class);
        String[] todo = path.startsWith(V1_TODO) ? path.substring(V1_TODO.length()).split("/", -1) : null;
        int status = 200;
        JSONObject reply;
        if (todo != null && todo.length == 3 && "tasks".equals(todo[1])) {
            String token = exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token");
            status = !tokens.contains(token) ? 401 : todo(exchange.getRequestMethod(), todo[0], todo[2], body) ? 200 : 404;
            reply = status == 200 ? new JSONObject().fluentPut("result", true) : new JSONObject().fluentPut("message",
                status == 401 ? "invalid access token" : "to-do not found: user " + todo[0] + ", task " + todo[2]);
        } else if ("/gettoken".equals(path)) {
            reply = token(query.get("appkey"), query.get("appsecret"));
        } else if (path.startsWith("/topapi/process/workrecord/")) {
            reply = !tokens.contains(query.get("access_token")) ? oapi(40014, "invalid access_token")
                : workRecord(path.endsWith("/task/update"), body.getJSONObject("request"));
        } else {
            status = 404;
            reply = new JSONObject().fluentPut("message", "no such path: " + path);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET /gettoken?appkey=..&appsecret=..: a new token for a known app. */
    private JSONObject token(String appKey, String appSecret) {
        for (Object app : state.getJSONArray("apps")) {
            if (((JSONObject) app).getString("appkey").equals(appKey) && ((JSONObject) app).getString("appsecret").equals(appSecret)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                // The token stays valid for the whole run of the server, though DingTalk's tokens
                // lapse after expires_in seconds.
                tokens.add(token);
                return oapi(0, "ok").fluentPut("access_token", token).fluentPut("expires_in", 7200);
            }
        }
        return oapi(40089, "invalid appkey or appsecret");
    }

    /**
     * POST /topapi/process/workrecord/update sets an instance's status and result; .../task/update sets those of
     * tasks of the instance, and changes nothing unless every named task exists.
     */
    private JSONObject workRecord(boolean tasks, JSONObject request) {
        JSONObject instance = find(state.getJSONArray("instances"), "id", request.getString("process_instance_id"));
        if (instance == null) {
            return oapi(40036, "process instance not found: " + request.getString("process_instance_id"));
        }
        JSONArray changes = tasks ? request.getJSONArray("tasks") : new JSONArray().fluentAdd(request);
        JSONObject[] targets = new JSONObject[changes.size()];
        for (int i = 0; i < targets.length; i++) {
            String taskId = changes.getJSONObject(i).getString("task_id");
            targets[i] = tasks ? find(instance.getJSONArray("tasks"), "task_id", taskId) : instance;
            if (targets[i] == null) {
                return oapi(40036, "task not found: " + taskId);
            }
        }
        for (int i = 0; i < targets.length; i++) {
            targets[i].put("status", changes.getJSONObject(i).getString("status"));
            targets[i].put("result", changes.getJSONObject(i).getString("result"));
        }
        return oapi(0, "ok").fluentPut("result", true);
    }

    /** PUT (the body's done) or DELETE of the user's to-do; false when there is no such to-do. */
    private boolean todo(String method, String userId, String taskId, JSONObject body) {
        for (Iterator<Object> it = state.getJSONArray("todos").iterator(); it.hasNext(); ) {
            JSONObject todo = (JSONObject) it.next();
            if (todo.getString("userId").equals(userId) && todo.getString("taskId").equals(taskId)) {
                if ("DELETE".equals(method)) {
                    it.remove();
                } else {
                    todo.put("done", body.getBooleanValue("done"));
                }
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(JSONArray objects, String key, String value) {
        for (Object object : objects) {
            if (((JSONObject) object).getString(key).equals(value)) {
                return (JSONObject) object;
            }
        }
        return null;
    }

    private static JSONObject oapi(int errcode, String errmsg) {
        return new JSONObject(true).fluentPut("errcode", errcode).fluentPut("errmsg", errmsg);
    }
}
