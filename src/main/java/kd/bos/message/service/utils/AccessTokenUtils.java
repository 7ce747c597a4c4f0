package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Dingding access tokens.
 */
public class AccessTokenUtils {

    private AccessTokenUtils() {
    }

    /**
     * Asks Dingding for an access token of the app: errcode and errmsg, and on success access_token and expires_in.
     */
    public static JSONObject getDingdingAccessToken(String appKey, String appSecret) {
        return DingdingHttp.send("GET", DingdingHttp.url(DingdingHttp.OAPI, "/gettoken?appkey=" + DingdingHttp.encode(appKey)
            + "&appsecret=" + DingdingHttp.encode(appSecret)), null, null);
    }
}
