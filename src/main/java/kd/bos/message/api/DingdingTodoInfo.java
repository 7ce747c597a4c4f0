package kd.bos.message.api;

/**
 * A Dingding to-do as the v1.0 to-do API addresses it: the user's open id and the task id,
 * which for a task-type to-do is the Dingding process instance id.
 */
public class DingdingTodoInfo {

    /**
     * Open id of the user who owns the to-do.
     */
    private String userId;

    /**
     * Title of the to-do.
     */
    private String title;

    /**
     * Dingding process instance id, used as the to-do's task id.
     */
    private String processInstanceId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
