/*
 * Builds the keys for message service entries and reads and writes them in one in-memory map
 * shared across the process. Listener, template and menu entries are only keyed, stored or removed
 * here; test email send times are kept per current user as one comma-joined string of
 * milliseconds, appended to, read back and replaced through the helpers below.
 */
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.message.util.PluginUtil;

/**
 * 消息服务缓存：监听器、模板、菜单配置、渠道及测试邮件发送时间。缓存 key 均带账套标识
 */
public class MsgServiceCacheHelper {

    /** 缓存本身 */
    public static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static String getMsgListenterKey(String entityNumber, String msgTypeNumber) {
        return PluginUtil.getCacheKey("msglistener", entityNumber, msgTypeNumber);
    }

    public static String getTemplateCacheKey(String type, String channel, String scene, String entityNumber) {
        return PluginUtil.getCacheKey("msgtemplate", type, channel, scene, entityNumber);
    }

    public static String getTemplateCacheKey(String templateNumber) {
        return PluginUtil.getCacheKey("msgtemplate", templateNumber);
    }

    /**
     * Stores under the same key getTemplateCacheKey builds from these four parts, so a lookup must
     * pass equal values in the same order.
     */
    public static void putTemplateCache(String type, String channel, String scene, String entityNumber, String json) {
        CACHE.put(getTemplateCacheKey(type, channel, scene, entityNumber), json);
    }

    public static void putTemplateCache(String templateNumber, String json) {
        CACHE.put(getTemplateCacheKey(templateNumber), json);
    }

    public static void deleteCache(String... keys) {
        for (String key : keys) {
            CACHE.remove(key);
        }
    }

    private static String getMenuConfigKey() {
        return PluginUtil.getCacheKey("menuconfig");
    }

    public static void removeMenuConfigCache() {
        CACHE.remove(getMenuConfigKey());
    }

    /**
     * 当前用户测试邮件的发送时间（毫秒），无记录时返回 null
     */
    public static String[] getEmailTestTimeMillis() {
        String times = CACHE.get(getEmailTestKey());
        // Splitting undoes the joining done by addEmailTestTimeMillis and
        // resetEmailTestTimeMillis.
        return times == null ? null : times.split(",");
    }

    public static void addEmailTestTimeMillis(String millis) {
        // merge appends in one step: the first value is stored as is, later ones as "old,new",
        // e.g. "1000" then "2000" gives "1000,2000".
        CACHE.merge(getEmailTestKey(), millis, (old, added) -> old + "," + added);
    }

    public static void resetEmailTestTimeMillis(String[] millis) {
        // Replaces the whole list; an empty array stores an empty string, which
        // getEmailTestTimeMillis splits into one empty element.
        CACHE.put(getEmailTestKey(), String.join(",", millis));
    }

    private static String getEmailTestKey() {
        // The key is built from the current user's id, so each user has a separate list.
        return PluginUtil.getCacheKey("emailtest", RequestContext.get().getUserId());
    }
}
