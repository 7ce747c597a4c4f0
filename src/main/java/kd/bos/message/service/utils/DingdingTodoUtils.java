package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.DingdingTodoInfo;

/**
 * Dingding to-dos: tasks of a work record, and to-dos of the v1.0 to-do API. Every reply carries errcode and errmsg.
 */
public class DingdingTodoUtils {

    private DingdingTodoUtils() {
    }

    /**
     * Sets the status and result of one task of a Dingding process instance.
     */
    public static JSONObject updateTodoStatus(Long agentId, String accessToken, String dProcessInstanceId, Long todoId,
            String status, String result) {
        JSONObject task = new JSONObject().fluentPut("task_id", todoId).fluentPut("status", status).fluentPut("result", result);
        JSONObject request = new JSONObject().fluentPut("agentid", agentId).fluentPut("process_instance_id", dProcessInstanceId)
            .fluentPut("tasks", new JSONArray().fluentAdd(task));
        return DingdingHttp.send("POST", DingdingHttp.url(DingdingHttp.OAPI, "/topapi/process/workrecord/task/update?access_token="
            + DingdingHttp.encode(accessToken)), null, new JSONObject().fluentPut("request", request));
    }

    /**
     * Marks the user's to-do done. The to-do's task id is the info's process instance id.
     */
    public static JSONObject updateTodoTask(String accessToken, DingdingTodoInfo info) {
        return DingdingHttp.send("PUT", todoUrl(info), accessToken, new JSONObject().fluentPut("done", true));
    }

    /**
     * Deletes the user's to-do. The to-do's task id is the info's process instance id.
     */
    public static JSONObject deleteTodoTask(String accessToken, DingdingTodoInfo info) {
        return DingdingHttp.send("DELETE", todoUrl(info), accessToken, null);
    }

    /**
     * The user acts on the to-do as its own operator.
     */
    private static String todoUrl(DingdingTodoInfo info) {
        String userId = DingdingHttp.encode(info.getUserId());
        return DingdingHttp.url(DingdingHttp.API, "/v1.0/todo/users/" + userId + "/tasks/"
            + DingdingHttp.encode(info.getProcessInstanceId()) + "?operatorId=" + userId);
    }
}
