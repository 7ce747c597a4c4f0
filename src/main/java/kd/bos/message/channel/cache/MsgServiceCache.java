/*
 * Serves enabled channel settings through a read-through cache: getMsgChannel parses the JSON copy
 * kept in the shared map, or on a miss loads the enabled msg_channel record, builds a
 * MsgChannelInfo and stores it as JSON. refreshMsgChannelCacheInfo drops the entry and, unless
 * told only to remove it, reloads it at once. Since the cache holds text, changing a returned
 * object never changes the cached copy.
 */
package kd.bos.message.channel.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.util.PluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息渠道配置缓存
 */
public class MsgServiceCache {

    /**
     * 获取启用的渠道配置，先取缓存，缓存中没有时读取 msg_channel；渠道不存在或未启用时返回 null
     */
    public static MsgChannelInfo getMsgChannel(String channelNumber) {
        String cached = MsgServiceCacheHelper.CACHE.get(getKey(channelNumber));
        if (cached != null) {
            return JSON.parseObject(cached, MsgChannelInfo.class);
        }
        MsgChannelInfo info = loadMsgChannel(channelNumber);
        // Misses are not stored, so a missing or disabled channel is queried again on every call.
        if (info != null) {
            MsgServiceCacheHelper.CACHE.put(getKey(channelNumber), JSON.toJSONString(info));
        }
        return info;
    }

    /**
     * 刷新渠道缓存：remove 为 true 时删除，否则重新读取
     */
    public static void refreshMsgChannelCacheInfo(String channelNumber, boolean remove) {
        // Removing first forces getMsgChannel to miss and read the record again; a channel
        // disabled meanwhile stays out of the cache.
        MsgServiceCacheHelper.CACHE.remove(getKey(channelNumber));
        if (!remove) {
            getMsgChannel(channelNumber);
        }
    }

    private static MsgChannelInfo loadMsgChannel(String channelNumber) {
        DynamicObject channel = QueryServiceHelper.queryOne("msg_channel", "number, category, mobileappconfig, agentid, appkey, appsecret",
            new QFilter("number", "=", channelNumber).and("enable", "=", Boolean.TRUE).toArray());
        if (channel == null) {
            return null;
        }
        MsgChannelInfo info = new MsgChannelInfo();
        info.setCategory(channel.getString("category"));
        info.setAgentid(channel.getString("agentid"));
        info.setAppkey(Encrypters.decode(channel.getString("appkey")));
        info.setAppsecret(Encrypters.decode(channel.getString("appsecret")));
        String config = channel.getString("mobileappconfig");
        // Without a JSON object in mobileappconfig, or without enablerichtext true in it, rich
        // text stays false.
        if (PluginUtil.isJSONObject(config)) {
            info.setEnableRichText(Boolean.TRUE.equals(JSONObject.parseObject(config).getBoolean("enablerichtext")));
        }
        return info;
    }

    private static String getKey(String channelNumber) {
        return PluginUtil.getCacheKey("msgchannel", channelNumber);
    }
}
