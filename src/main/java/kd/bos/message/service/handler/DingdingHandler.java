package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.utils.DingdingTodoUtils;

/**
 * Custom Dingding to-dos, made through the v1.0 to-do API. The script parameters hold a "data" map with accessToken,
 * taskId and userId (the user's open id). A refused call throws KDBizException with Dingding's message.
 */
public class DingdingHandler {

    private DingdingHandler() {
    }

    public static void invokeCustomDealTodo(Map<String, Object> scriptParams) {
        Map<?, ?> data = (Map<?, ?>) scriptParams.get("data");
        check(DingdingTodoUtils.updateTodoTask((String) data.get("accessToken"), toTodoInfo(data)));
    }

    public static void invokeCustomDeleteTodo(Map<String, Object> scriptParams) {
        Map<?, ?> data = (Map<?, ?>) scriptParams.get("data");
        check(DingdingTodoUtils.deleteTodoTask((String) data.get("accessToken"), toTodoInfo(data)));
    }

    /**
     * The v1.0 to-do is addressed by user and task id, the latter carried as process instance id.
     */
    private static DingdingTodoInfo toTodoInfo(Map<?, ?> data) {
        DingdingTodoInfo info = new DingdingTodoInfo();
        info.setUserId((String) data.get("userId"));
        info.setProcessInstanceId((String) data.get("taskId"));
        return info;
    }

    private static void check(JSONObject reply) {
        if (reply.getIntValue("errcode") != 0) {
            throw new KDBizException(reply.getString("errmsg"));
        }
    }
}
