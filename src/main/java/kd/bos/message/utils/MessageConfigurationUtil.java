/*
 * Reads the extra e-mail test ports from a comma-separated JVM system property into an ordered
 * set.
 */
package kd.bos.message.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 消息中心配置项
 */
public class MessageConfigurationUtil {

    /**
     * 允许测试邮件使用的其他端口，JVM 系统属性 msg.channel.email.port，逗号分隔；未配置时为空
     */
    public static Set<String> getMsgChannelEmailPort() {
        Set<String> ports = new LinkedHashSet<>();
        // For " 465, ,2525,465" the result is [465, 2525]: blanks are dropped, entries are
        // trimmed, and a duplicate is kept once, in first-seen order.
        for (String port : System.getProperty("msg.channel.email.port", "").split(",")) {
            if (!port.trim().isEmpty()) {
                ports.add(port.trim());
            }
        }
        return ports;
    }
}
