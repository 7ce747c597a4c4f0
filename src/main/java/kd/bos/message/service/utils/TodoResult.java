package kd.bos.message.service.utils;

/**
 * Result codes that Dingding accepts for a completed work record or task.
 */
public enum TodoResult {

    AGREE("agree");

    /**
     * The code sent to Dingding.
     */
    private String number;

    TodoResult(String number) {
        this.number = number;
    }

    /**
     * 获取枚举编号.
     */
    public String getNumber() {
        return number;
    }
}
