package kd.bos.message.service.utils;

/**
 * Status codes that Dingding accepts for a work record or one of its tasks.
 */
public enum TodoStatus {

    COMPLETED("COMPLETED"),
    CANCELED("CANCELED");

    private final String number;

    TodoStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
