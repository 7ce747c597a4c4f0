/*
 * Shared helpers for message channels: null-tolerant emptiness checks, switching a channel's
 * enable flag, adding built-in public accounts to cloudHub channels, writing operation log records
 * and dropping a type's cached channel list. Each change loads the msg_channel or log record
 * through BusinessDataServiceHelper, sets fields and saves it with SaveServiceHelper. setEnable
 * also refreshes the channel cache under the channel number after it saves.
 */
package kd.bos.message.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.util.PluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息中心通用工具类
 */
public class MessageUtils {

    private static final String MSG_CHANNEL = "msg_channel";
    private static final String MOBILEAPPCONFIG = "mobileappconfig";
    /**
     * Key that identifies each public-account object in the mobileappconfig JSON array.
     */
    private static final String PUBACCNUMBER = "pubaccnumber";

    public static boolean isEmpty(String value) {
        return PluginUtil.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return PluginUtil.isNotEmpty(value);
    }

    public static boolean isNotEmptyString(Object value) {
        return !PluginUtil.isEmptyString(value);
    }

    /**
     * Treats null and an empty collection alike.
     */
    public static boolean isEmptyForCollection(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * 修改渠道的启用状态，渠道已是该状态时返回 false
     */
    public static boolean setEnable(Object pk, boolean enable) {
        // Returns false without saving when the record is missing or already holds the requested
        // state, so callers can tell a real change from a no-op.
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(pk, MSG_CHANNEL);
        if (channel == null || channel.getBoolean("enable") == enable) {
            return false;
        }
        channel.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {channel});
        // Runs after the save; the second argument is the inverse of enable, so it is true when
        // disabling.
        MsgServiceCache.refreshMsgChannelCacheInfo(channel.getString("number"), !enable);
        return true;
    }

    /**
     * 协同应用（cloudHub）渠道须含内置公众号 systempubacc 和 flowassist，缺少时补上并保存；其他渠道不变
     */
    public static void wrapYunzhijiaChannel(Object pk, String channelNumber) {
        // The primary key wins when both are given; the number is used only when pk is null.
        QFilter filter = pk != null ? new QFilter("id", "=", pk) : new QFilter("number", "=", channelNumber);
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(MSG_CHANNEL, "id, mobileapp, mobileappconfig", filter.toArray());
        if (channel == null || !"cloudHub".equals(channel.getString("mobileapp"))) {
            return;
        }
        String config = channel.getString(MOBILEAPPCONFIG);
        // A blank config starts as an empty array, while a stored JSON object or any other
        // non-array value leaves the channel untouched.
        Object parsed = isEmpty(config) ? new JSONArray() : JSON.parse(config);
        if (!(parsed instanceof JSONArray)) {
            return;
        }
        JSONArray accounts = (JSONArray) parsed;
        boolean changed = false;
        for (String builtIn : new String[] {"systempubacc", "flowassist"}) {
            // Example: the config [{"pubaccnumber":"acc1"}] gains systempubacc and then
            // flowassist, in that order, each with its number as the name and empty appid and
            // appkey.
            if (accounts.stream().noneMatch(a -> builtIn.equals(((JSONObject) a).getString(PUBACCNUMBER)))) {
                JSONObject account = new JSONObject();
                account.put(PUBACCNUMBER, builtIn);
                account.put("pubaccname", builtIn);
                account.put("appid", "");
                account.put("appkey", "");
                accounts.add(account);
                changed = true;
            }
        }
        // Saves only when an account was added, so calling this on a channel that is already
        // complete writes nothing.
        if (changed) {
            channel.set(MOBILEAPPCONFIG, accounts.toJSONString());
            SaveServiceHelper.save(new DynamicObject[] {channel});
        }
    }

    /**
     * Resolves the operation name in the current language and logs the description with no format
     * arguments.
     */
    public static void addOperateLog(String entity, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge desc) {
        addOperateLog(entity, opKey, opName.loadKDString(), desc);
    }

    /**
     * 记录操作日志：实体、操作、操作名称、描述（按参数格式化）、操作人、时间
     */
    public static void addOperateLog(String entity, String opKey, String opName, MultiLangEnumBridge desc, Object... args) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
        log.set("entity", entity);
        log.set("operation", opKey);
        log.set("name", opName);
        // The localized description is a format pattern, and args fill its % placeholders in
        // order.
        log.set("description", String.format(desc.loadKDString(), args));
        // The operator comes from the current request context, and the time is taken from the
        // local clock when logging.
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 清除消息类型的渠道缓存
     */
    public static void updateChannelsOfTypeInCache(Object typeId) {
        // Deletes the typechannels entry keyed by the string form of the type id.
        MsgServiceCacheHelper.deleteCache(PluginUtil.getCacheKey("typechannels", String.valueOf(typeId)));
    }

    /**
     * Returns the whole printed stack trace, causes included, as a single string.
     */
    public static String getExceptionStacktrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
