// Stand-in for the host platform: who is working, in which account and language.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId = 1L;
    private Lang lang = Lang.zh_CN;

    /**
     * One shared instance for all callers; the platform keeps one per request.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public String getAccountId() {
        return "1001";
    }

    public String getTenantId() {
        return "standin";
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
