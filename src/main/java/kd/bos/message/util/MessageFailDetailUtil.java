/*
 * Builds the downloadable text for one failed-message log record as an ordered list of (section
 * title, body) pairs. getDownloadData loads the record by id through FailMessageUtil. It labels
 * each field with the display name of the matching property on the msg_log_detail entity metadata.
 * It chooses the content and the message URL from fallbacks, merges the stored config with the
 * runtime config, and passes some sensitive parameters through Encrypters.encode. The output holds
 * basic info, then the parameter set when it is not empty, then the failure reason, each line
 * formatted by the private assembly helpers.
 */
package kd.bos.message.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageUtils;

public class MessageFailDetailUtil {

    /**
     * Entity number whose property display names label the lines of the basic-info section.
     */
    private static final String FAILMESSAGEDETAIL = "msg_log_detail";

    /**
     * Returns null, not an empty list, when no record exists for failMsgId. Example: a record with
     * empty config and runtimeconfig yields two tuples, basic info and failure reason.
     */
    public static List<Tuple<String, String>> getDownloadData(long failMsgId) {


        List<Tuple<String, String>> downloadData = new ArrayList<>();
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(FAILMESSAGEDETAIL).getProperties();

        Map<String, Object> failMsgDetail = FailMessageUtil.getFailMessageById(failMsgId);
        if (ObjectUtils.isEmpty(failMsgDetail)) {
            return null;
        }
        //基本信息
        StringBuilder basicInfo = new StringBuilder();

        basicInfo.append(assembly(properties.get("title").getDisplayName().getLocaleValue(), toDisplayText(failMsgDetail.get("title"))));

        // The desensitized content is preferred, and the cast is reached only when the value is
        // not blank.
        String content = StringUtils.isNotBlank(failMsgDetail.get("desenscontent")) ? (String) failMsgDetail.get("desenscontent") : "";

        // 脱敏字段为空，则取content
        if (StringUtils.isBlank(content)) {
            content = StringUtils.isNotBlank(failMsgDetail.get("content")) ? (String) failMsgDetail.get("content") : "";
        }

        Map<String, Object> runtimeParams;
        Object runtimeConfig = failMsgDetail.get("runtimeconfig");
        // A null or empty JSON string gives an empty mutable map, so the lookups and putAll below
        // need no null checks.
        if (runtimeConfig == null || !MessageUtils.isNotEmpty((String) runtimeConfig)) {
            runtimeParams = new HashMap<>();
        } else {
            runtimeParams = SerializationUtils.fromJsonString((String) runtimeConfig, Map.class);
        }

        Map<String, Object> params;
        Object config = failMsgDetail.get("config");
        if (config == null || !MessageUtils.isNotEmpty((String) config)) {
            params = new HashMap<>();
        } else {
            params = SerializationUtils.fromJsonString((String) config, Map.class);
        }


        //优先取运行时参数中的msgUrl，其次取配置参数，最后取记录中的msgurl
        String msgUrl = null;
        // Example: runtime params without msgUrl and config {"msgUrl":"/a"} give "/a". When
        // neither has it, the record's own msgurl column is used.
        if (runtimeParams.containsKey("msgUrl")) {
            msgUrl = (String) runtimeParams.get("msgUrl");
        }
        if (MessageUtils.isEmpty(msgUrl)) {
            msgUrl = (String) params.get("msgUrl");
        }

        msgUrl = StringUtils.isEmpty(msgUrl) ? (String) failMsgDetail.get("msgurl") : msgUrl;

        // A runtime value with the same key replaces the config value; the encoding below then
        // applies to the merged values.
        params.putAll(runtimeParams);

        //对电话加密
        if (params.containsKey("bizDescprtion") && params.containsKey("phone")) {
            // The phone is encoded only when bizDescprtion is also present. It is serialized to
            // JSON first, so non-string values such as lists are encoded too.
            String phone = Encrypters.encode(SerializationUtils.toJsonString(params.get("phone")));
            params.put("phone", phone);
        }
        //对发送成功的用户加密
        if (params.containsKey("successSendUser")) {
            String successSendUser = Encrypters.encode(SerializationUtils.toJsonString(params.get("successSendUser")));
            params.put("successSendUser", successSendUser);
        }

        // The order of these calls fixes the line order of the basic-info section.
        basicInfo.append(assembly(properties.get("content").getDisplayName().getLocaleValue(), content));
        basicInfo.append(assembly(properties.get("sendername").getDisplayName().getLocaleValue(), failMsgDetail.get("sendername")));
        basicInfo.append(assembly(properties.get("receiver").getDisplayName().getLocaleValue(), failMsgDetail.get("receiver")));
        basicInfo.append(assembly(properties.get("entityname").getDisplayName().getLocaleValue(), failMsgDetail.get("entityname")));
        basicInfo.append(assembly(properties.get("tag").getDisplayName().getLocaleValue(), failMsgDetail.get("tag")));
        basicInfo.append(assembly(properties.get("type").getDisplayName().getLocaleValue(), failMsgDetail.get("type")));
        basicInfo.append(assembly(properties.get("channel").getDisplayName().getLocaleValue(), failMsgDetail.get("channel")));
        basicInfo.append(assembly(properties.get("tpl").getDisplayName().getLocaleValue(), failMsgDetail.get("tpl")));
        basicInfo.append(assembly(properties.get("tplscene").getDisplayName().getLocaleValue(), failMsgDetail.get("tplscene")));
        basicInfo.append(assembly(properties.get("createdate").getDisplayName().getLocaleValue(), failMsgDetail.get("createdate")));
        // The state column holds an enum number such as "fail", which is mapped to its localized
        // name. An unknown number gives null, which assembly still formats.
        basicInfo.append(assembly(properties.get("msgstate").getDisplayName().getLocaleValue(), MsgStateEnum.getName(toDisplayText(failMsgDetail.get("state")))));
        basicInfo.append(assembly(properties.get("toall").getDisplayName().getLocaleValue(), failMsgDetail.get("toall")));
        basicInfo.append(assembly(properties.get("msgurl").getDisplayName().getLocaleValue(), msgUrl));

        downloadData.add(new Tuple<>(ResManager.loadKDString("基本信息", "MessageFailDetailUtil_1", "bos-message-formplugin"), basicInfo.toString()));

        if (!params.isEmpty()) {
            String paramStr = SerializationUtils.toJsonString(params);
            if (paramStr.length() > 0) {
                // Strips the outer braces of the JSON object, so {"a":1,"b":2} becomes "a":1,"b":2
                // and is written as a single tab-indented line.
                paramStr = paramStr.substring(1, paramStr.length() - 1);
            }
            String configStr = assembly(paramStr);
            downloadData.add(new Tuple<>(ResManager.loadKDString("参数集合", "MessageFailDetailUtil_2", "bos-message-formplugin"), configStr));
        }

        downloadData.add(new Tuple<>(ResManager.loadKDString("失败原因", "MessageFailDetailUtil_3", "bos-message-formplugin"), toDisplayText(failMsgDetail.get("failreason"))));

        return downloadData;
    }

    /**
     * Unlabelled body line: a tab, the text, then CRLF.
     */
    private static String assembly(String str) {
        return "\t" + str + "\r\n";
    }

    /**
     * Example: key 标题 and value abc give a tab, then 标题："abc", then CRLF. The colon is the
     * full-width character.
     */
    private static String assembly(String key, Object obj) {
        return "\t" + key + "：\"" + toDisplayText(obj) + "\"\r\n";
    }

    /**
     * Whatever ObjectUtils treats as empty is shown as "-", so every labelled line always has a
     * value.
     */
    private static String toDisplayText(Object obj) {
        return !ObjectUtils.isEmpty(obj) ? String.valueOf(obj) : "-";
    }

}
