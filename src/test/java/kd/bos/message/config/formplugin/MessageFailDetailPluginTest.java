/*
 * Tests the message log detail forms, each opened on a stored log record whose id is passed as the
 * failMsgId parameter, and the detail form's download. Records are built with the list test's msg
 * and json helpers. The config JSON the form shows is parsed back so that hidden values can be
 * checked with Encrypters.decode. The expectations cover which of record, config and runtime
 * config each shown value comes from, how phone numbers are masked, and which keys are encoded or
 * dropped.
 */
package kd.bos.message.config.formplugin;

import static kd.bos.message.config.formplugin.MessageFailListPluginTest.downloaded;
import static kd.bos.message.config.formplugin.MessageFailListPluginTest.json;
import static kd.bos.message.config.formplugin.MessageFailListPluginTest.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.message.FormTest;
import standin.FormView;

public class MessageFailDetailPluginTest extends FormTest {

    /**
     * An sms-channel record in intervene state with masked content and a config msgUrl that
     * differs from the record's own msgurl. Its runtime failChannel holds sms numbers of three
     * shapes: a bare mobile number, one with a country prefix, and a five-digit value.
     */
    private static long sms() {
        return msg("channelnumber", "sms", "title", "SMS code", "content", "code 1234", "desenscontent", "code ****",
            "state", "intervene", "msgurl", "http://record",
            "config", json("{'phone':['13812345678'],'bizDescprtion':'login','msgUrl':'http://config'}"),
            "runtimeconfig", json("{'failChannel':{'sms':['13812345678','+8613987654321','12345']},'smstplvariable':{'x':1}}"));
    }

    /** A record whose runtime config holds the phone numbers and the users sent to. */
    private static long runtimeSecrets() {
        return msg("state", "fail", "config", json("{'bizDescprtion':'login','phone':['13800000000']}"),
            "runtimeconfig", json("{'phone':['13812345678'],'successSendUser':['u2']}"));
    }

    /** The runtime values win over the config's, and are shown encoded. */
    private static void assertSecretsEncoded(String shown, String config) {
        // Neither raw value may appear anywhere in the shown text. The two decode calls then check
        // that each encoded value comes from the runtime config, since the config's own phone list
        // differs.
        assertFalse(shown, shown.contains("13812345678") || shown.contains("u2"));
        JSONObject params = JSON.parseObject(config);
        assertEquals("[\"13812345678\"]", Encrypters.decode(params.getString("phone")));
        assertEquals("[\"u2\"]", Encrypters.decode(params.getString("successSendUser")));
    }

    /**
     * The form keeps its config as a JSON string in the model, so each check parses it afresh.
     */
    private static JSONObject config(FormView form) {
        return JSON.parseObject((String) form.getModel().getValue("config"));
    }

