/*
 * Maps the state numbers stored in msg_log_detail records to localized display names. Each
 * constant pairs a MultiLangEnumBridge caption with a lowercase number. The static getName(String)
 * finds a constant by an exact, case-sensitive match on that number.
 */
package kd.bos.message.util;

import kd.bos.message.mutilLange.MultiLangEnumBridge;

import org.apache.commons.lang.StringUtils;

/**
 * @description msg_log_detail的msgstate状态枚举
 */
public enum  MsgStateEnum {

    SUCCESS(new MultiLangEnumBridge("推送成功", "MsgStateEnum_0", "bos-message-formplugin"), "success"),
    FAIL(new MultiLangEnumBridge("推送失败", "MsgStateEnum_1", "bos-message-formplugin"), "fail"),
    NORMAL(new MultiLangEnumBridge("队列堆积", "MsgStateEnum_2", "bos-message-formplugin"), "normal"),
    INTERVENE(new MultiLangEnumBridge("业务干预", "MsgStateEnum_3", "bos-message-formplugin"), "intervene"),
    DEALFAIL(new MultiLangEnumBridge("标记已读失败", "MsgStateEnum_4", "bos-message-formplugin"), "dealfail");

    /**
     * 枚举名称
     */
    private MultiLangEnumBridge name;
    /**
     * 枚举编号
     */
    private String number;

    MsgStateEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }


    /**
     * 获取枚举编号.
     */
    public String getNumber() {
        return number;
    }

    /**
     * 根据枚举编号获取枚举项名称
     */
    public static String getName(String number) {
        if (number == null) {
            return null;
        }

        // Linear scan over all constants. "FAIL", any unknown number, or null input returns null.
        for (MsgStateEnum msgStateEnum : MsgStateEnum.values()) {
            if (StringUtils.equals(number, msgStateEnum.getNumber())) {
                return msgStateEnum.getName();
            }
        }
        return null;
    }

    /**
     * 获取枚举项显示名称
     *
     * @return String
     */
    public String getName() {
        // The caption is loaded from the bridge on every call rather than stored as text.
        return name.loadKDString();
    }

}
