/*
 * Maps each preset channel to its lowercase channel number, the code kept on msg_channel records,
 * and finds a preset channel again from that number.
 */
package kd.bos.message.api;

/**
 * 预置消息渠道。MC 为消息中心本身，没有对应的 msg_channel 记录。
 */
public enum MessageChannels {

    SMS("sms"),
    EMAIL("email"),
    DINGDING("dingding"),
    WEIXINQY("weixinqy"),
    WELINK("welink"),
    SYSNOTICE("sysnotice"),
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 根据渠道编码获取预置渠道，非预置渠道返回 null
     */
    public static MessageChannels getChannelValueOf(String number) {
        for (MessageChannels channel : values()) {
            // The constant's number is the receiver of equals, so a null argument gives null
            // rather than an exception; matching is case-sensitive, so "Email" finds nothing.
            if (channel.number.equals(number)) {
                return channel;
            }
        }
        return null;
    }
}
