/*
 * Lists the message center's task menus, each with the lowercase number getNumber returns.
 */
package kd.bos.message.menuconfig;

/**
 * 消息中心任务菜单
 */
public enum MessageMenuConfigEnum {

    TOHANDLE("tohandle"),
    HANDLED("handled"),
    TOAPPLY("toapply"),
    APPLYED("applyed"),
    TOAPPLYNEW("toapplynew"),
    APPLYEDNEW("applyednew");

    private final String number;

    MessageMenuConfigEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
