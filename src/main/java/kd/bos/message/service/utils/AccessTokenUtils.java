package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Dingding access tokens.
 */
public class AccessTokenUtils {

    private AccessTokenUtils() {
    }

    /**
     * Asks Dingding for an access token of the app. The reply carries errcode and errmsg, and on
     * success access_token and expires_in; a failed call is answered with a nonzero errcode
     * instead of an exception.
     */
    public static JSONObject getDingdingAccessToken(String appKey, String appSecret) {
        String url = DingdingHttp.oapiUrl("/gettoken?appkey=" + DingdingHttp.encode(appKey)
                + "&appsecret=" + DingdingHttp.encode(appSecret));
        return DingdingHttp.sendOapi("GET", url, null);
    }
}
