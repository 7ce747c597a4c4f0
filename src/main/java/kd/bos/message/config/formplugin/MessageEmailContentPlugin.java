/*
 * Edits a message template's email title, body and an optional "message log body" in several
 * languages, then returns them to the parent form. On creation the JSON passed as the "value"
 * parameter is cached in the page cache and the texts for the current language are shown.
 * Switching language uses msgHandle to save the edited texts under the old language and load the
 * texts for the new one. Field and expression placeholders are appended to whichever tab the page
 * cache records as active. On confirm the user's language is checked for missing texts before the
 * merged per-language texts go back to the parent.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;

import org.apache.commons.lang.BooleanUtils;

/**
 * 消息模板--正文
 *
 */
public class MessageEmailContentPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static Log log = LogFactory.getLog(MessageEmailContentPlugin.class);

    private static final String INSERTEXPRESSION = "insertexpression";
    private static final String INSERT_ENTRY_EXPRESSION = "insertentryexpression";
    private static final String INSERTFIELD = "insertfield";
    private static final String EMAILTITLE = "emailTitle";
    private static final String EMAILCONTENT = "emailContent";
    private static final String LOCALE = "locale";
    /**
     * Page cache key for the JSON holding the per-language title, body and log body maps, read and
     * rewritten by msgHandle and checked by buildContentEmptyMessage.
     */
    private static final String MSGINFOCACHE = "msgInfo";
    private static final String CONTENT = "content";
    private static final String TITLE = "title";
    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";
    /**
     * When this key is set in the page cache, inserted field and expression placeholders are
     * appended bare, with no caption label or "/" separator.
     */
    private static final String FROM = "FROM";
    private static final String NUMBERMAPNAME = "numberMapName";
    private static final String ENTITYNUMBER = "entityNumber";
    private static final String INSERTERRORMSG = "inserterrormsg";
    /**
     * Page cache key of the active tab; getCurrTabValue, setCurrTabValue and insertErrorMsg
     * compare it with msgtitle, msgcontent and msgdesenscontent.
     */
    private static final String MSGTABKEY = "msgtabkey";
    private static final String MSGTITLE = "msgtitle";
    private static final String EVT_AUTOMSG = "evt_automsg";
    /**
     * Placeholder appended by insertErrorMsg; the error-message button that triggers it is hidden
     * unless the "notify" parameter is true.
     */
    private static final String ERRMSG = "{errmsg}";
    private static final String COSMIC = "cosmic";
    private static final String CUSTOM = "custom";
    public static final String EXPRESSION = "expression";
    public static final String PREF = "{";
    public static final String SUFF = "}";
    /**
     * Loop delimiters wrap an expression when the expression form returns isLoopEntryParse true,
     * e.g. "amount" becomes "loop:{(amount)}".
     */
    public static final String LOOP_PREF = "loop:{(";
    public static final String LOOP_SUFF = ")}";
    private static final String MSG_DESENS_CONTENT = "msgdesenscontent";
    private static final String MSG_CONTENT = "msgcontent";
    private static final String EMAIL_IS_DESENS = "emailIsdesens";
    private static final String EMAIL_DESENS_CONTENT = "emailDesenscontent";
    private static final String IS_DESENS = "isdesens";
    private static final String DESENS_CONTENT = "desenscontent";

    /**
     * The button keys registered here must match the lowercase cases in click; the "msgtab"
     * listener feeds tabSelected, which records the active tab.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CONFIRM, CANCEL, INSERTEXPRESSION, INSERTERRORMSG, INSERT_ENTRY_EXPRESSION});
        Tab apptabs = (Tab) this.getView().getControl("msgtab");
        apptabs.addTabSelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased, so a control key that differs from the lowercase constants only
        // in case still matches.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case INSERTEXPRESSION:
                showExpressionForm();
                break;
            case INSERT_ENTRY_EXPRESSION:
                showExpressionForm(Boolean.TRUE);
                break;
            case CONFIRM:
                returnData();
                break;
            case CANCEL:
                // Cancel drops the cached FROM flag and closes without returning any data to the
                // parent.
                this.getPageCache().remove(FROM);
                this.getView().close();
                break;
            case INSERTERRORMSG:
                this.insertErrorMsg();
                break;
        }
    }
    /**
     * The log body tab appends the error placeholder to the log body editor; any other tab but
     * the title tab appends it to the main body editor.
     */
    private void insertErrorMsg() {
        String msgTabKey = this.getPageCache().get(MSGTABKEY);
        Object content = null;
        // A null tab key (no tab recorded yet) is handled the same as the title tab, e.g. a title
        // of "Fail" becomes "Fail{errmsg}".
        if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
            RichTextEditor editorContent = (RichTextEditor) this.getControl(MSG_DESENS_CONTENT.equalsIgnoreCase(msgTabKey) ? DESENS_CONTENT : CONTENT); //正文或消息日志正文
            content = editorContent.getText();
            // An empty editor becomes just the placeholder instead of gaining a "null" prefix.
            if (content == null) {
                content = ERRMSG;
            } else {
                content = content + ERRMSG;
            }
            editorContent.setText((String) content); //正文
        } else {
            content = this.getModel().getValue(TITLE);
            content = content + ERRMSG;
            this.getModel().setValue(TITLE, content);
        }
    }

    /**
     * Validates first and returns early with a tip on any problem. Otherwise it returns
     * emailTitle, emailContent and, when the log body checkbox is on, emailDesenscontent, then
     * closes the form.
     */
    private void returnData() {
        Map<String, Object> returnData = new HashMap<>();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operationSource = (String) showParameter.getCustomParam("operationSource");

        RichTextEditor editor = (RichTextEditor) this.getControl(CONTENT); //正文
        String content = editor.getText();
        String locale = (String) this.getModel().getValue(LOCALE); //语言类型

        RichTextEditor desensContentEditor = (RichTextEditor) this.getControl(DESENS_CONTENT); //消息日志正文
        String desensContent = desensContentEditor.getText();

        // A non-empty message means the user's language lacks a required text; nothing is returned
        // and the form stays open.
        String message = buildContentEmptyMessage();
        if (StringUtils.isNotBlank(message)) {
            log.debug(String.format("请录入系统当前语种正文内容No3: %s", RequestContext.get().getLang().toString()));
            this.getView().showTipNotification(message);
            return;
        }
        String title = (String) this.getModel().getValue(TITLE);
        // Text without a selected language cannot be filed under any locale, so it is rejected.
        if ((StringUtils.isNotBlank(title) || StringUtils.isNotBlank(content)) && StringUtils.isBlank(locale)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择语种",
                    "MessageEmailContentPlugin_2", "bos-message-formplugin"));
            return;
        }
        //组包
        JSONObject obj = this.msgHandle(locale, "", title, content, desensContent);
        log.debug("returnData obj=" + obj);
        // msgHandle was called with a blank newLocale, so only packageData is present; it is null
        // when the locale is blank, and an empty map is then returned.
        JSONObject packageData = obj.getJSONObject("packageData");
        if(null != packageData){
            JSONObject emailTitle = packageData.getJSONObject(EMAILTITLE);
            JSONObject emailContent = packageData.getJSONObject(EMAILCONTENT);
            JSONObject emailDesensContent = packageData.getJSONObject(EMAIL_DESENS_CONTENT);
            if(StringUtils.isNotBlank(emailTitle)){
                returnData.put(EMAILTITLE, emailTitle);
            }
            if(StringUtils.isNotBlank(emailContent)){
                returnData.put(EMAILCONTENT, emailContent);
            }
            // The log body is returned only while the checkbox is on, even if cached log texts
            // exist; a null value here would fail on unboxing.
            boolean isDesens = (Boolean) this.getModel().getValue(IS_DESENS);
            if(isDesens){
                returnData.put(EMAIL_DESENS_CONTENT, emailDesensContent);
            }
        }
        // Clears the page cache keys this form set before handing the data back and closing.
        this.getPageCache().remove(FROM);
        this.getPageCache().remove(NUMBERMAPNAME);
        this.getView().returnDataToParent(returnData);
        this.getView().close();

    }

    /**
     *  组装消息提示
     * @return 提示信息，内容齐全时为空串
     */
    private String buildContentEmptyMessage() {
        // Returns "" when nothing is missing, otherwise the tip naming the missing texts for the
        // user's language.
        Object title = this.getView().getModel().getValue(TITLE);
        RichTextEditor editor = (RichTextEditor) this.getControl(CONTENT); //正文
        String content = editor.getText();
        RichTextEditor desensContentEditor = (RichTextEditor) this.getControl(DESENS_CONTENT); //消息日志正文
        String desensContent = desensContentEditor.getText();
        String message  = "";
        String locale = (String) this.getModel().getValue(LOCALE); //语言类型

        //用户语种判空
        if (RequestContext.get().getLang().toString().equalsIgnoreCase(locale)) {
            // With the log body checkbox off, only title and body matter. With it on, getMessage
            // also requires the log body.
            if(!(Boolean) this.getModel().getValue(IS_DESENS)){
                if (isRichTextBlank(content) && isTitleTextBlank(title)) {
                    message = ResManager.loadKDString("请录入系统当前语种“标题”内容与“正文”内容。",
                            "MessageEmailContentPlugin_5", "bos-message-formplugin");
                } else if (isRichTextBlank(content)) {
                    message = ResManager.loadKDString("请录入系统当前语种“正文”内容。",
                            "MessageEmailContentPlugin_0", "bos-message-formplugin");
                } else if(isTitleTextBlank(title)){
                    message = ResManager.loadKDString("请录入系统当前语种“标题”内容。",
                            "MessageEmailContentPlugin_6", "bos-message-formplugin");
                }
            }else{
                message = getMessage(title, content, desensContent);
            }
        } else {
            // A null cache means nothing is stored for the user's language, so every required text
            // is reported missing.
            String tplMap = this.getPageCache().get(MSGINFOCACHE);
            String userLang = RequestContext.get().getLang().toString();
            //富文本判空
            if(!(Boolean) this.getModel().getValue(IS_DESENS)){
                if (tplMap == null) {
                    message = ResManager.loadKDString("请录入系统当前语种“标题”内容与“正文”内容。",
                            "MessageEmailContentPlugin_5", "bos-message-formplugin");
                } else {
                    Map<String, Object> tpls = SerializationUtils.fromJsonString(tplMap, Map.class);
                    // A missing or non-map section becomes an empty map, so its lookup yields null
                    // and counts as blank.
                    Map<String, Object> titleMap = (tpls.get(EMAILTITLE) instanceof Map ? (Map<String, Object>) tpls.get(EMAILTITLE) : new HashMap<String, Object>());
                    Map<String, Object> contentMap = (tpls.get(EMAILCONTENT) instanceof Map ? (Map<String, Object>) tpls.get(EMAILCONTENT) : new HashMap<String, Object>());
                    if (isRichTextBlank(contentMap.get(userLang)) && isTitleTextBlank(titleMap.get(userLang))) {
                        message = ResManager.loadKDString("请录入系统当前语种“标题”内容与“正文”内容。",
                                "MessageEmailContentPlugin_5", "bos-message-formplugin");
                    } else if (isRichTextBlank(contentMap.get(userLang))) {
                        message = ResManager.loadKDString("请录入系统当前语种“正文”内容。",
                                "MessageEmailContentPlugin_0", "bos-message-formplugin");
                    } else if (isTitleTextBlank(titleMap.get(userLang))) {
                        message = ResManager.loadKDString("请录入系统当前语种“标题”内容。",
                                "MessageEmailContentPlugin_6", "bos-message-formplugin");
                    }
                }
            }else {
                if (tplMap == null) {
                    message = ResManager.loadKDString("请录入系统当前语种“标题”内容，“正文”内容和“消息日志正文”内容。",
                            "MessageEmailContentPlugin_7", "bos-message-formplugin");
                } else {
                    // The same lookup as above, adding the log body map so that getMessage can
                    // check all three texts for the user's language.
                    Map<String, Object> tpls = SerializationUtils.fromJsonString(tplMap, Map.class);
                    Map<String, Object> titleMap = (tpls.get(EMAILTITLE) instanceof Map ? (Map<String, Object>) tpls.get(EMAILTITLE) : new HashMap<String, Object>());
                    Map<String, Object> contentMap = (tpls.get(EMAILCONTENT) instanceof Map ? (Map<String, Object>) tpls.get(EMAILCONTENT) : new HashMap<String, Object>());
                    Map<String, Object> desensContentMap = (tpls.get(EMAIL_DESENS_CONTENT) instanceof Map ? (Map<String, Object>) tpls.get(EMAIL_DESENS_CONTENT) : new HashMap<String, Object>());
                    message = getMessage(titleMap.get(userLang), contentMap.get(userLang), desensContentMap.get(userLang));
                }
            }
        }
        return message;
    }

    /**
     * Covers seven of the eight blank/filled combinations of title, body and log body; all three
     * filled returns "". Example: title "Hi", body "<p><br></p>", log body "x" leaves only the
     * body blank and gives the body tip.
     */
    private String getMessage(Object title, Object content, Object desensContent) {
        String message = "";
        if (isTitleTextBlank(title) && isRichTextBlank(content) && isRichTextBlank(desensContent)) {
            message = ResManager.loadKDString("请录入系统当前语种“标题”内容，“正文”内容和“消息日志正文”内容。",
                    "MessageEmailContentPlugin_7", "bos-message-formplugin");
        } else if (isTitleTextBlank(title) && !isRichTextBlank(content) && isRichTextBlank(desensContent)) {
            message = ResManager.loadKDString("请录入系统当前语种“标题”内容和“消息日志正文”内容。",
                    "MessageEmailContentPlugin_8", "bos-message-formplugin");
        } else if (isTitleTextBlank(title) && isRichTextBlank(content) && !isRichTextBlank(desensContent)) {
            message = ResManager.loadKDString("请录入系统当前语种“标题”内容与“正文”内容。",
                    "MessageEmailContentPlugin_5", "bos-message-formplugin");
        } else if (isTitleTextBlank(title) && !isRichTextBlank(content) && !isRichTextBlank(desensContent)) {
            message = ResManager.loadKDString("请录入系统当前语种“标题”内容。",
                    "MessageEmailContentPlugin_6", "bos-message-formplugin");
        } else if (!isTitleTextBlank(title) && isRichTextBlank(content) && isRichTextBlank(desensContent)) {
            message = ResManager.loadKDString("请录入系统当前语种“正文”内容和“消息日志正文”内容。",
                    "MessageEmailContentPlugin_3", "bos-message-formplugin");
        } else if (!isTitleTextBlank(title) && !isRichTextBlank(content) && isRichTextBlank(desensContent)) {
            message = ResManager.loadKDString("请录入系统当前语种“消息日志正文”内容。",
                    "MessageEmailContentPlugin_4", "bos-message-formplugin");
        } else if (!isTitleTextBlank(title) && isRichTextBlank(content) && !isRichTextBlank(desensContent)) {
            message = ResManager.loadKDString("请录入系统当前语种“正文”内容。",
                    "MessageEmailContentPlugin_0", "bos-message-formplugin");
        }
        return message;
    }

    /**
     * 判断富文本是否为空
     *
     * @param content
     * @return
     */
    private boolean isRichTextBlank(Object content) {
        // Removes every empty-paragraph "<p><br></p>" before trimming, so "<p><br></p><p><br></p>
        // " counts as blank. A null value is caught by the first check before toString runs.
        return StringUtils.isBlank(content) || StringUtils.isBlank(content.toString().replace("<p><br></p>", "").trim());
    }

    /**
     * 判断标题是否为空
     *
     * @param title
     * @return
     */
    private boolean isTitleTextBlank(Object title) {
        // Titles are plain text, so the blank check alone decides.
        return StringUtils.isBlank(title);
    }

    // 打开表达式设置界面
    private void showExpressionForm() {
        // The plain insert button opens the expression form without loop-entry parsing.
        showExpressionForm(Boolean.FALSE);
    }

    /**
     * Both insert buttons use the action id INSERTEXPRESSION, so closedCallBack handles either
     * result. The isLoopEntryParse flag set here is read back from the returned data to choose the
     * wrapping.
     */
    private void showExpressionForm(boolean isEntryParse) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String modelJson = (String) showParameter.getCustomParam("modelJson");
        String entityNumber = (String) showParameter.getCustomParam(ENTITYNUMBER);
        Map<String, Object> content = new HashMap();
        content.put("bpmnModel", modelJson);
        content.put(ENTITYNUMBER, entityNumber);
        String type = (String) showParameter.getCustomParam("type");
        // "cosmic" and "custom" types pass the event number with the EventConfig rule type; any
        // other type, including a missing one, falls back to sequenceFlow unless it is
        // "expiresendmsg".
        if (COSMIC.equals(type) || CUSTOM.equals(type)) {
            content.put("ruleType", "EventConfig");
            content.put("eventnumber", showParameter.getCustomParam("eventnumber"));
        } else if("expiresendmsg".equals(type)) {
            content.put("ruleType", "expiresendmsg");
        } else{
            content.put("ruleType", "sequenceFlow");
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, INSERTEXPRESSION));
        parameter.setFormId("wf_valueexpression");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(content);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", true);
        parameter.getCustomParams().put("isLoopEntryParse", isEntryParse);
        parameter.setCustomParam("showDateFormat", true);
        this.getView().showForm(parameter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        // Writes the log body text that afterCreateNewData stashed in the page cache into its
        // editor.
        if (StringUtils.isNotBlank(this.getPageCache().get(DESENS_CONTENT))) {
            //消息日志正文
            RichTextEditor editorDesensContent = (RichTextEditor) this.getControl(DESENS_CONTENT);
            editorDesensContent.setText(this.getPageCache().get(DESENS_CONTENT));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        // The locale options are loaded before LOCALE is set further down.
        this.initLocale();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The panel flexpanelap6 is shown only when the parent form is evt_automsg.
        if(EVT_AUTOMSG.equals(parameter.getParentFormId())){
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap6"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap6"});
        }
        // A missing "notify" parameter hides the error-message button, the same as false.
        Boolean flag = (Boolean) parameter.getCustomParam("notify");
        if (flag == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{INSERTERRORMSG});
        } else {
            this.getView().setVisible(flag, new String[]{INSERTERRORMSG});
        }
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        if (StringUtils.isNotBlank((String) parameter.getCustomParam(FROM))) {
            this.getPageCache().put(FROM, (String) parameter.getCustomParam(FROM));
        }
        // The parent's JSON value may be absent, which is why it is null-checked and size-checked
        // before use.
        JSONObject msgInfoObj = JSONObject.parseObject((String) parameter.getCustomParam("value"));
        // The current language becomes both the selected locale and the language whose texts are
        // shown.
        String lang = Lang.get().toString();
        this.getModel().setValue(LOCALE, lang);
        //正文
        RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT); //正文
        if (null != msgInfoObj && msgInfoObj.size() > 0) {
            Object title = msgInfoObj.get(EMAILTITLE);
            Object content = msgInfoObj.get(EMAILCONTENT);
            Object isDesens = msgInfoObj.get(EMAIL_IS_DESENS);
            Object desensContent = msgInfoObj.get(EMAIL_DESENS_CONTENT);
            // When no section is a JSON object, the values are single strings. They are passed
            // through msgHandle under the current language, the result is cached, and the strings
            // are shown directly in the title and body.
            if (!(title instanceof JSONObject) && !(content instanceof JSONObject) && !(isDesens instanceof JSONObject) && !(desensContent instanceof JSONObject)) {
                //进入这里表明，原数据是一个字符串类型的数据
                log.debug("afterCreateNewData historyData");
                JSONObject obj = this.msgHandle(lang, null, msgInfoObj.getString(EMAILTITLE), msgInfoObj.getString(EMAILCONTENT), msgInfoObj.getString(EMAIL_DESENS_CONTENT));
                this.getPageCache().put(MSGINFOCACHE, obj.toString());
                this.getModel().setValue(TITLE, msgInfoObj.getString(EMAILTITLE));
                editorContent.setText(msgInfoObj.getString(EMAILCONTENT));
            } else {
                // Per-language data is cached as given. An absent section is parsed from "", and
                // the null and size checks then skip it.
                this.getPageCache().put(MSGINFOCACHE, msgInfoObj.toString());
                JSONObject titleObj = JSONObject.parseObject(msgInfoObj.get(EMAILTITLE) != null ? msgInfoObj.get(EMAILTITLE).toString() : "");
                if (null != titleObj && titleObj.size() > 0) {
                    this.getModel().setValue(TITLE, titleObj.getString(lang));
                }
                JSONObject contentObj = JSONObject.parseObject(msgInfoObj.get(EMAILCONTENT) != null ? msgInfoObj.get(EMAILCONTENT).toString() : "");
                if (null != contentObj && contentObj.size() > 0) {
                    editorContent.setText(contentObj.getString(lang));
                }
                JSONObject desensContentObj = JSONObject.parseObject(msgInfoObj.get(EMAIL_DESENS_CONTENT) != null ? msgInfoObj.get(EMAIL_DESENS_CONTENT).toString() : "");
                // A non-empty log body map turns the checkbox on and shows the log tab. The
                // current-language text is stashed for afterBindData.
                if (null != desensContentObj && desensContentObj.size() > 0) {
                    this.getModel().setValue(IS_DESENS, Boolean.TRUE);
                    this.getView().setVisible(Boolean.TRUE, new String[]{MSG_DESENS_CONTENT});
                    this.getPageCache().put(DESENS_CONTENT, desensContentObj.getString(lang));
                } else {
                    this.getModel().setValue(IS_DESENS, Boolean.FALSE);
                    this.getView().setVisible(Boolean.FALSE, new String[]{MSG_DESENS_CONTENT});
                }
            }
        }
        log.info("afterCreateNewData msgInfoCache=" + this.getPageCache().get(MSGINFOCACHE));
        // An evt_automsg parent without an entity number is accepted. For the "custom" type the
        // field picker is hidden, and the method stops before the field list is built.
        if (EVT_AUTOMSG.equals(parameter.getParentFormId()) && StringUtils.isBlank(entityNumber)) {
            String type = (String) parameter.getCustomParam("type");
            if (CUSTOM.equals(type)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{INSERTFIELD});
            }
            return;
        } else if (!EVT_AUTOMSG.equals(parameter.getParentFormId()) && StringUtils.isBlank(entityNumber)) {
            log.warn(String.format("邮件内容参数出错--参数为空！ %s %s", "WorkflowEmailContentPlugin", ENTITYNUMBER));
            this.getView().showTipNotification(ResManager.loadKDString("“页面参数”缺少单据信息。",
                    "MessageTplTitleContentPlugin_2", "bos-message-formplugin"));
            return;
        }
        // The body tab is activated and recorded in the page cache, so later insertions go to the
        // body editor.
        this.setFieldComboItems(entityNumber);
        Tab msgtab = (Tab) this.getView().getControl("msgtab");
        msgtab.activeTab(MSG_CONTENT);
        this.getPageCache().put(MSGTABKEY, MSG_CONTENT);
    }

    /**
     * Maps each enabled language's display name to its number, in the order the service lists
     * them; a repeated name keeps the later number.
     */
    private void initLocale() {
        List<EnabledLang> langList = InteServiceHelper.getMultiLangEnabledLang();
        Map<String, Object> items = new LinkedHashMap<>(langList.size());
        for (EnabledLang enabledLang : langList) {
            items.put(enabledLang.getName(), enabledLang.getNumber());
        }
        ComboEdit combo = (ComboEdit) this.getControl(LOCALE);
        PluginUtil.setComboForControl(items, combo);
    }

    /**
     * Lists fields that implement IFieldHandle, whose parent name is blank or equal to the entity
     * number, and that are not base-data properties. Their captions are cached under numberMapName
     * so inserted placeholders can be labelled.
     */
    @SuppressWarnings("unchecked")
    private void setFieldComboItems(String entityNumber) {
        Map<String, String> numberMapName = new HashMap();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator<IDataEntityProperty> iter = mainType.getAllFields().values().iterator();
        List<ComboItem> items = new ArrayList();
        while (iter.hasNext()) {
            ComboItem item = new ComboItem();
            IDataEntityProperty fieldProp = iter.next();
            if (fieldProp instanceof IFieldHandle) {
                // The double negative keeps a field when its parent name is blank or equals
                // entityNumber.
                if (!(StringUtils.isNotBlank(fieldProp.getParent().getName()) && !entityNumber.equals(fieldProp.getParent().getName()))) {
                    if (!(fieldProp instanceof BasedataProp)) {
                        item.setValue(fieldProp.getName());
                        item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
                        numberMapName.put(item.getValue(), item.getCaption().toString());
                        items.add(item);
                    }
                }
            }
        }
        ComboEdit fieldCombo = (ComboEdit) this.getControl(INSERTFIELD);
        // The caption map is cached as JSON because propertyChanged runs in a later request and
        // reads it from the page cache.
        this.getPageCache().put(NUMBERMAPNAME, SerializationUtils.toJsonString(numberMapName));
        fieldCombo.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Lowercased so the comparisons below match the lowercase constants.
        String propertyName = e.getProperty().getName().toLowerCase();
        if ((INSERTFIELD.endsWith(propertyName))) {
            Object fieldObj = this.getModel().getValue(INSERTFIELD);
            // A blank value, such as the null written by tabSelected or by a language switch,
            // inserts nothing.
            if (StringUtils.isNotBlank(fieldObj)) {
                Object content = this.getCurrTabValue();
                String field = fieldObj.toString();
                // 拼接字段占位符
                String fieldValue = PREF + field + SUFF;
                // Without FROM, the placeholder gets the field caption and a full-width colon,
                // plus a "/" separator when the tab already has text. Example: body "<p>A</p>",
                // field billno captioned "Bill No" gives "<p>A</p>/Bill No：{billno}".
                if (StringUtils.isBlank(this.getPageCache().get(FROM))) {
                    String numberMapNameStr = this.getPageCache().get(NUMBERMAPNAME);
                    if (StringUtils.isNotBlank(numberMapNameStr)) {
                        Map<String, String> numberMapName = SerializationUtils.fromJsonString(numberMapNameStr, Map.class);
                        String name = numberMapName.get(field);
                        fieldValue = name + "：" + fieldValue;
                    }
                    if (StringUtils.isNotBlank(content)) {
                        fieldValue = "/" + fieldValue;
                    }
                }
                content = content + fieldValue;
                this.setCurrTabValue(content);
            }
        }
        // Runs only when both the old and new locales are set and differ. The edited texts are
        // saved under the old locale and the new locale's texts are loaded; a locale with no
        // stored text loads as null.
        if (LOCALE.equalsIgnoreCase(propertyName)){
            String newLocale = (String) e.getChangeSet()[0].getNewValue();
            String oldLocale = (String) e.getChangeSet()[0].getOldValue();
            if(StringUtils.isNotBlank(oldLocale) && StringUtils.isNotBlank(newLocale) && !newLocale.equals(oldLocale)){
                log.debug("切换语种 oldLocale="+oldLocale+ " newLocale="+newLocale);
                // Resets the field picker so a stale selection does not remain; the resulting
                // blank value inserts nothing.
                this.getModel().setValue(INSERTFIELD, null);
                String oldTitle = (String) this.getModel().getValue(TITLE); //邮件标题
                RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT); //正文
                String oldContent = editorContent.getText();
                RichTextEditor editorDesensContent = (RichTextEditor) this.getControl(DESENS_CONTENT); //消息日志正文
                String oldDesensContent = editorDesensContent.getText();
                // Example: editing en_US title "Hi" then switching to zh_CN with a cached zh_CN
                // title "你好" stores "Hi" under en_US and shows "你好".
                JSONObject obj = this.msgHandle(oldLocale, newLocale, oldTitle, oldContent, oldDesensContent);
                log.debug("msgHandle 返回数据obj="+obj);
                // Only packageData is cached, so the next call to msgHandle finds the title, body
                // and log body maps at the top level.
                this.getPageCache().put(MSGINFOCACHE, String.valueOf(obj.get("packageData")));
                String title = obj.getString("newTitle");
                String content = obj.getString("newContent");
                editorContent.setText(content);
                this.getModel().setValue(TITLE, title);
                String desensContent = obj.getString("newDesensContent");
                editorDesensContent.setText(desensContent);
            }
        }
        // Turning the checkbox on copies the main body into an empty log body, shows the log tab
        // and makes it the insertion target. Turning it off hides the tab and returns the target
        // to the body.
        if (IS_DESENS.equals(propertyName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof Boolean && (Boolean) newValue) {
                RichTextEditor editorDesensContent = (RichTextEditor) this.getControl(DESENS_CONTENT); //消息日志正文
                String desensContent = editorDesensContent.getText();
                RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT); //正文
                String content = editorContent.getText();
                if (MessageUtils.isNotEmpty(desensContent)) {
                    editorDesensContent.setText(desensContent);
                }
                if (MessageUtils.isEmpty(desensContent) && MessageUtils.isNotEmpty(content)) {
                    editorDesensContent.setText(content);
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{MSG_DESENS_CONTENT});
                Tab msgtab = (Tab) this.getView().getControl("msgtab");
                msgtab.activeTab(MSG_DESENS_CONTENT);
                this.getPageCache().put(MSGTABKEY, MSG_DESENS_CONTENT);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{MSG_DESENS_CONTENT});
                Tab msgtab = (Tab) this.getView().getControl("msgtab");
                msgtab.activeTab(MSG_CONTENT);
                this.getPageCache().put(MSGTABKEY, MSG_CONTENT);
            }
        }
    }


    /**
     * Mirrors getCurrTabValue: a null or title tab key writes the title, and an unrecognised key
     * writes nothing.
     */
    private void setCurrTabValue(Object content) {
        String msgTabKey = this.getPageCache().get(MSGTABKEY);
        if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
            if (MSG_CONTENT.equalsIgnoreCase(msgTabKey)) {
                RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
                editorContent.setText((String) content);
            } else if (MSG_DESENS_CONTENT.equalsIgnoreCase(msgTabKey)) {
                RichTextEditor editorContent = (RichTextEditor) this.getControl(DESENS_CONTENT);
                editorContent.setText((String) content);
            }
        } else {
            this.getModel().setValue(TITLE, (String) content);
        }
    }

    /**
     * Blank text becomes "", so callers that append a placeholder never produce a "null" prefix;
     * an unrecognised tab key also yields "".
     */
    private Object getCurrTabValue() {
        String msgTabKey = this.getPageCache().get(MSGTABKEY);
        Object content = null;
        if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
            if (MSG_CONTENT.equalsIgnoreCase(msgTabKey)) {
                RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
                content = editorContent.getText();
            } else if (MSG_DESENS_CONTENT.equalsIgnoreCase(msgTabKey)) {
                RichTextEditor editorContent = (RichTextEditor) this.getControl(DESENS_CONTENT);
                content = editorContent.getText();
            }
        } else {
            content = this.getModel().getValue(TITLE);
        }
        content = StringUtils.isNotBlank(content) ? content : "";
        return content;
    }

    /**
     * 组装消息数据
     * @param oldLocale 原语种
     * @param newLocale 新语种
     * @param oldTitle 原标题
     * @param oldContent 原内容
     * @param oldDesensField 原消息日志正文
     * @return
     */
    private JSONObject msgHandle(String oldLocale, String newLocale, String oldTitle, String oldContent, String oldDesensField){
        JSONObject obj = new JSONObject();
        // A blank old locale returns an empty object, so callers reading packageData get null.
        if(StringUtils.isNotBlank(oldLocale)){
            // Starts from every language already cached, then overwrites only the old locale's
            // entry, so other languages' texts are kept.
            String msgInfoCache = this.getPageCache().get(MSGINFOCACHE);
            JSONObject dataObj = new JSONObject();
            if(StringUtils.isNotBlank(msgInfoCache)){
                dataObj = JSONObject.parseObject(msgInfoCache);
            }
            //邮件标题
            ILocaleString title = new LocaleString();
            //正文
            ILocaleString content = new LocaleString();
            String emailTitle = dataObj.getString(EMAILTITLE);
            if(PluginUtil.isNotEmpty(emailTitle)){
                JSONObject titleObj = JSONObject.parseObject(emailTitle);
                for (Map.Entry<String,Object> entry : titleObj.entrySet()) {
                    title.setItem(entry.getKey(), (String)entry.getValue());
                }
            }
            // The edited title replaces whatever the cache held for the old locale, even when the
            // new value is null or blank.
            title.setItem(oldLocale, oldTitle);
            String emailContent = dataObj.getString(EMAILCONTENT);
            if(PluginUtil.isNotEmpty(emailContent)){
                JSONObject contentObj = JSONObject.parseObject(emailContent);
                for (Map.Entry<String,Object> entry : contentObj.entrySet()) {
                    content.setItem(entry.getKey(), (String)entry.getValue());
                }
            }
            content.setItem(oldLocale, oldContent);
            //消息日志正文
            ILocaleString desensContent = new LocaleString();
            String emailDesensContent = dataObj.getString(EMAIL_DESENS_CONTENT);
            if (StringUtils.isNotBlank(emailDesensContent)) {
                JSONObject desensContentJson = JSONObject.parseObject(emailDesensContent);
                for (Map.Entry<String, Object> entry : desensContentJson.entrySet()) {
                    desensContent.setItem(entry.getKey(), (String) entry.getValue());
                }
            }
            // The log body is stored under the old locale whether or not the checkbox is on;
            // returnData decides whether to send it.
            desensContent.setItem(oldLocale, oldDesensField);
            JSONObject packageData = new JSONObject();
            packageData.put(EMAILTITLE, title);
            packageData.put(EMAILCONTENT, content);
            packageData.put(EMAIL_DESENS_CONTENT, desensContent);
            obj.put("packageData", packageData);

            // The new* keys are added only for a language switch. returnData passes "" and
            // afterCreateNewData passes null, so they get only packageData.
            if(StringUtils.isNotBlank(newLocale)){
                obj.put("newTitle", title.getItem(newLocale));
                obj.put("newContent", content.getItem(newLocale));
                obj.put("newDesensContent", desensContent.getItem(newLocale));
            }
        }
        return obj;
    }

    /**
     * Handles results from the expression form only. The "expression" and "prop" entries must both
     * be present, and "prop" is JSON carrying "name" and optionally "fullName".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ((INSERTEXPRESSION.equals(key))) {
            Object returnObj = closedCallBackEvent.getReturnData();
            Map<String,Object> m = (Map<String, Object>) returnObj;
            if(m != null && StringUtils.isNotBlank(m.get(EXPRESSION)) && StringUtils.isNotBlank(m.get("prop"))){
                Map<String, String> propMap = SerializationUtils.fromJsonString(m.get("prop").toString(), Map.class);
                Object content = this.getCurrTabValue();
                String expression;
                Object isEntryParse = m.get("isLoopEntryParse");
                // A true loop flag wraps the expression as loop:{(…)}; a missing or false flag
                // gives {…}.
                if(!PluginUtil.isEmptyString(isEntryParse) && BooleanUtils.toBoolean(isEntryParse.toString())){
                    expression = new StringBuilder(LOOP_PREF).append(m.get(EXPRESSION).toString()).append(LOOP_SUFF).toString();
                }else{
                    expression = new StringBuilder(PREF).append(m.get(EXPRESSION).toString()).append(SUFF).toString();
                }
                // Without FROM, the label prefers fullName over name, and "/" separates it from
                // existing text. Example: content "x", name "Amount", expression "amount" gives
                // "x/Amount：{amount}".
                if(StringUtils.isBlank(this.getPageCache().get(FROM)) && StringUtils.isNotBlank(propMap.get("name"))){
                    String propName = StringUtils.isBlank(propMap.get("fullName")) ? propMap.get("name"): propMap.get("fullName");
                    expression = propName + "：" + expression;
                    if (StringUtils.isNotBlank(content)) {
                        expression = "/" + expression;
                    }
                }
                content = content + expression;
                this.setCurrTabValue(content);
            }
        }
    }
    /**
     * Records the chosen tab so field, expression and error placeholders go to it; clearing the
     * field picker lets a field be picked again for the new tab.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String msgTabKey = event.getTabKey();
        this.getPageCache().put(MSGTABKEY, msgTabKey);
        this.getModel().setValue(INSERTFIELD, null);
    }

    /**
     * Drops the tab key and cached texts when the form closes; confirm and cancel have already
     * removed FROM, and confirm has also removed numberMapName.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        this.getPageCache().remove(MSGTABKEY);
        this.getPageCache().remove(MSGINFOCACHE);
    }


}
