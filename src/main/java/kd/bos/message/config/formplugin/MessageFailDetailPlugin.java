/*
 * Fills a read-only detail form for one failed-message record, fetched by the id the caller passes
 * as the custom parameter "failMsgId", and lets the user download that record's log.
 * afterCreateNewData copies the record's columns into the model. It masks SMS phone numbers in the
 * runtime parameters, merges them into the configuration parameters and encodes recipient lists
 * before showing them, then shows one state indicator. The hidden "failmsgid" field it sets is the
 * only link to the later download. A permission check in beforeItemClick can cancel the download
 * button, and the file is produced in afterDoOperation only after the "logdownload" operation
 * succeeds.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.util.MessageFailDetailUtil;
import kd.bos.message.util.MsgStateEnum;
import kd.bos.message.utils.DownloadUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The state constants double as control keys: each state string is also the key of the indicator
 * control that setStateStyle shows for that state.
 */
public class MessageFailDetailPlugin extends AbstractFormPlugin {

    // 工具栏的标识
    private static final String TOOLBAR = "toolbarap";
    // 附件下载按钮
    private static final String BTNDOWNLOAD = "downloadbar";
    // 消息日志单据标识
    private static final String FAILMESSAGE = "wf_msg_failmessage";
    // 待处理
    private static final String INTERVENE = "intervene";
    // 正常，已处理
    private static final String NORMAL = "normal";
    // 处理失败
    private static final String DEALFAIL = "dealfail";
    // 失败
    private static final String FAIL = "fail";
    // 成功
    private static final String SUCCESS = "success";
    //处理中
    private static final String WAITSEND = "waitsend";


