package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Dingding process instances (work records).
 */
public class DingdingProcessInstanceUtils {

    private DingdingProcessInstanceUtils() {
    }

    /**
     * Sets the status and result of a Dingding process instance; the reply carries errcode and errmsg.
     */
    public static JSONObject updateProcessInstanceStatus(Long agentId, String accessToken, String dProcessInstanceId,
            String status, String result) {
        JSONObject request = new JSONObject().fluentPut("agentid", agentId).fluentPut("process_instance_id", dProcessInstanceId)
            .fluentPut("status", status).fluentPut("result", result);
        return DingdingHttp.send("POST", DingdingHttp.url(DingdingHttp.OAPI, "/topapi/process/workrecord/update?access_token="
            + DingdingHttp.encode(accessToken)), null, new JSONObject().fluentPut("request", request));
    }
}
