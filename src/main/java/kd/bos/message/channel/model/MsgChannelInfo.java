/*
 * Holds the settings of one enabled channel as MsgServiceCache reads them; the cache stores it as
 * JSON through these getters and setters, so a field lacking either one would be lost on a cache
 * round trip.
 */
package kd.bos.message.channel.model;

/**
 * 发送消息时读取的渠道配置（一条启用的 msg_channel 记录），密钥为解密后的值
 */
public class MsgChannelInfo {

    private String category;
    private String agentid;
    private String appkey;
    private String appsecret;
    /**
     * Stays false unless mobileappconfig holds enablerichtext true.
     */
    private boolean enableRichText;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAgentid() {
        return agentid;
    }

    public void setAgentid(String agentid) {
        this.agentid = agentid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAppsecret() {
        return appsecret;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public boolean isEnableRichText() {
        return enableRichText;
    }

    public void setEnableRichText(boolean enableRichText) {
        this.enableRichText = enableRichText;
    }
}
