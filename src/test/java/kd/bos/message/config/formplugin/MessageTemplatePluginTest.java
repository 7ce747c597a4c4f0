/*
 * Tests the message template form and the email content editor it opens. Each scenario loads JSON
 * fixtures into the store: four channels, one of them disabled; five scenes, four of which belong
 * to wf_task; and three templates that already claim scenes. Choosing entity, type and channel in
 * turn fills the type list and the scene picker, which leaves out scenes claimed by other
 * templates of the same entity, type and channel. Content editors answer per-field maps keyed by
 * language, which the form regroups into one JSON string per language in msgtemplate. Saves are
 * checked against validation messages, the template cache and the operation log.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.ComboEdit;
import kd.bos.message.FormTest;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import standin.FormView;
import standin.Store;

/** The template form (MessageTemplatePlugin) and its email content editor (MessageEmailContentPlugin). */
public class MessageTemplatePluginTest extends FormTest {

    /**
     * Single-quoted JSON read by Store.load. Scene ids 1 to 5 are what msgscenevalue refers to,
     * and t_old, with id 501, claims s1 and s3 for task on email.
     */
    private static final String DATA = "{'msg_channel': ["
        + "{'id': 1101, 'number': 'newsms', 'name': {'zh_CN': '新短信'}, 'category': 'newshortMsg', 'enable': true},"
        + "{'id': 1102, 'number': 'richci', 'name': {'zh_CN': '富文本'}, 'category': 'customIntegration', 'enable': true,"
        + " 'mobileappconfig': '{\"enablerichtext\":true}'},"
        + "{'id': 1103, 'number': 'plainci', 'name': {'zh_CN': '集成'}, 'category': 'customIntegration', 'enable': true},"
        + "{'id': 1104, 'number': 'offci', 'name': {'zh_CN': '停用'}, 'category': 'customIntegration', 'enable': false}],"
        + "'msg_tplscene': [{'id': 1, 'number': 's1', 'name': {'zh_CN': '一'}, 'entitynumber': 'wf_task'},"
        + "{'id': 2, 'number': 's2', 'name': {'zh_CN': '二', 'en_US': 'Two'}, 'entitynumber': 'wf_task'},"
        + "{'id': 3, 'number': 's3', 'name': {'zh_CN': '三', 'en_US': 'Three'}, 'entitynumber': 'wf_task'},"
        + "{'id': 4, 'number': 's4', 'name': {'zh_CN': '四'}, 'entitynumber': 'wf_task'},"
        + "{'id': 5, 'number': 'o1', 'name': {'zh_CN': '他'}, 'entitynumber': 'msg_type'}],"
        + "'msg_template': ["
        + "{'id': 501, 'number': 't_old', 'msgentity': 'wf_task', 'msgtype': 'task', 'msgchannel': 'email', 'msgscene': 's1,s3',"
        + " 'msgscenevalue': [1, 3], 'msgtemplate': {'zh_CN': '{\"emailTitle\":\"T\",\"emailContent\":\"C\"}'}},"
        + "{'id': 502, 'number': 't_notice', 'msgentity': 'wf_task', 'msgtype': 'notice', 'msgchannel': 'email', 'msgscene': 's2'},"
        + "{'id': 503, 'number': 't_sms', 'msgentity': 'wf_task', 'msgtype': 'task', 'msgchannel': 'newsms', 'msgscene': 's4'}]}";

