package kd.bos.message.service.utils;

/**
 * Status codes that Dingding accepts for a work record or one of its tasks.
 */
public enum TodoStatus {

    COMPLETED("COMPLETED"),
    CANCELED("CANCELED");

    /**
     * The code sent to Dingding.
     */
    private String number;

    TodoStatus(String number) {
        this.number = number;
    }

    /**
     * 获取枚举编号.
     */
    public String getNumber() {
        return number;
    }
}
