package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The one place that talks HTTP to Dingding: a JSON request, answered in the oapi shape (errcode, errmsg, ...).
 * The system property dingtalk.url, when set, replaces both of Dingding's base URLs.
 */
final class DingdingHttp {

    static final String OAPI = "https://oapi.dingtalk.com";
    static final String API = "https://api.dingtalk.com";

    private DingdingHttp() {
    }

    static String url(String base, String path) {
        return System.getProperty("dingtalk.url", base) + path;
    }

    /** UTF-8 encoding for a query value or a path segment (a space as %20, which both take). */
    static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one request. An oapi reply (no access token given) carries errcode and errmsg itself; a v1.0 API reply,
     * sent with the access token in its header, gets errcode 0 on a 2xx status, else the status with the reply's
     * message. No reply at all is errcode -1 with the reason.
     */
    static JSONObject send(String method, String url, String accessToken, JSONObject body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (accessToken != null) {
                conn.setRequestProperty("x-acs-dingtalk-access-token", accessToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            JSONObject reply;
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                reply = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            }
            if (accessToken != null) {
                reply.put("errcode", status < 300 ? 0 : status);
                reply.put("errmsg", status < 300 ? "ok" : reply.getString("message"));
            }
            return reply;
        } catch (IOException e) {
            return new JSONObject().fluentPut("errcode", -1).fluentPut("errmsg", e.toString());
        }
    }
}
