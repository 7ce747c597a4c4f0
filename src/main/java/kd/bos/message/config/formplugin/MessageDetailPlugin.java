/*
 * Fills the detail view of one failed message. The failMsgId custom param selects the record
 * through FailMessageUtil.getFailMessageById, and most map values are copied straight into model
 * fields. Content, msgurl and config are derived instead. Content prefers the desensitized text.
 * Msgurl falls back from the runtime config to the stored config to the record. Config is rebuilt
 * from both JSON maps with some entries encoded.
 */
package kd.bos.message.config.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageUtils;

/**
 * 消息发送详情：用于展示某条发送失败消息的详情。
 *
 */
public class MessageDetailPlugin extends AbstractFormPlugin {
    private static final String CONTENT = "content";

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The param must be a Long or absent; any other type fails the cast.
        Long failMsgId = (Long) this.getView().getFormShowParameter().getCustomParam("failMsgId");
        Map<String, Object> failMsgDetail = FailMessageUtil.getFailMessageById(failMsgId);
        IDataModel model = this.getModel();
        model.setValue("sendername", failMsgDetail.get("sendername"));
        model.setValue("receiver", failMsgDetail.get("receiver"));
        model.setValue("entityname", failMsgDetail.get("entityname"));
        model.setValue("type", failMsgDetail.get("type"));
        model.setValue("channel", failMsgDetail.get("channel"));
        model.setValue("tplscene", failMsgDetail.get("tplscene"));
        model.setValue("tag", failMsgDetail.get("tag"));
        model.setValue("createdate", failMsgDetail.get("createdate"));
        model.setValue("title", failMsgDetail.get("title"));
        // Desensitized content wins, and the raw content is used only when desenscontent is blank.
        // For example, desenscontent "" and content "abc" give "abc".
        String content =
            StringUtils.isNotBlank(failMsgDetail.get("desenscontent")) ? (String)failMsgDetail.get("desenscontent")
                : "";
        if (StringUtils.isBlank(content)) {
            content = StringUtils.isNotBlank(failMsgDetail.get("content")) ? (String)failMsgDetail.get("content") : "";
        }
        model.setValue("content", content);
        model.setValue("failreason", failMsgDetail.get("failreason"));
        Object runtimeConfig = failMsgDetail.get("runtimeconfig");
        Map<String, Object> runtimeParams;
        // Empty or missing JSON yields an empty map, so the lookups below never run on null.
        if (runtimeConfig != null && MessageUtils.isNotEmpty((String)runtimeConfig)) {
            runtimeParams =
                (Map<String, Object>)SerializationUtils.fromJsonString((String)runtimeConfig, Map.class);
        } else {
            runtimeParams = new HashMap<>();
        }
        Object config = failMsgDetail.get("config");
        Map<String, Object> params;
        if (config != null && MessageUtils.isNotEmpty((String)config)) {
            params = (Map<String, Object>)SerializationUtils.fromJsonString((String)config, Map.class);
        } else {
            params = new HashMap<>();
        }
        String msgUrl = null;
        if (runtimeParams.containsKey("msgUrl")) {
            msgUrl = (String)runtimeParams.get("msgUrl");
        }
        // The fallback order is runtime config, then config, then the record's msgurl. Runtime
        // msgUrl "" with config msgUrl "u" gives "u".
        if (MessageUtils.isEmpty(msgUrl)) {
            msgUrl = (String)params.get("msgUrl");
        }
        model.setValue("msgurl", MessageUtils.isEmpty(msgUrl) ? failMsgDetail.get("msgurl") : msgUrl);
        // Runtime entries overwrite config entries with the same key. This merge happens before the
        // encoding below.
        params.putAll(runtimeParams);
        // The phone entry is encoded only when a bizDescprtion entry is also present, while
        // successSendUser is encoded whenever it is present. Each value is turned into JSON before
        // Encrypters.encode.
        if (params.containsKey("bizDescprtion") && params.containsKey("phone")) {
            String phone = Encrypters.encode(SerializationUtils.toJsonString(params.get("phone")));
            params.put("phone", phone);
        }
        if (params.containsKey("successSendUser")) {
            String successSendUser = Encrypters.encode(SerializationUtils.toJsonString(params.get("successSendUser")));
            params.put("successSendUser", successSendUser);
        }
        // When both configs are empty, the config field is left unset.
        if (!params.isEmpty()) {
            model.setValue("config", SerializationUtils.toJsonString(params));
        }
        model.setValue("tpl", failMsgDetail.get("tpl"));
        model.setValue("state", failMsgDetail.get("state"));
        model.setValue("toall", failMsgDetail.get("toall"));

    }

}