    /**
     * Without this registration beforeItemClick never fires, so the download permission check
     * would be skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加按钮监听
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass a Long under "failMsgId", since the value is cast directly.
        Long failMsgId = (Long) this.getView().getFormShowParameter().getCustomParam("failMsgId");
        Map<String, Object> failMsgDetail = FailMessageUtil.getFailMessageById(failMsgId);
        IDataModel model = this.getModel();

        model.setValue("sendername", failMsgDetail.get("sendername"));
        model.setValue("receiver", failMsgDetail.get("receiver"));
        model.setValue("entityname", failMsgDetail.get("entityname"));
        model.setValue("type", failMsgDetail.get("type"));
        model.setValue("channel", failMsgDetail.get("channel"));
        if (ObjectUtils.isEmpty(failMsgDetail.get("tplscene"))) {
            model.setValue("tplscene", "-");
        } else {
            model.setValue("tplscene", failMsgDetail.get("tplscene"));

        }
        model.setValue("tag", failMsgDetail.get("tag"));
        model.setValue("createdate", failMsgDetail.get("createdate"));
        model.setValue("title", failMsgDetail.get("title"));
        // The desensitized content wins when it is not blank; for example, if desenscontent is ""
        // and content is "hello", the form shows "hello", and if both are blank it shows "".
        String content = StringUtils.isNotBlank(failMsgDetail.get("desenscontent")) ?
            (String) failMsgDetail.get("desenscontent") : "";
        if (StringUtils.isBlank(content)) {
            content = StringUtils.isNotBlank(failMsgDetail.get("content")) ? (String) failMsgDetail.get("content") : "";
        }
        model.setValue("content", content);
        model.setValue("failreason", failMsgDetail.get("failreason"));
        // 运行时参数
        Map<String, Object> runtimeParams = new HashMap<>();
        try {
            Object runtimeConfig = failMsgDetail.get("runtimeconfig");
            // The runtime configuration is JSON text; if parsing throws, runtimeParams stays the
            // empty map created above.
            if (runtimeConfig != null && MessageUtils.isNotEmpty((String) runtimeConfig)) {
                try {
                    runtimeParams =
                        SerializationUtils.fromJsonString((String) runtimeConfig, Map.class);
                    // 运行时参数中的短信模板变量不展示，故把该字段移除
                    if (runtimeParams.containsKey("smstplvariable")) {
                        runtimeParams.remove("smstplvariable");
                    }
                } catch (Exception e1) {

                }
            }
            // 如果保存的运行时参数中存在failChannel的数据，则隐藏展示手机号中间的数字----模拟加密显示
            Map<String, Object> failChannel = (Map<String, Object>) runtimeParams.get("failChannel");
            if (!ObjectUtils.isEmpty(failChannel)) {
                String channelnumber = failMsgDetail.get("channelnumber") instanceof String ? String.valueOf(failMsgDetail.get("channelnumber")) : "";
                if (!ObjectUtils.isEmpty(failChannel) && StringUtils.equals("sms", channelnumber)) {
                    // put replaces the value of a key already in the map, which is not a
                    // structural change, so the entrySet loop keeps iterating.
                    for (Map.Entry<String, Object> entry : failChannel.entrySet()) {
                        List<String> phones = (List<String>) entry.getValue();
                        if (ObjectUtils.isEmpty(phones)) {
                            continue;
                        }
                        List<String> maskedPhones = new ArrayList<>(16);
                        for (String phone : phones) {
                            maskedPhones.add(maskPhoneNumber(phone));
                        }
                        failChannel.put(entry.getKey(), maskedPhones);
                    }
                }
            }
        } catch (Exception e1) {

        }

        // 配置参数
        Map<String, Object> params = new HashMap<>();
        Object config = failMsgDetail.get("config");
        // A missing or blank config gives an empty map, and a parse failure also leaves the map
        // empty.
        if (config != null && MessageUtils.isNotEmpty((String) config)) {
            try {
                params = SerializationUtils.fromJsonString((String) config, Map.class);
            } catch (Exception e1) {

            }
        } else {
            params = new HashMap<>();
        }

        // The URL is taken in order from a String msgUrl in the runtime parameters, then msgUrl in
        // the config, then the record's msgurl column; for example, a blank runtime value with a
        // config value "a" shows "a".
        String msgUrl = runtimeParams.get("msgUrl") instanceof String ? String.valueOf(runtimeParams.get("msgUrl")) : "";
        if (MessageUtils.isEmpty(msgUrl)) {
            msgUrl = (String) params.get("msgUrl");
        }
        model.setValue("msgurl", ObjectUtils.isEmpty(msgUrl) ? failMsgDetail.get("msgurl") : msgUrl);
        // Runtime parameters are merged before the encoding below, so any key present in both
        // maps takes the runtime value, and phone and successSendUser are encoded either way.
        params.putAll(runtimeParams);

        //短信接收人数据加密
        String phone = !ObjectUtils.isEmpty(params.get("phone")) ? SerializationUtils.toJsonString(params.get("phone")) : "";
        // The phone value is first serialized to JSON, so a list becomes one array string. It is
        // encoded only when the params also hold bizDescprtion; otherwise it stays as it was.
        if (params.containsKey("bizDescprtion") && !StringUtils.isEmpty(phone)) {
            phone = Encrypters.encode(phone);
            params.put("phone", phone);
        }

        //微信已成功推送人员数据加密
        String successSendUser = !ObjectUtils.isEmpty(params.get("successSendUser")) ? SerializationUtils.toJsonString(params.get("successSendUser")) : "";
        // Unlike phone, successSendUser is encoded whenever it is present, with no extra key
        // required.
        if (!StringUtils.isEmpty(successSendUser)) {
            successSendUser = Encrypters.encode(successSendUser);
            params.put("successSendUser", successSendUser);
        }
        // When both maps are empty the config field is not set.
        if (!params.isEmpty()) {
            model.setValue("config", SerializationUtils.toJsonString(params));
        }

        //当使用默认模板的时候，此处一行提示
        if (ObjectUtils.isEmpty(failMsgDetail.get("tpl"))) {
            model.setValue("tpl", "-");
        } else {
            model.setValue("tpl", failMsgDetail.get("tpl"));
        }


        // A non-String state gives "", which matches no branch in setStateStyle, so no indicator
        // visibility is changed.
        String state = failMsgDetail.get("state") instanceof String ? String.valueOf(failMsgDetail.get("state")) : "";
        setStateStyle(state);

        String stateName = MsgStateEnum.getName(failMsgDetail.get("state").toString());
        model.setValue("msgstate", stateName);
        model.setValue("toall", failMsgDetail.get("toall"));
        // This id is what downloadFailMessageLog reads back later, so it must be set before any
        // download.
        model.setValue("failmsgid", failMsgDetail.get("id"));

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        final String itemKey = evt.getItemKey();

        // Only the download button goes through the permission check; other toolbar items pass
        // through unchanged.
        if (StringUtils.equals(BTNDOWNLOAD, itemKey)) {
            beforeDownloadOperation(evt);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The log file is built only after the logdownload operation reports success, so a failed
        // or cancelled operation produces no download.
        if (StringUtils.equals("logdownload", args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            downloadFailMessageLog();
        }
    }

    private void beforeDownloadOperation(BeforeItemClickEvent evt) {
        //检查当前用户是否有附件下载操作权限
        if (!PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "18XR3MJ0W0ET", FAILMESSAGE, "1MG7WDI5FLX1")) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“消息日志”的“附件下载”权限，请联系管理员。", "MessageFailListPlugin_10", "bos-message-formplugin"));
            evt.setCancel(true);
            return;
        }
    }

    private void downloadFailMessageLog() {
        // The id is parsed only when the model returns it as a String; any other type yields 0.
        long failMsgId = this.getView().getModel().getValue("failmsgid") instanceof String ? Long.parseLong(this.getView().getModel().getValue("failmsgid").toString()) : 0;

        List<Tuple<String, String>> downloadData = MessageFailDetailUtil.getDownloadData(failMsgId);

        // With no rows to write, no file is made and nothing is downloaded.
        if (ObjectUtils.isEmpty(downloadData)) {
            return;
        }

        DownloadUtil downloadUtil = new DownloadUtil();
        // The tuples are written to a temporary text file whose name is the localized log title.
        String url = downloadUtil.flushTempTxtFile(ResManager.loadKDString("消息日志", "MessageFailListPlugin_13", "bos-message-formplugin"), downloadData);
        // Download permission for the URL is granted to the current user before the view is told
        // to download it.
        downloadUtil.addDownloadPermissionForAllUserApp(FAILMESSAGE, url, "" + RequestContext.get().getCurrUserId());
        this.getView().download(url);
    }

    /**
     * 设置状态样式
     */
    private void setStateStyle(String state) {
        // Each branch hides the five other indicators and shows the one whose key equals the
        // state, so at most one is visible.
        if (StringUtils.equals(SUCCESS, state)) {
            getView().setVisible(Boolean.FALSE, FAIL, DEALFAIL, NORMAL, INTERVENE,WAITSEND);
            getView().setVisible(Boolean.TRUE, SUCCESS);
        } else if (StringUtils.equals(FAIL, state)) {

            getView().setVisible(Boolean.FALSE, SUCCESS, DEALFAIL, NORMAL, INTERVENE,WAITSEND);
            getView().setVisible(Boolean.TRUE, FAIL);
        } else if (StringUtils.equals(DEALFAIL, state)) {
            getView().setVisible(Boolean.FALSE, SUCCESS, FAIL, NORMAL, INTERVENE,WAITSEND);
            getView().setVisible(Boolean.TRUE, DEALFAIL);
        } else if (StringUtils.equals(NORMAL, state)) {

            getView().setVisible(Boolean.FALSE, SUCCESS, FAIL, DEALFAIL, INTERVENE,WAITSEND);
            getView().setVisible(Boolean.TRUE, NORMAL);
        } else if (StringUtils.equals(INTERVENE, state)) {

            getView().setVisible(Boolean.FALSE, SUCCESS, FAIL, NORMAL, DEALFAIL,WAITSEND);
            getView().setVisible(Boolean.TRUE, INTERVENE);
        }else if(StringUtils.equals(WAITSEND,state)) {
            getView().setVisible(Boolean.FALSE, SUCCESS, FAIL, DEALFAIL, INTERVENE,NORMAL);
            getView().setVisible(Boolean.TRUE, WAITSEND);
        }
    }

    /**
     * 手机号掩码化处理
     */
    private String maskPhoneNumber(String phone) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(phone)) {
            return phone;
        }
        StringBuilder builder = new StringBuilder();
        // Numbers shorter than 11 characters are returned unmasked.
        if (phone.length() < 11) {
            return phone;
        } else {
            if (phone.length() == 11) {
                // The middle four of eleven digits are hidden: 13812345678 becomes 138****5678. If
                // the eleven characters are not all digits, the pattern does not match and the
                // number is returned unchanged.
                return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
            } else {
                // 既包含国际区号，也包含手机号
                String countryCode = phone.substring(0, phone.length() - 11);
                String phoneNumber = phone.substring(phone.length() - 11);
                String maskedPhoneNumber = phoneNumber.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                builder.append(countryCode).append(maskedPhoneNumber);
                return builder.toString();
            }
        }
    }
}
