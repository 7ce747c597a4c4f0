/*
 * Reads message log records and resends failed ones. batchResendFailMessage loads the chosen
 * records in a resendable state, finds an email-category channel with each record's channel
 * number, rebuilds the email and the channel's SMTP settings into an EmailParameter, sends it
 * through EmailHandler.send and saves each record on its own with its new state or its error.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.message.service.pa.message.EmailParameter;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息日志（wf_msg_failmessage）工具类
 */
public class FailMessageUtil {

    private static final String FAILMESSAGE = "wf_msg_failmessage";

    /** 可重发的状态：失败、业务干预、标记已读失败 */
    private static final List<String> RESENDABLE_STATES = Arrays.asList("fail", "intervene", "dealfail");

    /**
     * 消息日志记录的各字段，记录不存在时返回 null
     */
    public static Map<String, Object> getFailMessageById(long id) {
        DynamicObject message = BusinessDataServiceHelper.loadSingle(id, FAILMESSAGE);
        if (message == null) {
            return null;
        }
        Map<String, Object> detail = new HashMap<>();
        // Every field of the record's type is copied into the map under its field name.
        for (String field : message.getDataEntityType().getAllFields().keySet()) {
            detail.put(field, message.get(field));
        }
        // id is put last so it holds the primary key value even if a field named id exists.
        detail.put("id", message.getPkValue());
        return detail;
    }

    /**
     * 重发消息：只重发存在且处于可重发状态、渠道在本工程中有发送实现（电子邮件）的消息；channels 不为空时只重发这些渠道的消息。
     * 成功后状态改为 success，失败时记录原因。返回重发成功的消息ID
     */
    public static List<Long> batchResendFailMessage(List<Long> ids, List<String> channels) {
        List<Long> resentIds = new ArrayList<>();
        // Both filters apply, so an id that is missing or in another state, such as success, is
        // left out of the result.
        for (DynamicObject message : BusinessDataServiceHelper.load(FAILMESSAGE, "id, state, channelnumber, title, content, receiver",
            new QFilter[] {new QFilter("id", "in", ids), new QFilter("state", "in", RESENDABLE_STATES)})) {
            String channelNumber = message.getString("channelnumber");
            DynamicObject channel = QueryServiceHelper.queryOne("msg_channel", "*",
                new QFilter("number", "=", channelNumber).and("category", "=", "email").toArray());
            // Non-email channels and channels outside the given list are skipped without saving,
            // so their state and reason stay as they were; a null list means every email channel
            // qualifies.
            if (channel == null || (channels != null && !channels.contains(channelNumber))) {
                continue;
            }
            // Each record is sent and saved alone, so one failure does not stop the rest; on
            // failure only failreason changes and the state stays resendable.
            try {
                EmailHandler.send(getEmailParameter(channel, message));
                message.set("state", "success");
                message.set("failreason", "");
                resentIds.add(message.getLong("id"));
            } catch (Exception e) {
                message.set("failreason", MessageUtils.getExceptionStacktrace(e));
            }
            SaveServiceHelper.save(new DynamicObject[] {message});
        }
        return resentIds;
    }

    private static EmailParameter getEmailParameter(DynamicObject channel, DynamicObject message) {
        EmailInfo info = new EmailInfo();
        info.setTitle(message.getString("title"));
        info.setContent(message.getString("content"));
        info.setReceiver(Arrays.asList(message.getString("receiver").split("[,;]")));
        String config = channel.getString("mobileappconfig");
        // Authentication and protocol come from the mobileappconfig JSON, the other settings from
        // the channel's own fields; missing or non-JSON config means no authentication and plain
        // SMTP.
        JSONObject emailConfig = PluginUtil.isJSONObject(config) ? JSONObject.parseObject(config) : new JSONObject();
        return new EmailParameter(Boolean.TRUE.equals(emailConfig.getBoolean("auth")), channel.getString("smtphost"),
            channel.getString("smtpport"), emailConfig.getString("smtpProtocol"), channel.getString("username"),
            Encrypters.decode(channel.getString("password")), channel.getString("fromaccount"),
            PluginUtil.getLocaleValue(channel.getLocaleString("fromusername")), channel.getString("domain"), info);
    }
}
