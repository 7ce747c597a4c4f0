/*
 * Edits a message template record in a form. It fills the channel and message-type dropdowns from
 * the msg_channel and msg_type tables, opens modal editors for the template body and the business
 * plugin, and folds their returned JSON back into a per-language template value. Choosing scenes
 * in a multi-select base-data field writes comma-joined scene numbers and names, and an F7 filter
 * hides scenes already used by other templates with the same entity, type and channel. Saving is
 * checked for number format, content and duplicate default-scene templates, and a successful save
 * rewrites the template cache entries. A JSON snapshot of the original type, channel, scene,
 * entity number and number is put into the page cache under initCacheKey by afterBindData; it is
 * read when scenes are reset, when saving and when stale cache keys are deleted, and removed after
 * each save attempt.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Form plugin that also listens to the scene field's F7 selection, so it can narrow the scene list
 * before it opens.
 */
public class MessageTemplatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(MessageTemplatePlugin.class);

    private static final String NAME = "name";

    private static final String NUMBER = "number";

    private static final String WFTASK = "wf_task";

    private static final String EMAILCONTENT = "wf_emailcontent";

    private static final String TEMPLATECALLBACK = "templateCallBack";

    private static final String TEMPLATEBIZPLUGINCALLBACK = "templateBizPluginCallBack";

    private static final String SAVEOPERATION = "save";

    private static final String MSGTYPE = "msgtype";

    private static final String MSGCHANNEL = "msgchannel";

    private static final String MSGENTITY = "msgentity";

    private static final String MSGSCENE = "msgscene";

    private static final String MSGSCENEVALUE = "msgscenevalue";

    private static final String MSGSCENENAME = "msgscenename";

    /**
     * Text field that shows only the current language's template string; clearing it clears the
     * whole multi-language template.
     */
    private static final String SV_MSGTEMPLATE = "sv_msgtemplate";

    /**
     * Multi-language template value. Each language maps either to plain text or to a JSON string
     * whose keys depend on the channel: title and content, email-prefixed keys, or SMS template
     * keys.
     */
    private static final String MSGTEMPLATE = "msgtemplate";

    private static final String BIZPLUGIN = "bizPlugin";

    private static final String TPLCONTENT = "tplContent";

    /**
     * Page cache key for the JSON snapshot of the record's original type, channel, scene, entity
     * number and number, written in afterBindData.
     */
    private static final String INITCACHEKEY = "initCacheKey";

    /**
     * This key and the camel-case keys after it name fields inside the initCacheKey snapshot JSON,
     * not model fields.
     */
    private static final String MSGCHANNEL_UP = "msgChannel";

    private static final String MSGTYPE_UP = "msgType";

    private static final String ENTITYNUMBER = "entityNumber";

    private static final String MSGSCENE_UP = "msgScene";

    /**
     * Scene value stored when no scene is chosen. Only templates on this scene get the database
     * duplicate check on save.
     */
    private static final String DEFAULT = "default";

    private static final String MSG_TEMPLATE = "msg_template";

    /**
     * Keys of the email editor's payload. getMsgTemplate builds the same names by prefixing email
     * and capitalising the key, so title becomes emailTitle, content becomes emailContent and
     * isdesens becomes emailIsdesens.
     */
    private static final String EMAILTITLE = "emailTitle";

    private static final String EMAIL_CONTENT = "emailContent";

    private static final String CUSTOMSUBJECT = "customSubject";

    private static final String TITLE = "title";

    private static final String CONTENT = "content";

    private static final String DESENS_CONTENT = "desenscontent";

    private static final String EMAIL_ISDESENS = "emailIsdesens";

    private static final String EMAIL_DESENS_CONTENT = "emailDesenscontent";

    /**
     * SMS editor keys (template number, message content and variable settings), used when the
     * channel category is newshortMsg.
     */
    private static final String SMSTPL = "smstpl";

    private static final String SMSTPLMSGCONTENT = "msgcontent";

    private static final String SMSTPLVARIABLE = "variableSetting";


    /**
     * Routes button clicks on the template text field and the business plugin field to click,
     * where the modal editors open.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit tpl = (TextEdit) getView().getControl(SV_MSGTEMPLATE);
        tpl.addButtonClickListener(this);
        TextEdit bizPlugin = (TextEdit) getView().getControl("bizplugin");
        bizPlugin.addButtonClickListener(this);

        // The scene field's F7 listener is attached only when the form has that control, so the
        // form still loads without it.
        BasedataEdit sceneValueEdit = (BasedataEdit) this.getView().getControl("msgscenevalue");
        if (sceneValueEdit != null) {
            sceneValueEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Lowercased so the comparisons with the lowercase constants match whatever case the
        // property key was declared with.
        String propertyName = e.getProperty().getName().toLowerCase();

        // A new entity can change which message types are offered, because the task type is shown
        // only for the wf_task entity. The type list is therefore rebuilt before the scene is
        // reset.
        if (MSGENTITY.equals(propertyName)) {
            initScene();

            handleSceneKeys();
        } else if (MSGTYPE.equals(propertyName) || MSGCHANNEL.equals(propertyName)) {
            // A type or channel change means earlier scene choices may belong to another template
            // group, so the selection is cleared.
            handleSceneKeys();
        } else if (MSGSCENEVALUE.equals(propertyName)) {
            // Rebuilds msgscene and msgscenename from the rows of the multi-select field, in row
            // order. Scenes a and b named x and y in one language give msgscene "a,b" and that
            // language's name "x,y". An empty selection writes an empty number string and an empty
            // name.
            DynamicObjectCollection sceneObject = (DynamicObjectCollection) getModel().getValue(MSGSCENEVALUE);
            StringBuilder sb = new StringBuilder();
            ILocaleString sbname = new LocaleString();
            for (int i = 0; i < sceneObject.size(); ++i) {
                // Each row of a multi-select base-data field holds the chosen record under
                // fbasedataid.
                DynamicObject scene = sceneObject.get(i).getDynamicObject("fbasedataid");
                String sceneNumber = scene.getString("number");
                ILocaleString sceneNames = scene.getLocaleString("name");
                // Names are joined per language. Each scene's text for a language is appended to
                // what earlier scenes gave for that language, with a comma after it unless this is
                // the last row.
                for (Map.Entry<String, String> entry : sceneNames.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    StringBuilder newValue = new StringBuilder();
                    newValue.append(sbname.getItem(key) == null ? "" : ((String) sbname.getItem(key))).append(value);
                    if (i == sceneObject.size() - 1) {
                        sbname.setItem(key, newValue.toString());
                    } else {
                        sbname.setItem(key, newValue.append(',').toString());
                    }
                }
                if (i == sceneObject.size() - 1) {
                    sb.append(sceneNumber);
                } else {
                    sb.append(sceneNumber).append(',');
                }
            }
            getModel().setValue(MSGSCENENAME, sbname);
            getModel().setValue(MSGSCENE, sb.toString());
        } else if (SV_MSGTEMPLATE.equals(propertyName)) {
            // A non-blank new value is not copied back here; the template itself is set through
            // the editor's close callback.
            String newLocale = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newLocale)) {
                getModel().setValue(MSGTEMPLATE, null);
            }
        }
    }

    /**
     * Clears the chosen scenes. In edit mode it then puts back the scene string from the
     * initCacheKey snapshot when type, channel and entity number match the snapshot again, so
     * changing a field and restoring it keeps the record's original scenes.
     */
    private void handleSceneKeys() {
        getModel().setValue(MSGSCENEVALUE, null);

        OperationStatus os = this.getView().getFormShowParameter().getStatus();

        // In add mode there is no original scene to restore, and afterBindData writes no snapshot
        // when no entity is set.
        if (os == OperationStatus.EDIT) {
            String msgType = (String) getModel().getValue(MSGTYPE);
            String msgChannel = (String) getModel().getValue(MSGCHANNEL);
            String entityNumber = getModel().getValue(MSGENTITY) == null ? "" : ((DynamicObject) getModel().getValue(MSGENTITY)).getString(NUMBER);

            String initCacheKey = getPageCache().get(INITCACHEKEY);
            if (StringUtils.isNotBlank(initCacheKey)) {
                JSONObject keyMaps = JSONObject.parseObject(initCacheKey);
                if (msgType.equals(keyMaps.get(MSGTYPE_UP))
                        && msgChannel.equals(keyMaps.get(MSGCHANNEL_UP))
                        && entityNumber.equals(keyMaps.get(ENTITYNUMBER))) {
                    String oldScene = keyMaps.getString(MSGSCENE_UP);
                    getModel().setValue(MSGSCENE, oldScene);
                }
            }
        }
    }

    /**
     * Runs only for Save. Errors for number format, missing content and a missing current-language
     * body are gathered into one message, shown together, and cancel the save. After that it fills
     * in a default scene, copies the current-language template to commonlang, and checks that no
     * other default-scene template exists for the same entity, type and channel.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof Save)) {
            return;
        }

        String number = ((String) getModel().getValue(NUMBER)).trim();
        // 1、编码应使用字母、数字、下划线的组合方式。
        ((OrmLocaleValue) getModel().getValue(NAME)).getLocaleValue();
        // A non-string channel value becomes an empty string, which then still goes through the
        // channel-config lookup.
        String msgChannel = getModel().getValue(MSGCHANNEL) instanceof String ? String.valueOf(getModel().getValue(MSGCHANNEL)) : "";
        String category = "";
        // The message-center channel skips the channel-config lookup, so its category stays empty
        // and its body is read as plain text or as title/content JSON.
        if (!StringUtils.equals(msgChannel, MessageChannels.MC.getNumber())) {
            MsgChannelInfo channelConfig = MessageChannelUtils.getChannelConfig(msgChannel);
            if (channelConfig != null) {
                category = channelConfig.getCategory();
            }
        }
        StringBuilder sb = new StringBuilder();

        // The pattern accepts one or more word characters, that is letters, digits and underscore.
        // "ab_1" passes; "ab-1" or a blank number fails.
        if (StringUtils.isBlank(number) || !PluginUtil.matchPattern("^[\\w]+$", number)) {
            sb.append(ResManager.loadKDString("“编码”应使用字母、数字、下划线的组合方式。",
                    "MessageTemplatePlugin_23", "bos-message-formplugin"));
        }
        // 3、模板内容或者业务插件两者不能同时为空
        ILocaleString msgtemplate = (ILocaleString) getModel().getValue(MSGTEMPLATE);
        // 新的message模板title+content写入需要json序列化
        String msgtemplateValue = SerializationUtils.toJsonString(msgtemplate);
        Object bizPlugin = getModel().getValue(BIZPLUGIN);

        boolean msgFlag = true;

        // msgFlag stays true only if no language value in the serialised template is non-blank.
        // For example, {"zh_CN":""} leaves it true, and then a business plugin must be set.
        JSONObject mObject = JSONObject.parseObject(msgtemplateValue);
        for (Map.Entry<String, Object> entry : mObject.entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue())) {
                msgFlag = false;
                break;
            }
        }
        if (msgFlag && StringUtils.isBlank(bizPlugin)) {
            sb.append(ResManager.loadKDString("“模板内容”或者“业务插件”至少录入一种。",
                    "MessageTemplatePlugin_25", "bos-message-formplugin"));
        }

        if (!msgFlag) {//模板内容不为空
            Object content = null;
            // The body for the request's current language must be present. A JSON value is read
            // for smstpl on SMS channels, and otherwise for content with emailContent as the
            // fallback; a non-JSON value is the body itself. For example, {"title":"T"} with no
            // content keys counts as blank and adds the message.
            String commonlang = msgtemplate.get(Lang.get().toString());
            if (StringUtils.isNotBlank(commonlang)) {
                if (PluginUtil.isJSONObject(commonlang)) {
                    Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(commonlang, Map.class);
                    if (!map.isEmpty()) {
                        if (StringUtils.equals(category, "newshortMsg"))
                            content = map.containsKey(SMSTPL) ? map.get(SMSTPL) : "";
                        else
                            content = map.containsKey(CONTENT) ? map.get(CONTENT) : map.get(EMAIL_CONTENT);
                    }
                } else
                    content = commonlang;
            }
            if (StringUtils.isBlank(content)) {
                sb.append(ResManager.loadKDString("请录入系统当前语种正文内容。",
                        "MessageTemplatePlugin_34", "bos-message-formplugin"));
            }
        }

        // Any gathered message cancels the save and skips scene defaulting and the duplicate
        // query.
        if (StringUtils.isNotEmpty(sb)) {
            getView().showTipNotification(sb.toString());
            args.setCancel(true);
            return;
        }

        // A blank scene is saved as default with a localised "none" name, the same rule initScene
        // applies when the form loads.
        Object sceneKey = getModel().getValue(MSGSCENE);
        if (sceneKey == null || StringUtils.isBlank(sceneKey)) {
            getModel().setValue(MSGSCENE, DEFAULT);
            LocaleString nothing = new LocaleString(
                    ResManager.loadKDString("无", "MessageTemplatePlugin_22", "bos-message-formplugin"));
            getModel().setValue("msgscenename", nothing);
        }

        // 模板内容保存到commonlang字段上
        getModel().setValue("commonlang", msgtemplate.get(Lang.get().toString()));

        // Non-default scenes are filtered in the scene F7 instead. The default scene has no such
        // filter, so it is checked by a query here.
        if (DEFAULT.equals(getModel().getValue(MSGSCENE))) {
            String initCacheKey = getPageCache().get(INITCACHEKEY);

            String initScene = "";
            if (initCacheKey != null && StringUtils.isNotBlank(initCacheKey)) {
                initScene = JSONObject.parseObject(initCacheKey).getString(MSGSCENE_UP);
            }

            // When the snapshot's scene was already default, the save returns before the query, so
            // an existing default-scene template is not reported as its own duplicate.
            if (StringUtils.isNotBlank(initScene) && DEFAULT.equals(initScene)) {

                return;
            }

            // The query matches msgentity against the entity number, the same form
            // wrapQFilters4TemplateScene uses.
            String entityNumber = ((DynamicObject) getModel().getValue(MSGENTITY)).getString(NUMBER);
            String msgType = (String) getModel().getValue(MSGTYPE);
            String msgScene = (String) getModel().getValue(MSGSCENE);
            QFilter[] filters = {new QFilter(MSGENTITY, "=", entityNumber),
                    new QFilter(MSGTYPE, "=", msgType), new QFilter(MSGCHANNEL, "=", msgChannel),
                    new QFilter(MSGSCENE, "=", msgScene)};
            boolean tplFilterHasExist = QueryServiceHelper.exists(MSG_TEMPLATE, filters);
            if (tplFilterHasExist) {
                getView().showTipNotification(ResManager.loadKDString("当前实体在该“适用条件”下的模板已存在。",
                        "MessageTemplatePlugin_16", "bos-message-formplugin"));
                args.setCancel(true);
            }
        }

    }

    /**
     * Handles the save key. It decides between add and modify from the first bill-number key,
     * fixes modifydate for new records, refreshes the template cache on success, writes an
     * operation log for success or failure, and drops the snapshot.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (SAVEOPERATION.equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            Map<Object, String> map = afterDoOperationEventArgs.getOperationResult().getBillNos();
            // The first key of the bill-number map decides the log type: a key whose string form
            // is "0" is logged as a new save, and any other key as a modification.
            Object id = map.entrySet().iterator().next().getKey();
            boolean isAdd = Boolean.TRUE;
            if (!"0".equalsIgnoreCase(String.valueOf(id))) {
                isAdd = Boolean.FALSE;
            }
            String number = (String) getModel().getValue(NUMBER);
            // Log titles are taken in zh_CN whatever the user's language. The log message
            // templates receive the number as their argument.
            String addName = ResManager.getLocaleString("新增保存", "MessageTemplatePlugin_28", "bos-message-formplugin")
                    .getLocaleValue_zh_CN();
            String updateName = ResManager.getLocaleString("修改保存", "MessageTemplatePlugin_29", "bos-message-formplugin")
                    .getLocaleValue_zh_CN();
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                List<Object> tplIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                if (!tplIds.isEmpty()) {
                    // For a record saved from a new form, the stored record is reloaded, its
                    // modifydate is set to its createdate, and it is saved once more.
                    if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplIds.get(0), MSG_TEMPLATE);
                        tpl.set("modifydate", tpl.getDate("createdate"));
                        SaveServiceHelper.save(new DynamicObject[]{tpl});
                    }
                    // The cache is refreshed only when the successful result carries at least one
                    // saved primary key.
                    afterSaveSuccessOperation();
                }

                if (isAdd) {
                    MessageUtils.addOperateLog(MSG_TEMPLATE, "save", addName,
                            new MultiLangEnumBridge("%s保存成功", "MessageTemplatePlugin_30", "bos-message-formplugin"), new Object[]{number});
                } else {
                    MessageUtils.addOperateLog(MSG_TEMPLATE, "modify", updateName,
                            new MultiLangEnumBridge("%s修改成功", "MessageTemplatePlugin_31", "bos-message-formplugin"), new Object[]{number});
                }
            } else {
                if (isAdd) {
                    MessageUtils.addOperateLog(MSG_TEMPLATE, "save", addName,
                            new MultiLangEnumBridge("%s保存失败", "MessageTemplatePlugin_32", "bos-message-formplugin"), new Object[]{number});
                } else {
                    MessageUtils.addOperateLog(MSG_TEMPLATE, "modify", updateName,
                            new MultiLangEnumBridge("%s修改失败", "MessageTemplatePlugin_33", "bos-message-formplugin"), new Object[]{number});
                }
            }
            // The snapshot is removed after every save, successful or not. A later save on this
            // page therefore skips the old-key deletion in afterSaveSuccessOperation, and
            // beforeDoOperation no longer sees an original default scene.
            getPageCache().remove(INITCACHEKEY);
        }
    }

    /**
     * After data binding it fills the dropdowns, mirrors the current language's template into the
     * display field, snapshots the original keys, and then marks the model unchanged.
     */
    @Override
    public void afterBindData(EventObject e) {
        initData();

        String msgType = (String) getModel().getValue(MSGTYPE);
        String msgChannel = (String) getModel().getValue(MSGCHANNEL);
        String msgScene = (String) getModel().getValue(MSGSCENE);
        Object entity = getModel().getValue(MSGENTITY);
        String number = (String) getModel().getValue(NUMBER);
        ILocaleString msgTemplate = (ILocaleString) getModel().getValue(MSGTEMPLATE);
        if (msgTemplate != null) {
            getModel().setValue(SV_MSGTEMPLATE, msgTemplate.get(Lang.get().toString()));
        }

        // No snapshot is taken without an entity, so handleSceneKeys and afterSaveSuccessOperation
        // then find nothing to restore or delete.
        if (entity != null) {
            JSONObject orginalFilter = new JSONObject();
            orginalFilter.put(MSGTYPE_UP, msgType);
            orginalFilter.put(MSGCHANNEL_UP, msgChannel);
            orginalFilter.put(MSGSCENE_UP, msgScene);
            orginalFilter.put(ENTITYNUMBER, ((DynamicObject) entity).getString(NUMBER));
            orginalFilter.put("number", number);
            getPageCache().put(INITCACHEKEY, orginalFilter.toJSONString());
        }

        // Placed after every setValue above, so none of the writes made during binding is left
        // counted as a user change.
        getModel().setDataChanged(false);
    }

    /**
     * Opens a modal editor for the clicked key: either the template editor chosen by channel
     * category, or the business plugin list. The result comes back through closedCallBack under
     * the matching action id.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey().toLowerCase();

        // Both buttons require the entity, although only the template editor receives its number.
        DynamicObject entityObject = (DynamicObject) getModel().getValue(MSGENTITY);
        if (entityObject == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择对应的实体。",
                    "MessageTemplatePlugin_17", "bos-message-formplugin"));
            return;
        }

        if (SV_MSGTEMPLATE.equalsIgnoreCase(key)) {
            Object msgChannel = (String) getModel().getValue(MSGCHANNEL);
            if (StringUtils.isBlank(msgChannel)) {
                getView().showTipNotification(ResManager.loadKDString("请选择模板应用于。",
                        "MessageTemplatePlugin_18", "bos-message-formplugin"));
                return;
            }
            String category = "";
            // A channel other than message center that has no config is refused with the same
            // prompt as a missing channel.
            if (!msgChannel.equals(MessageChannels.MC.getNumber())) {
                MsgChannelInfo channelConfig = MessageChannelUtils.getChannelConfig(msgChannel.toString());
                if (channelConfig == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择模板应用于。",
                            "MessageTemplatePlugin_18", "bos-message-formplugin"));
                    return;
                } else
                    category = channelConfig.getCategory();
            }

            // 新表单模板title+content写入
            ILocaleString msgtemplate = (ILocaleString) getModel().getValue(MSGTEMPLATE);
            String msgtemplateValue = SerializationUtils.toJsonString(msgtemplate);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);

            // Email-category or rich-text channels open the email editor, newshortMsg opens the
            // SMS editor, and anything else opens the plain title/content editor.
            boolean isEnableRichText = MessageChannelUtils.isEnableRichTextChannel(msgChannel.toString());
            if (!StringUtils.equals("email", category)
                    && !isEnableRichText) {
                if (StringUtils.equals("newshortMsg", category)) {
                    parameter.setFormId("wf_smscontent");
                    parameter.setCaption(
                            ResManager.loadKDString("模板内容", "MessageTemplatePlugin_4", "bos-message-formplugin"));
                    parameter.setCustomParam(ENTITYNUMBER, entityObject.getString(NUMBER));
                    parameter.setCustomParam("FROM", "task");
                    parameter.setCustomParam("channel", msgChannel);
                    JSONObject jbObject = new JSONObject();
                    ILocaleString smsTplNumber = new LocaleString();
                    ILocaleString msgContent = new LocaleString();
                    ILocaleString smsTplVariable = new LocaleString();
                    ILocaleString desensContent = new LocaleString();
                    ILocaleString msgTitle = new LocaleString();
                    // Turns the stored per-language JSON into one locale string per field, keyed
                    // by language. For example,
                    // {"zh_CN":"{\"smstpl\":\"S1\",\"msgcontent\":\"Hi\"}"} gives smstpl
                    // {"zh_CN":"S1"} and msgcontent {"zh_CN":"Hi"}, with empty strings in the
                    // other three fields.
                    JSONObject mObject = JSON.parseObject(msgtemplateValue);
                    for (Map.Entry<String, Object> entry : mObject.entrySet()) {
                        Object value = entry.getValue();
                        if (PluginUtil.isJSONObject(value)) {
                            JSONObject con = JSON.parseObject(String.valueOf(value));
                            // An empty JSON object for a language adds nothing for that language.
                            if (ObjectUtils.isEmpty(con)) {
                                continue;
                            }
                            String smsTplNumberStr = StringUtils.isNotEmpty(con.getString(SMSTPL)) ? con.getString(SMSTPL) : "";
                            String msgContentStr = StringUtils.isNotEmpty(con.getString(SMSTPLMSGCONTENT)) ? con.getString(SMSTPLMSGCONTENT) : "";
                            String smsTplVariableStr = StringUtils.isNotEmpty(con.getString(SMSTPLVARIABLE)) ? con.getString(SMSTPLVARIABLE) : "";
                            String desensContentStr = StringUtils.isNotEmpty(con.getString(DESENS_CONTENT)) ? con.getString(DESENS_CONTENT) : "";
                            String msgTitleStr = StringUtils.isNotEmpty(con.getString(TITLE)) ? con.getString(TITLE) : "";
                            smsTplNumber.setItem(entry.getKey(), smsTplNumberStr);
                            msgContent.setItem(entry.getKey(), msgContentStr);
                            smsTplVariable.setItem(entry.getKey(), smsTplVariableStr);
                            desensContent.setItem(entry.getKey(), desensContentStr);
                            msgTitle.setItem(entry.getKey(), msgTitleStr);
                        } else {
                            // A language stored as plain text is treated as message content by the
                            // SMS editor.
                            msgContent.setItem(entry.getKey(), String.valueOf(value));
                        }
                    }
                    // Fields that PluginUtil.isNotEmpty rejects are left out of the editor
                    // payload.
                    if (PluginUtil.isNotEmpty(smsTplNumber))
                        jbObject.put(SMSTPL, smsTplNumber);
                    if (PluginUtil.isNotEmpty(msgContent))
                        jbObject.put(SMSTPLMSGCONTENT, msgContent);
                    if (PluginUtil.isNotEmpty(smsTplVariable))
                        jbObject.put(SMSTPLVARIABLE, smsTplVariable);
                    if (PluginUtil.isNotEmpty(desensContent))
                        jbObject.put(DESENS_CONTENT, desensContent);
                    if (PluginUtil.isNotEmpty(msgTitle))
                        jbObject.put(TITLE, msgTitle);
                    parameter.setCustomParam("showTitle", Boolean.TRUE);
                    parameter.setCustomParam("value", String.valueOf(jbObject));
                } else {
                    parameter.setFormId("wf_msgcontent");
                    parameter.setCaption(
                            ResManager.loadKDString("模板内容", "MessageTemplatePlugin_4", "bos-message-formplugin"));
                    parameter.setCustomParam(ENTITYNUMBER, entityObject.getString(NUMBER));
                    parameter.setCustomParam("FROM", "task");
                    JSONObject jbObject = new JSONObject();
                    ILocaleString title = new LocaleString();
                    ILocaleString content = new LocaleString();
                    ILocaleString desensContent = new LocaleString();
                    // Each field takes the plain key first and falls back to the email key, so
                    // templates written by the email editor also load here.
                    JSONObject mObject = JSONObject.parseObject(msgtemplateValue);
                    for (Map.Entry<String, Object> entry : mObject.entrySet()) {
                        Object value = entry.getValue();
                        if (PluginUtil.isJSONObject(value)) {
                            JSONObject con = JSONObject.parseObject(value.toString());
                            if (null != con) {
                                String contentStr = StringUtils.isNotBlank(con.getString(CONTENT)) ? con.getString(CONTENT) : con.getString(EMAIL_CONTENT);
                                String titleStr = StringUtils.isNotBlank(con.getString(TITLE)) ? con.getString(TITLE) : con.getString(EMAILTITLE);
                                String desensFieldStr = StringUtils.isNotBlank(con.getString(DESENS_CONTENT)) ? con.getString(DESENS_CONTENT) : con.getString(EMAIL_DESENS_CONTENT);
                                content.setItem(entry.getKey(), contentStr);
                                title.setItem(entry.getKey(), titleStr);
                                desensContent.setItem(entry.getKey(), desensFieldStr);
                            }
                        } else {
                            // A plain-text language value becomes that language's content, with no
                            // title.
                            content.setItem(entry.getKey(), String.valueOf(value));
                        }
                    }

                    if (PluginUtil.isNotEmpty(title))
                        jbObject.put(TITLE, title);
                    if (PluginUtil.isNotEmpty(content))
                        jbObject.put(CONTENT, content);
                    if (PluginUtil.isNotEmpty(desensContent))
                        jbObject.put(DESENS_CONTENT, desensContent);
                    parameter.setCustomParam("value", String.valueOf(jbObject));
                    parameter.setCustomParam("showTitle", Boolean.TRUE);
                    parameter.setCustomParam("channel", msgChannel);
                }
            } else {
                parameter.setFormId(EMAILCONTENT);
                parameter.setCaption(ResManager.loadKDString("模板内容", "MessageTemplatePlugin_4", "bos-message-formplugin"));
                parameter.setCustomParam(ENTITYNUMBER, entityObject.getString(NUMBER));
                parameter.setCustomParam("FROM", "task");
                parameter.setCustomParam("channel", msgChannel);
                JSONObject jbObject = new JSONObject();
                ILocaleString emailTitle = new LocaleString();
                ILocaleString emailContent = new LocaleString();
                ILocaleString emailIsDesens = new LocaleString();
                ILocaleString emailDesensContent = new LocaleString();
                JSONObject mObject = JSONObject.parseObject(msgtemplateValue);
                for (Map.Entry<String, Object> entry : mObject.entrySet()) {
                    Object value = entry.getValue();
                    // The email editor takes email keys first and falls back to plain keys.
                    // Language values that are not JSON are dropped from its payload.
                    if (PluginUtil.isJSONObject(value)) {
                        JSONObject con = JSONObject.parseObject(value.toString());
                        if (null != con) {
                            String content = StringUtils.isNotBlank(con.getString(EMAIL_CONTENT)) ? con.getString(EMAIL_CONTENT) : con.getString(CONTENT);
                            String title = StringUtils.isNotBlank(con.getString(EMAILTITLE)) ? con.getString(EMAILTITLE) : con.getString(TITLE);
                            // The desensitising flag is read from emailIsdesens or isdesens; the
                            // other two editor payloads do not carry it.
                            String isDesens = StringUtils.isNotBlank(con.getString(EMAIL_ISDESENS)) ? con.getString(EMAIL_ISDESENS) : con.getString("isdesens");
                            String desensContent = StringUtils.isNotBlank(con.getString(EMAIL_DESENS_CONTENT)) ? con.getString(EMAIL_DESENS_CONTENT) : con.getString(DESENS_CONTENT);
                            emailContent.setItem(entry.getKey(), content);
                            emailTitle.setItem(entry.getKey(), title);
                            emailIsDesens.setItem(entry.getKey(), isDesens);
                            emailDesensContent.setItem(entry.getKey(), desensContent);
                        }
                    }
                }
                if (PluginUtil.isNotEmpty(emailTitle))
                    jbObject.put(EMAILTITLE, emailTitle);
                if (PluginUtil.isNotEmpty(emailContent))
                    jbObject.put(EMAIL_CONTENT, emailContent);
                if (PluginUtil.isNotEmpty(emailIsDesens))
                    jbObject.put(EMAIL_ISDESENS, emailIsDesens);
                if (PluginUtil.isNotEmpty(emailDesensContent))
                    jbObject.put(EMAIL_DESENS_CONTENT, emailDesensContent);
                parameter.setCustomParam("value", String.valueOf(jbObject));
            }
            // The action id tells closedCallBack which of the two results it is handling.
            parameter.setCloseCallBack(new CloseCallBack(this, TEMPLATECALLBACK));
            getView().showForm(parameter);

        } else if (BIZPLUGIN.equalsIgnoreCase(key)) {
            Object bizPlugin = getModel().getValue(BIZPLUGIN);

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("msg_plugins");
            parameter.setCaption(
                    ResManager.loadKDString("消息模板插件", "MessageTemplatePlugin_26", "bos-message-formplugin"));
            // The stored business plugin JSON is passed back to the plugin list as a map, so the
            // list opens with the earlier selection.
            if (StringUtils.isNotBlank(bizPlugin))
                parameter.setCustomParam(BIZPLUGIN, SerializationUtils.fromJsonString((String) bizPlugin, Map.class));
            parameter.setCloseCallBack(new CloseCallBack(this, TEMPLATEBIZPLUGINCALLBACK));
            getView().showForm(parameter);
        }
    }

    /**
     * Handles editor results; a null return leaves the model as it is. A template result is
     * rebuilt into a new per-language template that replaces the old one.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData != null) {
            if (TEMPLATECALLBACK.equalsIgnoreCase(actionId)) {
                String content = null;
                Map<String, Object> dataMap = (Map<String, Object>) returnData;
                // A non-blank customSubject string is used as the whole result JSON, and a blank
                // one leaves no content. Without that key, the returned map itself is serialised,
                // and an empty map gives no content.
                if (dataMap.containsKey(CUSTOMSUBJECT)) {
                    if (StringUtils.isNotBlank((String) dataMap.get(CUSTOMSUBJECT)))
                        content = (String) dataMap.get(CUSTOMSUBJECT);
                } else {
                    if (!dataMap.isEmpty())
                        content = SerializationUtils.toJsonString(returnData);
                }

                ILocaleString msgTemplate = new LocaleString();
                boolean emailFlag = false;
                boolean newsmsFlag = false;
                // Without content, an empty locale string is written, which clears both the
                // template and its display field.
                if (StringUtils.isNotBlank(content)) {
                    JSONObject jsonObject = JSONObject.parseObject(content);
                    JSONObject titleObj = new JSONObject();
                    JSONObject contentObj = new JSONObject();
                    JSONObject isDesensObj = new JSONObject();
                    JSONObject desensContentObj = new JSONObject();
                    JSONObject smsTplNumberObj = new JSONObject();
                    JSONObject smsTplContentObj = new JSONObject();
                    JSONObject smsTplVariableObj = new JSONObject();
                    if (null != jsonObject) {
                        // The payload's shape picks the format. Email keys set emailFlag, so
                        // getMsgTemplate writes email-prefixed keys. SMS keys set newsmsFlag and
                        // add three SMS fields. Otherwise plain title, content and desenscontent
                        // are read.
                        if (jsonObject.containsKey(EMAILTITLE) || jsonObject.containsKey(EMAIL_CONTENT)) {
                            emailFlag = true;
                            contentObj = jsonObject.getJSONObject(EMAIL_CONTENT);
                            titleObj = jsonObject.getJSONObject(EMAILTITLE);
                            desensContentObj = jsonObject.getJSONObject(EMAIL_DESENS_CONTENT);
                        } else {
                            if (jsonObject.containsKey(SMSTPL) || jsonObject.containsKey(SMSTPLMSGCONTENT)) {
                                emailFlag = false;
                                newsmsFlag = true;
                                smsTplNumberObj = jsonObject.getJSONObject(SMSTPL);
                                smsTplContentObj = jsonObject.getJSONObject(SMSTPLMSGCONTENT);
                                smsTplVariableObj = jsonObject.getJSONObject(SMSTPLVARIABLE);
                                desensContentObj = jsonObject.getJSONObject(DESENS_CONTENT);
                                titleObj = jsonObject.getJSONObject(TITLE);
                            } else {
                                emailFlag = false;
                                contentObj = jsonObject.getJSONObject(CONTENT);
                                titleObj = jsonObject.getJSONObject(TITLE);
                                desensContentObj = jsonObject.getJSONObject(DESENS_CONTENT);
                            }
                        }
                    }

                    // Each call merges one field into every language's JSON. After these calls a
                    // language holds, for example, {"title":"T","content":"C"}, or
                    // {"emailTitle":"T","emailContent":"C"} for email.
                    msgTemplate = getMsgTemplate(msgTemplate, titleObj, emailFlag, TITLE);
                    msgTemplate = getMsgTemplate(msgTemplate, contentObj, emailFlag, CONTENT);
                    msgTemplate = getMsgTemplate(msgTemplate, isDesensObj, emailFlag, "isdesens");
                    msgTemplate = getMsgTemplate(msgTemplate, desensContentObj, emailFlag, "desenscontent");
                    // SMS fields are merged only for SMS payloads. emailFlag is false on that
                    // path, so their keys stay unprefixed.
                    if (newsmsFlag) {
                        msgTemplate = getMsgTemplate(msgTemplate, smsTplNumberObj, emailFlag, SMSTPL);
                        msgTemplate = getMsgTemplate(msgTemplate, smsTplContentObj, emailFlag, SMSTPLMSGCONTENT);
                        msgTemplate = getMsgTemplate(msgTemplate, smsTplVariableObj, emailFlag, SMSTPLVARIABLE);
                    }
                }
                // The display field follows the new template's current-language value.
                getModel().setValue(MSGTEMPLATE, msgTemplate);
                getModel().setValue(SV_MSGTEMPLATE, msgTemplate.getItem(Lang.get().toString()));
            } else if (TEMPLATEBIZPLUGINCALLBACK.equals(actionId)) {
                // Stored as a JSON string, which click parses back into a map when the plugin list
                // reopens.
                Map<String, String> dataMap = (Map<String, String>) returnData;
                getModel().setValue(BIZPLUGIN, SerializationUtils.toJsonString(dataMap));

            }
        }
    }

    /**
     * Blocks the scene F7 until entity, type and channel are filled in. It then opens the list as
     * multi-select, limited to the entity's scenes and excluding those already used by other
     * templates with the same entity, type and channel.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object msgEntity = getModel().getValue(MSGENTITY);
        String msgType = (String) getModel().getValue(MSGTYPE);
        String msgChannel = (String) getModel().getValue(MSGCHANNEL);
        String msgScene = (String) getModel().getValue(MSGSCENE);

        if (msgEntity == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写业务实体。",
                    "MessageTemplatePlugin_19", "bos-message-formplugin"));
            evt.setCancel(true);
            return;
        } else if (msgType == null || StringUtils.isBlank(msgType)) {
            getView().showTipNotification(ResManager.loadKDString("请填写适用类型。",
                    "MessageTemplatePlugin_20", "bos-message-formplugin"));
            evt.setCancel(true);
            return;
        } else if (msgChannel == null || StringUtils.isBlank(msgChannel)) {
            getView().showTipNotification(ResManager.loadKDString("请选择模板应用于。",
                    "MessageTemplatePlugin_21", "bos-message-formplugin"));
            evt.setCancel(true);
            return;
        }

        FormShowParameter showParameter = evt.getFormShowParameter();

        // The filter is applied only when the F7 opens as a list form.
        if (showParameter instanceof ListShowParameter) {
            String entityNumber = ((DynamicObject) getModel().getValue(MSGENTITY)).getString(NUMBER);
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            listShowParameter.setCustomParam("sceneF7MultiSelect", Boolean.TRUE);

            QFilter f = new QFilter("entitynumber", "=", entityNumber);
            // When no other template uses a scene, the entity filter stands alone and no empty
            // not-in list is added.
            List<Object> sceneList = wrapQFilters4TemplateScene(msgEntity, msgType, msgChannel, msgScene);
            if (sceneList.size() != 0) {
                f = f.and("number", "not in", sceneList);
            }
            listShowParameter.getListFilterParameter().setFilter(f);
        }
    }

    /**
     * Deletes cache entries under the original keys from the snapshot: one per original scene plus
     * one for the original number. It then writes the saved template under one key per current
     * scene and one for the current number. For example, original scene "a,b" with a number gives
     * three deleted keys.
     */
    private void afterSaveSuccessOperation() {
        String initCacheKey = getPageCache().get(INITCACHEKEY);
        // Without a snapshot, as for a record bound with no entity, there are no old keys to
        // delete.
        if (initCacheKey != null) {

            JSONObject orginalf = JSONObject.parseObject(initCacheKey);
            String[] orginalScene = orginalf.getString(MSGSCENE_UP).split(",");
            String orginalChannel = orginalf.getString(MSGCHANNEL_UP);
            String orginalType = orginalf.getString(MSGTYPE_UP);
            String orginalEntity = orginalf.getString(ENTITYNUMBER);

            JSONArray cacheKeys = new JSONArray();
            for (int i = 0; i < orginalScene.length; i++) {
                String k = MsgServiceCacheHelper.getTemplateCacheKey(orginalType, orginalChannel, orginalScene[i],
                        orginalEntity);
                cacheKeys.add(k);
            }

            // The number key is deleted only when the snapshot holds a non-blank number.
            if (StringUtils.isNotBlank(orginalf.getString(NUMBER))) {
                String k = MsgServiceCacheHelper.getTemplateCacheKey(orginalf.getString(NUMBER));
                cacheKeys.add(k);
            }

            String[] deleteCacheKeys = cacheKeys.toArray(new String[0]);
            MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
            logger.info("修改状态下删除的key--" + Arrays.toString(deleteCacheKeys));
        }

        String bizPlugin = (String) getModel().getValue(BIZPLUGIN);
        String entityNumber = ((DynamicObject) getModel().getValue(MSGENTITY)).getString(NUMBER);
        String msgType = (String) getModel().getValue(MSGTYPE);
        String msgChannel = (String) getModel().getValue(MSGCHANNEL);
        String msgScene = (String) getModel().getValue(MSGSCENE);
        String templateNumber = (String) getModel().getValue(NUMBER);
        ILocaleString msgTpl = (ILocaleString) getModel().getValue(MSGTEMPLATE);
        ILocaleString tplContent = new LocaleString();
        // The cached content copies every language of the template and adds commonlang with the
        // current language's value, the same value beforeDoOperation stored on the record.
        for (String langKey : msgTpl.keySet()) {
            tplContent.put(langKey, msgTpl.get(langKey));
        }
        tplContent.put("commonlang", msgTpl.get(Lang.get().toString()));

        Map<String, Object> cacheData = new HashMap<String, Object>();
        cacheData.put(TPLCONTENT, SerializationUtils.toJsonString(tplContent));
        cacheData.put(BIZPLUGIN, bizPlugin);
        cacheData.put("tplNumber", templateNumber);

        // Each comma-separated scene gets its own cache entry holding the same data, so "a,b"
        // writes two entries.
        String[] sceneArray = msgScene.split(",");
        for (String scene : sceneArray) {
            MsgServiceCacheHelper.putTemplateCache(msgType, msgChannel, scene, entityNumber,
                    SerializationUtils.toJsonString(cacheData));

        }
        // A blank number skips the lookup-by-number entry.
        if (StringUtils.isNotBlank(templateNumber))
            MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(cacheData));

    }

    /**
     * Fills the channel dropdown with enabled channels except sysnotice, adds the message-center
     * entry last, and then runs initScene for the scene default and the type list.
     */
    private void initData() {
        DynamicObject[] channelObjects = null;
        try {
            QFilter f1 = new QFilter("enable", "=", Boolean.TRUE);
            QFilter f2 = new QFilter("number", "!=", "sysnotice");
            ORM orm = ORM.create();
            orm.hint().setLoadMultiLang(true);
            DynamicObjectCollection dys = orm.query(
                    "msg_channel", "id, name, number", new QFilter[]{f1, f2});
            channelObjects = dys.toArray(new DynamicObject[dys.size()]);
        } catch (Exception e) {
            // A failed query is only logged; the dropdown then offers the message-center entry
            // alone.
            logger.info("initdata queryDataIsFail-channel");
        }

        List<ComboItem> comboItems = null;
        if (channelObjects != null && channelObjects.length > 0) {
            comboItems = new ArrayList<ComboItem>(channelObjects.length);
            String lang = RequestContext.get().getLang().toString();
            for (DynamicObject channelObj : channelObjects) {
                LocaleString name = MessageMultilangageUtils
                        .swithLocaleStringFromOrm(channelObj.getLocaleString("name"));
                String number = channelObj.getString(NUMBER);

                // 当前语种无名称时使用GLang的名称
                if( null == name.get(lang)) {
                    // Falls back to the GLang name when the request language has no name, so the
                    // item shows the GLang text for that language when GLang is set.
                    name.setItem(lang,name.get("GLang"));
                }
                comboItems.add(new ComboItem(name, number));
            }
        } else {
            comboItems = new ArrayList<ComboItem>(0);
        }

        // The message-center channel is added here rather than read from msg_channel, so it is
        // present even when no channel rows load.
        comboItems.add(new ComboItem(
                new LocaleString(
                        ResManager.loadKDString("消息中心", "MessageTemplatePlugin_27", "bos-message-formplugin")),
                MessageChannels.MC.getNumber()));
        ((ComboEdit) this.getControl("msgchannel")).setComboItems(comboItems);

        initScene();
    }

    /**
     * Sets a default scene when none is chosen and rebuilds the message type dropdown from
     * msg_type. It is called during binding and when the entity changes.
     */
    private void initScene() {
        Object sceneKey = getModel().getValue(MSGSCENE);
        if (sceneKey == null || StringUtils.isBlank(sceneKey)) {
            getModel().setValue(MSGSCENE, DEFAULT);
            LocaleString nothing = new LocaleString(
                    ResManager.loadKDString("无", "MessageTemplatePlugin_22", "bos-message-formplugin"));
            getModel().setValue("msgscenename", nothing);
        }
        // A failed type query is logged, and the existing type items are kept.
        DynamicObject[] typeDatas = null;
        try {
            ORM orm = ORM.create();
            orm.hint().setLoadMultiLang(true);
            DynamicObjectCollection dys = orm.query(
                    "msg_type", "id, number, name", null);
            typeDatas = dys.toArray(new DynamicObject[dys.size()]);
        } catch (Exception e) {
            logger.info("initscene queryDataIsFail-type");
        }

        if (typeDatas != null && typeDatas.length > 0) {
            List<ComboItem> comboItems = new ArrayList<ComboItem>();
            Object entityObject = getModel().getValue(MSGENTITY);
            for (DynamicObject typeData : typeDatas) {
                String number = typeData.getString(NUMBER);
                LocaleString name = MessageMultilangageUtils
                        .swithLocaleStringFromOrm(typeData.getLocaleString("name"));
                // The task type is offered only when the entity's number is wf_task, ignoring
                // case; every other type is offered for all entities.
                if ("task".equalsIgnoreCase(number)) {
                    if (entityObject != null
                            && ((DynamicObject) entityObject).getString(NUMBER).equalsIgnoreCase(WFTASK))
                        comboItems.add(new ComboItem(name, number));
                } else {
                    comboItems.add(new ComboItem(name, number));
                }
            }
            ((ComboEdit) this.getControl("msgtype")).setComboItems(comboItems);
        }
    }

    /**
     * Gathers the scene numbers already used by other templates with the same entity, type and
     * channel, for the F7 not-in filter. In edit mode the record itself is excluded by id, and
     * scenes in the current selection stay selectable: others using "a,b" and "c" with current
     * selection "b" give ["a","c"]. In add mode every used scene is listed. A null msgScene gives
     * an empty list.
     */
    private List<Object> wrapQFilters4TemplateScene(final Object msgEntity, final String msgType,
                                                    final String msgChannel, final String msgScene) {
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        List<Object> sceneList = new ArrayList<Object>();
        String entityNumber = ((DynamicObject) msgEntity).getString(NUMBER);

        QFilter f1 = new QFilter(MSGENTITY, "=", entityNumber);
        QFilter f2 = new QFilter(MSGTYPE, "=", msgType);
        QFilter f3 = new QFilter(MSGCHANNEL, "=", msgChannel);

        DynamicObjectCollection tplObjectList = null;
        if (os == OperationStatus.EDIT) {
            QFilter f4 = new QFilter("id", "!=", getModel().getValue("id"));
            tplObjectList = QueryServiceHelper.query(MSG_TEMPLATE, "id, msgscene", new QFilter[]{f1, f2, f3, f4});
        } else {
            tplObjectList = QueryServiceHelper.query(MSG_TEMPLATE, "id, msgscene", new QFilter[]{f1, f2, f3});
        }

        if (tplObjectList != null && tplObjectList.size() != 0) {
            for (DynamicObject tpl : tplObjectList) {
                String[] scenes = tpl.getString(MSGSCENE).split(",");
                for (String s : scenes) {
                    // The contains check keeps each scene once, even when several templates share
                    // it.
                    if (!sceneList.contains(s) && msgScene != null) {
                        if (os != OperationStatus.EDIT || !Arrays.asList(msgScene.split(",")).contains(s)) {
                            sceneList.add(s);
                        }
                    }
                }
            }
        }

        return sceneList;
    }

    /**
     * Merges one field into the per-language JSON strings. For each language with a non-blank
     * value, it parses that language's existing JSON (or starts empty), sets the key and writes
     * the result back. With emailFlag set, key "title" is stored as "emailTitle" and
     * "desenscontent" as "emailDesenscontent". A null obj leaves the template unchanged.
     */
    private ILocaleString getMsgTemplate(ILocaleString msgTemplate, JSONObject obj, boolean emailFlag, String key) {
        if (null != obj) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                if (StringUtils.isNotBlank(entry.getValue())) {
                    JSONObject jsonObj = new JSONObject();
                    String languageJson = (String) msgTemplate.getItem(entry.getKey());
                    // Reading the existing JSON first keeps the fields merged by earlier calls for
                    // the same language.
                    if (StringUtils.isNotBlank(languageJson)) {
                        jsonObj = JSONObject.parseObject(languageJson);
                    }
                    if (emailFlag)
                        jsonObj.put("email" + Character.toUpperCase(key.charAt(0)) + key.substring(1), entry.getValue());
                    else
                        jsonObj.put(key, entry.getValue());
                    msgTemplate.setItem(entry.getKey(), jsonObj.toString());
                }
            }
        }
        return msgTemplate;
    }
}
