package kd.bos.message.service.utils;

/**
 * Result codes that Dingding accepts for a completed work record or task.
 */
public enum TodoResult {

    AGREE("agree");

    private final String number;

    TodoResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
