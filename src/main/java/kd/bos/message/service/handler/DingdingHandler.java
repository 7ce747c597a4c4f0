package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.utils.DingdingTodoUtils;

/**
 * Custom Dingding to-dos, made through the v1.0 to-do API. The script parameters hold a "data"
 * map with accessToken, taskId and userId (the user's open id).
 */
public class DingdingHandler {

    private static final String DATA = "data";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String TASK_ID = "taskId";
    private static final String USER_ID = "userId";

    private DingdingHandler() {
    }

    /**
     * Marks the custom to-do done; throws KDBizException with Dingding's message on failure.
     */
    public static void invokeCustomDealTodo(Map<String, Object> scriptParams) {
        Map<?, ?> data = getData(scriptParams);
        check(DingdingTodoUtils.updateTodoTask(getText(data, ACCESS_TOKEN), toTodoInfo(data)));
    }

    /**
     * Deletes the custom to-do; throws KDBizException with Dingding's message on failure.
     */
    public static void invokeCustomDeleteTodo(Map<String, Object> scriptParams) {
        Map<?, ?> data = getData(scriptParams);
        check(DingdingTodoUtils.deleteTodoTask(getText(data, ACCESS_TOKEN), toTodoInfo(data)));
    }

    private static Map<?, ?> getData(Map<String, Object> scriptParams) {
        Object data = scriptParams == null ? null : scriptParams.get(DATA);
        if (!(data instanceof Map)) {
            throw new KDBizException("scriptParams has no data map");
        }
        return (Map<?, ?>) data;
    }

    /**
     * A missing or blank value is refused before anything is sent.
     */
    private static String getText(Map<?, ?> data, String key) {
        Object value = data.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            throw new KDBizException("data has no " + key);
        }
        return value.toString();
    }

    /**
     * The v1.0 to-do is addressed by user and task id, the latter carried as process instance id.
     */
    private static DingdingTodoInfo toTodoInfo(Map<?, ?> data) {
        DingdingTodoInfo info = new DingdingTodoInfo();
        info.setUserId(getText(data, USER_ID));
        info.setProcessInstanceId(getText(data, TASK_ID));
        return info;
    }

    private static void check(JSONObject reply) {
        Integer errcode = reply.getInteger("errcode");
        if (errcode == null || errcode != 0) {
            throw new KDBizException(reply.getString("errmsg"));
        }
    }
}
