/*
 * Answers channel questions from cached settings or from msg_channel queries: whether rich text is
 * on, whether a comma-separated id list names a channel of a category, and rebuilding the cached
 * list of every channel number.
 */
package kd.bos.message.channel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.util.PluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息渠道工具类
 */
public class MessageChannelUtils {

    public static MsgChannelInfo getChannelConfig(String channelNumber) {
        return MsgServiceCache.getMsgChannel(channelNumber);
    }

    /**
     * 渠道配置中启用了富文本
     */
    public static boolean isEnableRichTextChannel(String channelNumber) {
        // getChannelConfig gives null for a missing or disabled channel, so such a channel counts
        // as rich text off.
        MsgChannelInfo info = getChannelConfig(channelNumber);
        return info != null && info.isEnableRichText();
    }

    /**
     * 逗号分隔的渠道ID中是否含有该类别的渠道
     */
    public static boolean containsSpecificId(String commaIds, String category) {
        List<Long> ids = new ArrayList<>();
        // Pieces that PluginUtil.isNotEmpty rejects are skipped and the rest trimmed, so "1,,2,"
        // gives ids 1 and 2; a piece that is not a number makes Long.valueOf throw
        // NumberFormatException.
        for (String id : commaIds.split(",")) {
            if (PluginUtil.isNotEmpty(id)) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        // An empty id list returns false without querying.
        return !ids.isEmpty() && QueryServiceHelper.exists("msg_channel",
            new QFilter("id", "in", ids).and("category", "=", category).toArray());
    }

    /**
     * 重建缓存中的渠道编码列表
     */
    public static void updateMsgChannelTagKeyInCache() {
        List<String> numbers = new ArrayList<>();
        // A null filter reads every channel, enabled or not, and the joined list replaces the
        // earlier value under one key.
        for (DynamicObject channel : QueryServiceHelper.query("msg_channel", "number", null)) {
            numbers.add(channel.getString("number"));
        }
        MsgServiceCacheHelper.CACHE.put(PluginUtil.getCacheKey("msgchanneltags"), String.join(",", numbers));
    }
}
