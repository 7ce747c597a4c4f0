package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Dingding process instances (work records).
 */
public class DingdingProcessInstanceUtils {

    private DingdingProcessInstanceUtils() {
    }

    /**
     * Sets the status and result of a Dingding process instance. The reply carries errcode and
     * errmsg; a failed call is answered with a nonzero errcode instead of an exception.
     */
    public static JSONObject updateProcessInstanceStatus(Long agentId, String accessToken, String dProcessInstanceId,
            String status, String result) {
        JSONObject request = new JSONObject(true);
        request.put("agentid", agentId);
        request.put("process_instance_id", dProcessInstanceId);
        request.put("status", status);
        request.put("result", result);
        JSONObject body = new JSONObject(true);
        body.put("request", request);
        String url = DingdingHttp.oapiUrl("/topapi/process/workrecord/update?access_token="
                + DingdingHttp.encode(accessToken));
        return DingdingHttp.sendOapi("POST", url, body);
    }
}
