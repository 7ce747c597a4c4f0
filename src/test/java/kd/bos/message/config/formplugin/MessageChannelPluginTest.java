/*
 * Drives the channel edit form end to end: each test opens a new or preset channel, sets fields,
 * saves, and then checks the stored msg_channel record and what a reopened form shows. Together
 * they fix which panels each category and app type shows, that secrets are stored encoded and
 * shown plain, and that type-specific fields are folded into the mobileappconfig JSON and unfolded
 * again. They also cover which saves are refused with which tip, and how public accounts, quick
 * approval and the e-mail connection test behave.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.field.ComboEdit;
import kd.bos.lang.Lang;
import kd.bos.message.FormTest;
import standin.FormView;
import standin.Store;

public class MessageChannelPluginTest extends FormTest {

    /**
     * Package prefix of the service classes that a category fills in by default.
     */
    private static final String HANDLER = "kd.bos.workflow.engine.msg.handler.";

    /**
     * Sets number, name and category on a new channel without saving; the category drives the
     * defaults and which panels are visible.
     */
    private static FormView channel(String number, String category) {
        FormView form = open("msg_channel", null);
        form.set("number", number);
        form.set("name", number);
        form.set("category", category);
        return form;
    }

    /** Opens the stored channel again; opening it must not mark the model changed. */
    private static FormView reopen(String number) {
        // Looks up the primary key by number, so the channel must already be saved.
        FormView form = open("msg_channel", find("msg_channel", "number", number).getPkValue());
        assertFalse(form.getModel().isDataChanged());
        return form;
    }

    /**
     * Row -1 reads a header field; 0 and above read entry rows.
     */
    private static Object value(FormView form, String key, int row) {
        return form.getModel().getValue(key, row);
    }

    /**
     * Parses the channel's stored mobileappconfig as a JSON object.
     */
    private static JSONObject config(String number) {
        return JSONObject.parseObject(find("msg_channel", "number", number).getString("mobileappconfig"));
    }

    /**
     * The stored text must differ from the plain value and decode back to it through Encrypters.
     */
    private static void assertEncoded(String plain, String stored) {
        assertFalse(plain.equals(stored));
        assertEquals(plain, Encrypters.decode(stored));
    }

    @Test
    public void newEmailChannelIsStoredWithItsConfigAndEncodedPassword() {
        FormView form = channel("mail2", "email");
        // The email category shows only the e-mail panel and hides the SMS panel and the app-type
        // field.
        assertTrue(form.isVisible("flexpanelemail") && !form.isVisible("flexpanelsms") && !form.isVisible("mobileapp"));
        form.set("smtphost", "127.0.0.1");
        form.set("auth", true);
        form.set("password", "secret");
        form.op("save");
        // the saved form holds the stored record: the secret shows plain and a second save is no new record
        assertEquals("secret", value(form, "password", -1));
        assertTrue(form.op("save").isSuccess());

        DynamicObject stored = find("msg_channel", "number", "mail2");
        JSONObject config = config("mail2");
        // auth and the default smtp protocol are read back from mobileappconfig.
        assertEquals(Boolean.TRUE, config.getBoolean("auth"));
        assertEquals("smtp", config.getString("smtpProtocol"));
        // The handler class comes from the category.
        assertEquals(HANDLER + "EmailServiceHandler", stored.getString("serviceclass"));
        assertEncoded("secret", stored.getString("password"));
        form = reopen("mail2");
        assertEquals("secret", value(form, "password", -1));
        assertEquals(true, value(form, "auth", -1));
        // After reopening, the panels of other categories stay hidden.
        assertFalse(form.isVisible("flexpanelnewsms") || form.isVisible("flexpanelciintegration"));
    }

    @Test
    public void smsAndCustomIntegrationChannelsAreFoldedAndShownBack() {
        FormView form = channel("sms2", "shortMsg");
        // The SMS handler is filled in as soon as the category is set, before any save.
        assertEquals(HANDLER + "SMSServiceHandler", value(form, "serviceclass", -1));
        form.set("weigoutongclientsecret", "csecret");
        form.set("weigoutongsmsapiurl", "ftp://sms.example.com");
        // A non-http URL makes save return null and leaves the typed secret plain in the form.
        assertNull(form.op("save"));
        assertEquals("csecret", value(form, "weigoutongclientsecret", -1));
        form.set("weigoutongsmsapiurl", "https://sms.example.com");
        form.op("save");
        // The client secret is stored encoded inside the config JSON.
        assertEncoded("csecret", config("sms2").getString("weigoutongclientsecret"));
        form = reopen("sms2");
        assertEquals("csecret", value(form, "weigoutongclientsecret", -1));
        assertTrue(form.isVisible("flexpanelsms") && !form.isVisible("flexpanelemail") && !form.isVisible("btntestemail"));

        form = channel("nsms", "newshortMsg");
        assertEquals(HANDLER + "NewSMSServiceHandler", value(form, "serviceclass", -1));
        form.op("save");
        // With no provider chosen, aliyun is written as the default.
        assertEquals("aliyun", config("nsms").getString("newsmsprovider"));
        assertTrue(reopen("nsms").isVisible("flexpanelnewsms"));

        // Loads a service flow so the entry's base-data field can point to it by id.
        Store.load("{\"msg_serviceflow\": [{\"id\": 1700000000000000001, \"number\": \"flow1\"}]}");
        form = channel("oa1", "customIntegration");
        form.getModel().createNewEntryRow("cientryentity");
        form.set("operationcategory", "todo", 0);
        form.set("serveprocess", 1700000000000000001L, 0);
        form.set("closepageafteraudit", true);
        form.op("save");
        assertEquals(HANDLER + "CIServiceHandler", find("msg_channel", "number", "oa1").getString("serviceclass"));
        JSONObject ci = config("oa1");
        // Each entry row is folded into cichannel under its type and holds the flow's number, not
        // its id.
        assertEquals("flow1", ci.getJSONObject("cichannel").getJSONObject("todo").getString("service_number"));
        assertTrue(ci.getBoolean("closepageafteraudit"));
        form = reopen("oa1");
        // the rows come back from the config once, not also from a stored entry
        assertEquals(1, form.getModel().getEntryRowCount("cientryentity"));
        assertEquals("todo", value(form, "operationcategory", 0));
        assertEquals(1700000000000000001L, ((DynamicObject) value(form, "serveprocess", 0)).getPkValue());
        // Integration channels hide the service class field along with the SMS panel.
        assertTrue(form.isVisible("flexpanelciintegration") && !form.isVisible("serviceclass") && !form.isVisible("flexpanelsms"));
    }

    @Test
    public void appChannelsEncodeTheirSecretsAndShowThemPlain() {
        FormView form = channel("dd2", "mobileApp");
        form.set("mobileapp", "dingding");
        form.set("appkey", "key1");
        form.set("appsecret", "sec1");
        form.op("save");
        DynamicObject stored = find("msg_channel", "number", "dd2");
        // The app key and the app secret columns are both stored encoded.
        assertEncoded("key1", stored.getString("appkey"));
        assertEncoded("sec1", stored.getString("appsecret"));
        form = reopen("dd2");
        assertEquals("key1", value(form, "appkey", -1));
        assertEquals("sec1", value(form, "appsecret", -1));
        // The dingding app type shows its own panel instead of the generic app panel.
        assertTrue(form.isVisible("flexdingding") && !form.isVisible("flexpanelapp") && !form.isVisible("flexwelink"));

        // Preset 1004 is weixinqy: its secret is a column, while isreplaceapp goes into the
        // config.
        form = open("msg_channel", 1004L);
        form.set("appsecret", "wsec");
        form.set("isreplaceapp", true);
        form.op("save");
        assertEncoded("wsec", find("msg_channel", "number", "weixinqy").getString("appsecret"));
        assertTrue(config("weixinqy").getBoolean("isreplaceapp"));
        form = reopen("weixinqy");
        assertEquals("wsec", value(form, "appsecret", -1));
        assertEquals(true, value(form, "isreplaceapp", -1));
        // This app type hides the app key field.
        assertFalse(form.isVisible("appkey"));

        // Preset 1005 is welink; its secret lives encoded in the config JSON, and the corp id is
        // shown back plain.
        form = open("msg_channel", 1005L);
        form.set("wlcorpid", "corp");
        form.set("wlappsecret", "lsec");
        form.op("save");
        assertEncoded("lsec", config("welink").getString("wlappsecret"));
        form = reopen("welink");
        assertEquals("lsec", value(form, "wlappsecret", -1));
        assertEquals("corp", value(form, "wlcorpid", -1));
        assertTrue(form.isVisible("flexwelink") && !form.isVisible("flexdingding"));
        // any channel of the WeLink app type, not only the preset one
        form = channel("wl_g7", "mobileApp");
        form.set("mobileapp", "welink");
        form.set("wlappsecret", "wlsec-7");
        form.op("save");
        assertEncoded("wlsec-7", config("wl_g7").getString("wlappsecret"));
    }

    @Test
    public void saveIsRefusedWithATip() {
        // Loads an app channel, 5002, whose config is empty, to check the refusal at the end.
        Store.load("{\"msg_channel\": [{\"id\": 5002, \"number\": \"kingdee_sky\", \"category\": \"mobileApp\", \"mobileapp\": \"weixinqy\"}]}");
        // Row count before the refused saves; it must match at the end, proving nothing was
        // inserted.
        int channels = Store.query("msg_channel", null).length;
        // email is the number of an existing preset, so the duplicate-number tip appears.
        FormView form = channel("email", "email");
        assertNull(form.op("save"));
        assertTrue(form.showed("“编码”已存在。"));
        // A hyphen and non-Latin characters both break the letters, digits and underscore rule.
        for (String number : new String[] {"my-mail", "我的"}) {
            form.set("number", number);
            assertNull(form.op("save"));
        }
        assertTrue(form.showed("“编码”应使用字母、数字、下划线的组合方式。"));

        form = channel("sms3", "shortMsg");
        form.set("weigoutongsmsapiurl", "ftp://sms.example.com");
        assertNull(form.op("save"));
        // The SMS interface URL must start with http or https.
        assertTrue(form.showed("请检查短信接口是否以http或https开头"));

        form = channel("oa2", "customIntegration");
        form.getModel().batchCreateNewEntryRow("cientryentity", 2);
        form.set("operationcategory", "todo", 0);
        assertNull(form.op("save"));
        assertTrue(form.showed("保存失败。“类型”不能为空。"));
        form.set("operationcategory", "todo", 1);
        assertNull(form.op("save"));
        assertTrue(form.showed("保存失败。存在重复的“类型”。"));

        // Saving the unconfigured 5002 channel is refused, and its stored config stays empty.
        form = open("msg_channel", 5002L);
        assertNull(form.op("save"));
        assertTrue(form.showed("公有云企业微信未完成配置"));
        assertEquals(channels, Store.query("msg_channel", null).length);
        assertEquals("", find("msg_channel", "number", "kingdee_sky").getString("mobileappconfig"));
    }

    @Test
    public void smsPlatformsAndNewSmsParameters() {
        FormView form = channel("sms4", "shortMsg");
        // Only the weigoutong platform is offered, and it is selected with its panel shown.
        assertEquals("[weigoutong]", ((ComboEdit) form.getControl("smsprovider")).getComboItems().stream()
            .map(i -> i.getValue()).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("weigoutong", value(form, "smsprovider", -1));
        assertTrue(form.isVisible("flexpanelweigoutong") && !form.isVisible("flexpanelcloudplat"));
        // A stored cloudplatform choice is shown as weigoutong, the only option offered.
        Store.load("{\"msg_channel\": [{\"id\": 5004, \"number\": \"sms5\", \"category\": \"shortMsg\","
            + " \"mobileappconfig\": \"{\\\"smsprovider\\\":\\\"cloudplatform\\\"}\"}]}");
        assertEquals("weigoutong", value(open("msg_channel", 5004L), "smsprovider", -1));

        form = channel("nsms", "newshortMsg");
        // A new newshortMsg channel is prefilled with three aliyun parameter rows, and row 2 is
        // the secret key.
        assertEquals(3, form.getModel().getEntryRowCount("newsmsentryentity"));
        assertEquals("AccessKeySecert", value(form, "paramname", 2));
        form.set("paramvalueencrypt", "SK", 2);
        // Switching to tencent empties the grid, and switching back restores the typed secret, so
        // per-provider values survive while editing.
        form.set("newsmsprovider", "tencent");
        assertEquals(0, form.getModel().getEntryRowCount("newsmsentryentity"));
        form.set("newsmsprovider", "aliyun");
        assertEquals("SK", value(form, "paramvalueencrypt", 2));
        form.op("save");
        // Rows are stored under the provider's name; the secret row keeps paramvalue empty and
        // holds the encoded value in paramvalueencrypt.
        JSONObject row = config("nsms").getJSONArray("aliyun").getJSONObject(2);
        assertEquals("", row.getString("paramvalue"));
        assertEncoded("SK", row.getString("paramvalueencrypt"));
        assertEquals("SK", value(reopen("nsms"), "paramvalueencrypt", 2));
    }

    @Test
    public void publicAccountsOfACloudHubChannel() {
        FormView form = channel("yunzhijia", "mobileApp");
        form.set("mobileapp", "cloudHub");
        assertTrue(form.isVisible("flexpanelapp") && !form.isVisible("flexdingding"));
        // Add opens msg_yzjconfig, and its answer becomes a new pubacclist row.
        form.click("pubaccaddnew");
        assertEquals("msg_yzjconfig", FormView.current().getFormId());
        FormView.current().answer(JSONObject.parseObject("{\"pubaccnumber\":\"acc1\",\"pubaccname\":\"A1\",\"appid\":\"a1\"}"));
        assertEquals("acc1", value(form, "pubaccnumber", 0));
        form.op("save");
        JSONArray accounts = JSONArray.parseArray(find("msg_channel", "number", "yunzhijia").getString("mobileappconfig"));
        // Saving appends the built-in systempubacc and flowassist after the user's account.
        assertEquals("[acc1, systempubacc, flowassist]", accounts.stream()
            .map(a -> ((JSONObject) a).getString("pubaccnumber")).collect(java.util.stream.Collectors.toList()).toString());

        form = reopen("yunzhijia");
        form.focus("pubacclist", 1);
        // The built-in account in row 1 cannot be deleted, while the user's account in row 0 can.
        assertFalse(form.isEnabled("pubaccdelete"));
        form.focus("pubacclist", 0);
        assertTrue(form.isEnabled("pubaccdelete"));
        form.click("pubaccmodify");
        // Modify passes the row's current settings to the dialog in the mobileappconfig parameter.
        assertTrue(FormView.current().getFormShowParameter().getCustomParams().get("mobileappconfig").toString().contains("a1"));
        FormView.current().answer(JSONObject.parseObject("{\"pubaccnumber\":\"acc1\",\"pubaccname\":\"A2\",\"appid\":\"a2\"}"));
        assertEquals("a2", value(form, "pubaccappid", 0));
        form.click("pubaccdelete");
        form.confirm("No");
        // Declining the confirmation keeps all three rows; confirming removes row 0, so
        // systempubacc moves up.
        assertEquals(3, form.getModel().getEntryRowCount("pubacclist"));
        form.click("pubaccdelete");
        form.confirm("Yes");
        assertEquals("systempubacc", value(form, "pubaccnumber", 0));
        // Changes the appid of flowassist twice, saving and reopening each time.
        for (String appId : new String[] {"F1", "F2"}) {
            form.focus("pubacclist", 1);
            form.click("pubaccmodify");
            FormView.current().answer(JSONObject.parseObject("{\"pubaccnumber\":\"flowassist\",\"appid\":\"" + appId + "\"}"));
            form.op("save");
            form = reopen("yunzhijia");
        }
        // Each appid change is logged in wf_confcenter with the value before the change and the
        // channel number: going from empty to F1 logs "", and going from F1 to F2 logs F1.
        JSONArray changes = JSONArray.parseArray(find("wf_confcenter", "key", "msg.channel.yzjappidchange").getString("value"));
        assertEquals(2, changes.size());
        assertEquals("", changes.getJSONObject(0).getString("appId"));
        assertEquals("F1", changes.getJSONObject(1).getString("appId"));
        assertEquals("yunzhijia", changes.getJSONObject(1).getString("channelNumber"));
        assertEquals("F2", value(form, "pubaccappid", 1));
    }

    @Test
    public void quickApprovalNeedsTheSignKeyAndMergesItsAnswer() {
        FormView form = channel("yzj2", "mobileApp");
        form.set("mobileapp", "cloudHub");
        // A key set directly in config must survive later saves.
        form.set("config", "{\"sendtonotifycenter\":true}");
        form.op("save");
        form = reopen("yzj2");
        // With no quick-approval rule, the display shows the all-documents default.
        assertEquals("所有单据都使用", value(form, "quicklyagreedisplay", -1));
        form.click("quicklyagreedisplay");
        // Without the sign key and sign URL properties, the click only shows a tip.
        assertTrue(form.showed("您没有在mc中配置快捷审批参数"));
        System.setProperty("standin_yzj_app_sign_key", "k");
        System.setProperty("yzj_sign_urls", "u");
        try {
            form.click("quicklyagreedisplay");
            // The rule form answers JSON with a display name per language, and the zh_CN text is
            // shown now.
            FormView.current().answer("{\"enable\":\"true\",\"displayname\":{\"zh_CN\":\"部分\",\"en_US\":\"Some\"}}");
            assertEquals("部分", value(form, "quicklyagreedisplay", -1));
            form.op("save");
            JSONObject config = JSONObject.parseObject(find("msg_channel", "number", "yzj2").getString("config"));
            // Merging the answer keeps the existing sendtonotifycenter key.
            assertTrue(config.getBoolean("sendtonotifycenter"));
            // Switching to English before reopening shows the en_US display name.
            RequestContext.get().setLang(Lang.en_US);
            form = reopen("yzj2");
            assertEquals("Some", value(form, "quicklyagreedisplay", -1));
            form.click("quicklyagreedisplay");
            assertEquals("msg_yzjquickrule", FormView.current().getFormId());
            // Clicking again opens the rule form with the stored quicklyagreeconfig as its
            // parameter.
            assertEquals(config.getJSONObject("quicklyagreeconfig").toJSONString(),
                FormView.current().getFormShowParameter().getCustomParams().get("quicklyagreeconfig"));
        } finally {
            // Cleared so later tests run without a sign key.
            System.clearProperty("standin_yzj_app_sign_key");
            System.clearProperty("yzj_sign_urls");
        }
    }

    @Test
    public void testEmailChecksPortServiceClassAndSettings() {
        FormView form = channel("mail3", "email");
        // 2525 is not 25, 465 or 587, and the extra-port property is unset, so the port tip comes
        // first.
        form.set("smtpport", "2525");
        form.click("btntestemail");
        assertTrue(form.showed("请选择邮件服务端口输入：25 | 465 | 587，"));
        form.set("smtpport", "465");
        form.click("btntestemail");
        // A missing host and sender account give the required-fields tip.
        assertTrue(form.showed("“邮件服务地址”、“邮件服务端口”、“发件人账号”是否"));
        form.set("smtphost", "h");
        form.set("fromaccount", "a@b.c");
        form.set("auth", true);
        form.set("username", "u");
        form.click("btntestemail");
        // With auth on, the password is required as well.
        assertTrue(form.showed("“发件人账号”、“用户名”、“密码”是否"));
        form.set("serviceclass", "x.Y");
        form.click("btntestemail");
        // A service class other than the e-mail handler cannot be tested.
        assertTrue(form.showed("不支持邮件连接测试"));
        form.set("category", "shortMsg");
        form.set("serviceclass", HANDLER + "EmailServiceHandler");
        form.set("smtpport", "465");
        int shown = form.shown.size();
        form.click("btntestemail");
        // A non-email category is refused even with the e-mail handler; the saved index isolates
        // the new message, and only this form stays open, so no test form opened.
        assertTrue(form.shown.get(shown).contains("不支持邮件连接测试"));
        assertEquals(1, FormView.OPEN.size());

        // Listing 2525 in msg.channel.email.port allows that port.
        System.setProperty("msg.channel.email.port", "2525");
        try {
            form = open("msg_channel", 1002L);
            form.set("smtpport", "2525");
            form.set("smtphost", " 10.0.0.1 ");
            form.set("fromaccount", " x@y.z ");
            form.click("btntestemail");
        } finally {
            System.clearProperty("msg.channel.email.port");
        }
        assertEquals("msg_testemail", FormView.current().getFormId());
        java.util.Map<String, Object> params = FormView.current().getFormShowParameter().getCustomParams();
        // Host and sender account reach the test form trimmed.
        assertEquals("10.0.0.1", params.get("smtphost"));
        assertEquals("x@y.z", params.get("fromaccount"));
        assertEquals("2525", params.get("smtpport"));
    }
}