    private static List<String> items(FormView view, String combo) {
        // Collects the stored values, not the captions, of a combo's items in their listed order.
        return ((ComboEdit) view.getControl(combo)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    private static List<Object> numbers(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.get("number")).collect(Collectors.toList());
    }

    /**
     * Entity is set before type and type before channel. The type list depends on the entity, and
     * the scene picker stays empty until all three are chosen.
     */
    private static FormView newTemplate(String channel) {
        Store.load(DATA);
        FormView view = open("msg_template", null);
        view.set("msgentity", "wf_task");
        view.set("msgtype", "task");
        view.set("msgchannel", channel);
        return view;
    }

    private static String stored(FormView view, String lang) {
        // msgtemplate is a locale string, and a language with no content answers null.
        return ((ILocaleString) view.getModel().getValue("msgtemplate")).get(lang);
    }

    @Test
    public void newTemplateOffersChannelsTypesAndFreeScenes() {
        Store.load(DATA);
        FormView view = open("msg_template", null);
        // Channels are listed as email first, then each enabled channel from the store in order,
        // then mc; the disabled channel is left out.
        assertEquals(Arrays.asList("email", "newsms", "richci", "plainci", "mc"), items(view, "msgchannel"));
        // Before an entity is chosen, only the notice type is offered and the scene picker gives
        // null, with a prompt to fill the entity.
        assertEquals(Arrays.asList("notice"), items(view, "msgtype"));
        assertNull(view.f7("msgscenevalue"));
        assertTrue(view.showed("请填写业务实体"));
        view.set("msgentity", "wf_task");
        assertEquals(Arrays.asList("task", "notice"), items(view, "msgtype"));
        assertNull(view.f7("msgscenevalue"));
        // Choosing a type alone still leaves the picker null, now with a second prompt.
        view.set("msgtype", "task");
        assertNull(view.f7("msgscenevalue"));
        assertTrue(view.showed("请选择模板应用于"));
        // o1 is never offered, since its entity is msg_type rather than wf_task.
        view.set("msgchannel", "email");
        // s1, s3: t_old (same entity, type, channel); s2 is used by another type, s4 by another channel
        assertEquals(Arrays.asList("s2", "s4"), numbers(view.f7("msgscenevalue")));

        // Scene ids 2 and 3 become their numbers joined by a comma, plus a locale name whose value
        // in each language is the scene names joined the same way.
        view.set("msgscenevalue", "2,3");
        assertEquals("s2,s3", view.getModel().getValue("msgscene"));
        ILocaleString names = (ILocaleString) view.getModel().getValue("msgscenename");
        assertEquals("二,三", names.get("zh_CN"));
        assertEquals("Two,Three", names.get("en_US"));
        // Changing the channel clears the scene numbers to an empty string and empties the chosen
        // scene ids.
        view.set("msgchannel", "newsms");
        assertEquals("", view.getModel().getValue("msgscene"));
        assertTrue(((List<?>) view.getModel().getValue("msgscenevalue")).isEmpty());

        // editing t_old: a scene another template uses stays out even when its number is part of one of t_old's
        Store.load("{'msg_tplscene': [{'id': 6, 'number': 's', 'entitynumber': 'wf_task'}],"
            + "'msg_template': [{'id': 504, 'number': 't_s', 'msgentity': 'wf_task', 'msgtype': 'task', 'msgchannel': 'email', 'msgscene': 's'}]}");
        // Store.load adds to the earlier fixtures here, since t_old and s1 to s4 are still found.
        // The edited template's own scenes s1 and s3 are offered again.
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4"), numbers(open("msg_template", 501L).f7("msgscenevalue")));
    }

    @Test
    public void contentEditorFollowsTheChannelAndItsAnswerIsRegroupedPerLanguage() {
        FormView view = newTemplate("email");
        // With the email channel, the content field opens wf_emailcontent, which keeps title and
        // content per language as the locale switches.
        view.click("sv_msgtemplate");
        FormView editor = FormView.current();
        assertEquals("wf_emailcontent", editor.getFormId());
        editor.set("title", "标题");
        editor.set("content", "正文");
        editor.set("locale", "en_US");
        editor.set("title", "Title");
        editor.set("content", "Body");
        editor.click("confirm");
        // On confirm, each language gets one JSON string with emailTitle and emailContent, and the
        // field on the form shows the zh_CN one.
        assertEquals("{\"emailTitle\":\"标题\",\"emailContent\":\"正文\"}", stored(view, "zh_CN"));
        assertEquals("{\"emailTitle\":\"Title\",\"emailContent\":\"Body\"}", stored(view, "en_US"));
        assertEquals(stored(view, "zh_CN"), view.getModel().getValue("sv_msgtemplate"));

        view.set("msgchannel", "richci");
        view.click("sv_msgtemplate");
        // A customIntegration channel whose mobile app config enables rich text also opens the
        // email editor. The stored strings are passed back to it regrouped by field, each field
        // mapping language to text.
        JSONObject value = JSON.parseObject((String) FormView.current().getFormShowParameter().getCustomParam("value"));
        assertEquals("wf_emailcontent", FormView.current().getFormId());
        assertEquals("Body", value.getJSONObject("emailContent").getString("en_US"));
        FormView.current().close();

        view.set("msgchannel", "newsms");
        view.click("sv_msgtemplate");
        assertEquals("wf_smscontent", FormView.current().getFormId());
        // newsms opens wf_smscontent. Its answer replaces the whole template, so the earlier en_US
        // content is gone.
        FormView.current().answer(JSON.parse("{'smstpl': {'zh_CN': 'TPL1'}, 'msgcontent': {'zh_CN': '短信'}}"));
        assertEquals("{\"smstpl\":\"TPL1\",\"msgcontent\":\"短信\"}", stored(view, "zh_CN"));
        assertNull(stored(view, "en_US"));

        view.set("msgchannel", "plainci");
        view.click("sv_msgtemplate");
        // A customIntegration channel without rich text opens wf_msgcontent, whose answer is
        // stored under title and content keys.
        assertEquals("wf_msgcontent", FormView.current().getFormId());
        FormView.current().answer(JSON.parse("{'title': {'zh_CN': '标'}, 'content': {'zh_CN': '内容'}}"));
        assertEquals("{\"title\":\"标\",\"content\":\"内容\"}", view.getModel().getValue("sv_msgtemplate"));

        // a template with plain keys opens the email editor without a log body
        view.set("msgchannel", "email");
        view.click("sv_msgtemplate");
        editor = FormView.current();
        // The email editor fills its title from the plain title key left by the integration
        // editor.
        assertEquals("标", editor.getModel().getValue("title"));
        assertEquals(Boolean.FALSE, editor.getModel().getValue("isdesens"));
        editor.close();

        view.click("bizplugin");
        assertEquals("msg_plugins", FormView.current().getFormId());
        // The plugin picker's answer is stored as a JSON string in bizPlugin.
        FormView.current().answer(JSON.parse("{'plugin': 'a.b.C'}"));
        assertEquals("{\"plugin\":\"a.b.C\"}", view.getModel().getValue("bizPlugin"));
    }

    @Test
    public void saveRefusesBadInputThenCachesAndLogs() {
        FormView view = newTemplate("email");
        view.set("number", "tpl-01");
        // A refused save answers null. A number with a hyphen and the lack of both content and
        // plugin are reported together in one message.
        assertNull(view.op("save"));
        assertTrue(view.showed("“编码”应使用字母、数字、下划线的组合方式。“模板内容”或者“业务插件”至少录入一种。"));
        view.set("number", "tpl_01");
        // A template whose only content is in en_US is refused.
        view.set("msgtemplate", JSON.parse("{'en_US': '{\"emailTitle\":\"T\",\"emailContent\":\"B\"}'}"));
        assertNull(view.op("save"));
        assertTrue(view.showed("请录入系统当前语种正文内容"));
        view.set("msgtemplate", JSON.parse("{'zh_CN': '{\"emailTitle\":\"T\",\"emailContent\":\"B\"}'}"));
        // With no scene, the saved template gets the scene default, and its create and modify
        // dates are equal on a first save.
        view.set("msgscene", null);
        view.op("save");
        DynamicObject saved = find("msg_template", "number", "tpl_01");
        assertEquals("default", saved.getString("msgscene"));
        assertEquals(saved.get("createdate"), saved.get("modifydate"));
        // The cache gets one entry keyed by type, channel, scene and entity that lists the number,
        // and one keyed by the number alone. The operation log records the save with the number.
        assertTrue(MsgServiceCacheHelper.CACHE.get(MsgServiceCacheHelper.getTemplateCacheKey("task", "email", "default", "wf_task"))
            .contains("tpl_01"));
        assertTrue(MsgServiceCacheHelper.CACHE.containsKey(MsgServiceCacheHelper.getTemplateCacheKey("tpl_01")));
        assertEquals("tpl_01保存成功", find("bos_operatelog", "operation", "save").getString("description"));

        FormView second = open("msg_template", null);
        second.set("msgentity", "wf_task");
        second.set("msgtype", "task");
        second.set("msgchannel", "email");
        second.set("number", "tpl_02");
        // A second template with the same entity, type, channel and default scene is refused, even
        // though it has only a plugin.
        second.set("bizPlugin", "{\"plugin\":\"a\"}");
        assertNull(second.op("save"));
        assertTrue(second.showed("模板已存在"));
        // the sms channel reads its body from smstpl
        second.set("msgchannel", "newsms");
        second.set("msgtemplate", JSON.parse("{'zh_CN': '{\"msgcontent\":\"x\"}'}"));
        assertNull(second.op("save"));
        assertTrue(second.showed("请录入系统当前语种正文内容"));

        // an edited template: its scenes come back with its channel, and its old cache entries go
        MsgServiceCacheHelper.putTemplateCache("task", "email", "s3", "wf_task", "old");
        MsgServiceCacheHelper.putTemplateCache("t_old", "old");
        FormView edit = open("msg_template", 501L);
        edit.set("msgchannel", "newsms");
        assertEquals("", edit.getModel().getValue("msgscene"));
        edit.set("msgchannel", "email");
        assertEquals("s1,s3", edit.getModel().getValue("msgscene"));
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4"), numbers(edit.f7("msgscenevalue")));
        // The edit keeps only scene 1 and renames the template to t_new. Its save drops the cache
        // entries for the removed scene and the old number, adds those for s1 and t_new, and logs
        // a modify.
        edit.set("msgscenevalue", "1");
        edit.set("number", "t_new");
        edit.op("save");
        assertFalse(MsgServiceCacheHelper.CACHE.containsKey(MsgServiceCacheHelper.getTemplateCacheKey("task", "email", "s3", "wf_task")));
        assertFalse(MsgServiceCacheHelper.CACHE.containsKey(MsgServiceCacheHelper.getTemplateCacheKey("t_old")));
        assertTrue(MsgServiceCacheHelper.CACHE.containsKey(MsgServiceCacheHelper.getTemplateCacheKey("task", "email", "s1", "wf_task")));
        assertTrue(MsgServiceCacheHelper.CACHE.containsKey(MsgServiceCacheHelper.getTemplateCacheKey("t_new")));
        assertEquals("t_new修改成功", find("bos_operatelog", "operation", "modify").getString("description"));
        // the first template's form holds it since its save: saving again is no new template
        assertTrue(view.op("save").isSuccess());
    }

    @Test
    public void emailEditorInsertsSwitchesLanguagesAndChecksBeforeReturning() {
        FormView view = open("wf_emailcontent", null, "entityNumber", "msg_template");
        // Opened for msg_template, the editor offers three languages. Its field list includes
        // msgtype but not msgentity and has no null entry.
        assertEquals(Arrays.asList("zh_CN", "en_US", "zh_TW"), items(view, "locale"));
        List<String> fields = items(view, "insertfield");
        assertTrue(fields.contains("msgtype") && !fields.contains("msgentity") && !fields.contains(null));
        // Each chosen field is inserted into content as its caption, a colon and the key in
        // braces, with entries separated by a slash. An entry expression with isLoopEntryParse is
        // written as loop: followed by the expression in parentheses inside braces, captioned with
        // the prop name.
        view.set("insertfield", "msgtype");
        view.set("insertfield", "number");
        view.click("insertentryexpression");
        FormView.current().answer(JSON.parse("{'expression': 'e.f', 'prop': '{\"name\":\"F\"}', 'isLoopEntryParse': true}"));
        assertEquals("适用类型：{msgtype}/编码：{number}/F：loop:{(e.f)}", ((RichTextEditor) view.getControl("content")).getText());
        view.close();

        view = open("wf_emailcontent", null, "entityNumber", "wf_task", "FROM", "task");
        // In this opening the title tab is selected, so inserts go to the title, and they are bare
        // keys in braces with no caption or separator.
        view.tab("msgtab", "msgtitle");
        view.set("insertfield", "name");
        view.click("insertexpression");
        FormView.current().answer(JSON.parse("{'expression': 'a.b', 'prop': '{\"name\":\"B\"}'}"));
        view.click("inserterrormsg");
        assertEquals("{name}{a.b}{errmsg}", view.getModel().getValue("title"));
        // Confirm is refused while the current language has no body.
        view.click("confirm");
        assertTrue(view.showed("请录入系统当前语种“正文”内容。"));

        view.set("content", "正文");
        // Turning on isdesens copies the current content into the log editor and shows it. From
        // then on, inserts go to the log editor while content stays as it was.
        view.set("isdesens", true);
        RichTextEditor log = view.getControl("desenscontent");
        assertEquals("正文", log.getText());
        assertTrue(view.isVisible("msgdesenscontent"));
        view.set("insertfield", "number");
        assertEquals("正文{number}", log.getText());
        view.click("inserterrormsg");
        assertEquals("正文{number}{errmsg}", log.getText());
        assertEquals("正文", ((RichTextEditor) view.getControl("content")).getText());
        view.set("desenscontent", "正文{number}");
        // Title, content and log body are each kept per language, so switching back to zh_CN
        // restores the earlier values.
        view.set("locale", "en_US");
        view.set("title", "T");
        view.set("content", "B");
        view.set("desenscontent", "L");
        view.set("locale", "zh_CN");
        assertEquals("{name}{a.b}{errmsg}", view.getModel().getValue("title"));
        assertEquals("正文{number}", log.getText());
        // While isdesens is on, an empty log body for the current language is refused, and a null
        // locale is refused as well.
        view.set("desenscontent", null);
        view.click("confirm");
        assertTrue(view.showed("请录入系统当前语种“消息日志正文”内容。"));
        view.set("desenscontent", "日志");
        view.set("locale", null);
        view.click("confirm");
        assertTrue(view.showed("请选择语种"));
        view.set("locale", "zh_CN");
        view.click("confirm");
        // The answer groups values by field, each field mapping language to text, and confirm
        // closes the editor.
        assertEquals(JSON.parse("{'emailTitle': {'en_US': 'T', 'zh_CN': '{name}{a.b}{errmsg}'}, 'emailContent': {'en_US': 'B',"
            + " 'zh_CN': '正文'}, 'emailDesenscontent': {'en_US': 'L', 'zh_CN': '日志'}}"), JSON.toJSON(view.getReturnData()));
        assertFalse(FormView.OPEN.contains(view));

        view = open("wf_emailcontent", null, "entityNumber", "wf_task");
        // Cancel closes the editor without return data.
        view.click("cancel");
        assertFalse(FormView.OPEN.contains(view));
        assertNull(view.getReturnData());
    }
}
