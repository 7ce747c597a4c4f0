package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The one place that talks HTTP to Dingding for the utils of this package: base URLs, URL
 * encoding, and a JSON request with its status and JSON reply.
 */
final class DingdingHttp {

    /**
     * System property that, when set, replaces both Dingding base URLs.
     */
    private static final String URL_PROPERTY = "dingtalk.url";

    private static final String OAPI_URL = "https://oapi.dingtalk.com";
    private static final String API_URL = "https://api.dingtalk.com";

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * errcode given back when no reply could be had at all, e.g. the host is unreachable.
     */
    private static final int ERRCODE_NO_REPLY = -1;

    private DingdingHttp() {
    }

    /**
     * URL of an oapi path such as "/gettoken".
     */
    static String oapiUrl(String path) {
        return base(OAPI_URL) + path;
    }

    /**
     * URL of a v1.0 API path such as "/v1.0/todo/...".
     */
    static String apiUrl(String path) {
        return base(API_URL) + path;
    }

    private static String base(String defaultUrl) {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.trim().isEmpty()) {
            return defaultUrl;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * UTF-8 encoding for a query value or a path segment; null counts as empty.
     */
    static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // A plus stands for a space only in a query, so spaces are written as %20.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one request and gives back its status and JSON reply. A body, when given, is sent as
     * UTF-8 JSON. Failures to connect or read are given back as status -1 with the reason as
     * the reply's message, so callers never see an exception.
     */
    private static Reply send(String method, String url, Map<String, String> headers, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            // 4xx and 5xx replies come on the error stream.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = read(in);
            return new Reply(status, parse(text));
        } catch (IOException | RuntimeException e) {
            JSONObject reply = new JSONObject();
            reply.put("message", e.getMessage() != null ? e.getMessage() : e.toString());
            return new Reply(ERRCODE_NO_REPLY, reply);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends one oapi request and gives back its JSON reply, which carries errcode and errmsg. A
     * reply without errcode, or no reply, is turned into that shape.
     */
    static JSONObject sendOapi(String method, String url, JSONObject body) {
        Reply reply = send(method, url, null, body);
        if (isSuccess(reply) && reply.getBody().containsKey("errcode")) {
            return reply.getBody();
        }
        return failure(isSuccess(reply) ? ERRCODE_NO_REPLY : reply.getStatus(), reply);
    }

    /**
     * Sends one v1.0 API request with the access token in its header. The v1.0 API answers with
     * the HTTP status alone, so its reply is turned into the oapi shape: errcode 0 and errmsg
     * "ok" next to the reply's fields on 2xx, otherwise errcode the HTTP status and errmsg the
     * reply's message.
     */
    static JSONObject sendApi(String method, String url, String accessToken, JSONObject body) {
        Map<String, String> headers = new HashMap<>(1);
        headers.put("x-acs-dingtalk-access-token", accessToken == null ? "" : accessToken);
        Reply reply = send(method, url, headers, body);
        if (!isSuccess(reply)) {
            return failure(reply.getStatus(), reply);
        }
        JSONObject result = new JSONObject(true);
        result.put("errcode", 0);
        result.put("errmsg", "ok");
        result.putAll(reply.getBody());
        return result;
    }

    private static boolean isSuccess(Reply reply) {
        return reply.getStatus() >= 200 && reply.getStatus() < 300;
    }

    /**
     * errmsg is the reply's message, else the reply itself, else the HTTP status.
     */
    private static JSONObject failure(int errcode, Reply reply) {
        JSONObject body = reply.getBody();
        String errmsg;
        if (body.getString("message") != null) {
            errmsg = body.getString("message");
        } else if (body.getString("errmsg") != null) {
            errmsg = body.getString("errmsg");
        } else if (!body.isEmpty()) {
            errmsg = body.toJSONString();
        } else {
            errmsg = "HTTP " + reply.getStatus();
        }
        JSONObject failure = new JSONObject(true);
        failure.put("errcode", errcode);
        failure.put("errmsg", errmsg);
        return failure;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * An empty reply counts as an empty object; a reply that is not a JSON object is kept as
     * its text under "message".
     */
    private static JSONObject parse(String text) {
        if (text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            Object value = JSON.parse(text);
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
        } catch (RuntimeException e) {
            // not JSON: kept as text below
        }
        JSONObject json = new JSONObject();
        json.put("message", text);
        return json;
    }

    /**
     * An HTTP status and the JSON reply that came with it.
     */
    private static final class Reply {

        private final int status;
        private final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        int getStatus() {
            return status;
        }

        JSONObject getBody() {
            return body;
        }
    }
}
