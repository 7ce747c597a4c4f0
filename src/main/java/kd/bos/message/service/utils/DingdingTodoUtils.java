package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.DingdingTodoInfo;

/**
 * Dingding to-dos: tasks of a work record, and to-dos of the v1.0 to-do API. Every reply carries
 * errcode and errmsg; a failed call is answered with a nonzero errcode instead of an exception.
 */
public class DingdingTodoUtils {

    private DingdingTodoUtils() {
    }

    /**
     * Sets the status and result of one task of a Dingding process instance.
     */
    public static JSONObject updateTodoStatus(Long agentId, String accessToken, String dProcessInstanceId, Long todoId,
            String status, String result) {
        JSONObject task = new JSONObject(true);
        task.put("task_id", todoId);
        task.put("status", status);
        task.put("result", result);
        JSONArray tasks = new JSONArray();
        tasks.add(task);
        JSONObject request = new JSONObject(true);
        request.put("agentid", agentId);
        request.put("process_instance_id", dProcessInstanceId);
        request.put("tasks", tasks);
        JSONObject body = new JSONObject(true);
        body.put("request", request);
        String url = DingdingHttp.oapiUrl("/topapi/process/workrecord/task/update?access_token="
                + DingdingHttp.encode(accessToken));
        return DingdingHttp.sendOapi("POST", url, body);
    }

    /**
     * Marks the user's to-do done. The to-do's task id is the info's process instance id.
     */
    public static JSONObject updateTodoTask(String accessToken, DingdingTodoInfo info) {
        JSONObject body = new JSONObject(true);
        body.put("done", true);
        return DingdingHttp.sendApi("PUT", todoUrl(info), accessToken, body);
    }

    /**
     * Deletes the user's to-do. The to-do's task id is the info's process instance id.
     */
    public static JSONObject deleteTodoTask(String accessToken, DingdingTodoInfo info) {
        return DingdingHttp.sendApi("DELETE", todoUrl(info), accessToken, null);
    }

    /**
     * The user acts on the to-do as its own operator.
     */
    private static String todoUrl(DingdingTodoInfo info) {
        String userId = DingdingHttp.encode(info.getUserId());
        return DingdingHttp.apiUrl("/v1.0/todo/users/" + userId + "/tasks/"
                + DingdingHttp.encode(info.getProcessInstanceId()) + "?operatorId=" + userId);
    }
}
