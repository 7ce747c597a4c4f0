package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.message.FormTest;
import standin.FormView;

public class MessageChannelPluginTest extends FormTest {

    @Test
    public void newEmailChannelIsStoredWithItsConfigAndEncodedPassword() {
        FormView form = open("msg_channel", null);
        form.set("number", "mail2");
        form.set("name", "Mail 2");
        form.set("category", "email");
        form.set("smtphost", "127.0.0.1");
        form.set("auth", true);
        form.set("password", "secret");
        form.op("save");

        DynamicObject stored = find("msg_channel", "number", "mail2");
        JSONObject config = JSONObject.parseObject(stored.getString("mobileappconfig"));
        assertEquals(Boolean.TRUE, config.getBoolean("auth"));
        assertEquals("smtp", config.getString("smtpProtocol"));
        assertEquals("kd.bos.workflow.engine.msg.handler.EmailServiceHandler", stored.getString("serviceclass"));
        assertEquals("secret", Encrypters.decode(stored.getString("password")));
        assertFalse("secret".equals(stored.getString("password")));
    }
}