    @Test
    public void detailShowsTheRecordMaskedAndEncoded() {
        FormView form = open("msg_log_detail", null, "failMsgId", sms());
        // A record with no tpl or tplscene shows a dash in both fields, and content shows the
        // desenscontent value instead of the raw content.
        assertEquals("-", form.getModel().getValue("tplscene"));
        assertEquals("-", form.getModel().getValue("tpl"));
        assertEquals("code ****", form.getModel().getValue("content"));
        // With no msgUrl in the runtime config, the config's link wins over the record's own
        // msgurl field.
        assertEquals("http://config", form.getModel().getValue("msgurl"));
        assertEquals("业务干预", form.getModel().getValue("msgstate"));
        // Only the state panel whose key matches the record's state is visible.
        assertTrue(form.isVisible("intervene"));
        assertFalse(form.isVisible("fail") || form.isVisible("success") || form.isVisible("waitsend"));
        JSONObject config = config(form);
        // Masking keeps the first three and last four digits of each mobile number, counted after
        // the country prefix where there is one; the five-digit value is left as it is.
        assertEquals(JSON.parse("['138****5678','+86139****4321','12345']"), config.getJSONObject("failChannel").get("sms"));
        // The config's phone list becomes an encoded string whose decoded form is the original
        // JSON array, and smstplvariable is removed from the shown config.
        assertEquals("[\"13812345678\"]", Encrypters.decode(config.getString("phone")));
        assertFalse(config.containsKey("smstplvariable"));

        long weixin = msg("channelnumber", "weixinqy", "state", "success", "tpl", "t1", "tplscene", "s1",
            "config", json("{'successSendUser':['u1'],'phone':['13812345678'],'msgUrl':'http://config'}"),
            "runtimeconfig", json("{'msgUrl':'http://runtime','failChannel':{'sms':['13812345678']}}"));
        form = open("msg_log_detail", null, "failMsgId", weixin);
        // Here the runtime msgUrl overrides the config's.
        assertEquals("http://runtime", form.getModel().getValue("msgurl"));
        assertEquals("t1", form.getModel().getValue("tpl"));
        assertEquals("s1", form.getModel().getValue("tplscene"));
        assertTrue(form.isVisible("success") && !form.isVisible("intervene"));
        config = config(form);
        // For this weixinqy record only successSendUser is encoded; the config phone list and the
        // runtime failChannel numbers stay plain and unmasked.
        assertEquals("[\"u1\"]", Encrypters.decode(config.getString("successSendUser")));
        assertEquals(JSON.parse("['13812345678']"), config.get("phone"));
        assertEquals(JSON.parse("['13812345678']"), config.getJSONObject("failChannel").get("sms"));

        form = open("msg_log_detail", null, "failMsgId", runtimeSecrets());
        String shown = (String) form.getModel().getValue("config");
        // The shown config serves both as the text that must hide the raw values and as the JSON
        // whose encoded fields are decoded.
        assertSecretsEncoded(shown, shown);

        // A record with no config at all falls back to its own msgurl field.
        form = open("msg_log_detail", null, "failMsgId", msg("state", "fail", "msgurl", "http://record"));
        assertEquals("http://record", form.getModel().getValue("msgurl"));
        assertEquals("推送失败", form.getModel().getValue("msgstate"));
    }

    @Test
    public void downloadFromTheDetailNeedsTheDownloadPermission() throws Exception {
        FormView form = open("msg_log_detail", null, "failMsgId", msg("title", "Invoice", "state", "fail", "failreason", "timeout"));
        // User 2 is expected to lack the download permission, so an error is shown and no file is
        // produced; switching to user 1 lets the same click download.
        RequestContext.get().setUserId(2L);
        form.item("downloadbar");
        assertTrue(form.showed("error: 无“消息日志”的“附件下载”权限，请联系管理员。"));
        assertFalse(form.showed("download file:"));

        RequestContext.get().setUserId(1L);
        form.item("downloadbar");
        String text = downloaded(form);
        // The file is made of CRLF-separated sections. This record has no config, so the
        // parameters section is absent and the reason section closes the file.
        assertTrue(text, text.startsWith("基本信息\r\n\t标题：\"Invoice\"\r\n"));
        assertTrue(text, text.endsWith("\r\n失败原因\r\ntimeout\r\n") && !text.contains("参数集合"));

        open("msg_log_detail", null, "failMsgId", runtimeSecrets()).item("downloadbar");
        // The download happens on the newly opened view, which is the current one.
        text = downloaded(FormView.current());
        // The regular expression keeps only the body of the parameters section, between its header
        // line with tab and the blank line before the reason section. The added braces turn that
        // body into a JSON object for the shared check.
        assertSecretsEncoded(text, "{" + text.replaceFirst("(?s).*参数集合\r\n\t(.*)\r\n\r\n失败原因.*", "$1") + "}");
    }

    @Test
    public void messageDetailFormShowsTheSameRecord() {
        FormView form = open("msg_detail", null, "failMsgId", sms());
        assertEquals("SMS code", form.getModel().getValue("title"));
        assertEquals("code ****", form.getModel().getValue("content"));
        // Unlike msg_log_detail, this form shows the raw state value rather than a state label.
        assertEquals("intervene", form.getModel().getValue("state"));
        assertEquals("http://config", form.getModel().getValue("msgurl"));
        assertEquals("[\"13812345678\"]", Encrypters.decode(config(form).getString("phone")));
        String shown = (String) open("msg_detail", null, "failMsgId", runtimeSecrets()).getModel().getValue("config");
        assertSecretsEncoded(shown, shown);
    }
}
