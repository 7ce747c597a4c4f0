/*
 * Tests the email test form opened from the preset email channel 1002. Each test points the
 * channel at a GreenMail SMTP server on a free loopback port. The test sends through msg_testemail
 * and checks what the server received, the messages shown on the test form and on the channel
 * form, the operate log, and the send times kept in MsgServiceCacheHelper.CACHE. Cases cover a
 * delivered mail, a refused address, the rate limit, and a failed connection or login that opens a
 * result form.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.message.FormTest;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.util.PluginUtil;
import standin.FormView;

public class SendEmailTestPluginTest extends FormTest {

    /**
     * The mail server of the current test; it stays null when a test does not start one, which is
     * why stop checks it.
     */
    private GreenMail mail;
    /**
     * The channel form opened by testForm, kept so that tests can check the message shown on it
     * and the child forms it opened.
     */
    private FormView channel;

    @After
    public void stop() {
        // Clears the port property so that it cannot carry over into the next test.
        System.clearProperty("msg.channel.email.port");
        if (mail != null) {
            mail.stop();
        }
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket closes on return, so the port is
     * free again; when no server is started on it, connecting there fails.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The preset email channel pointed at a port of loopback; its test button opens the test form. */
    private FormView testForm(int port, String password) {
        // The port goes both into this system property and into the channel's smtpport field.
        System.setProperty("msg.channel.email.port", String.valueOf(port));
        channel = open("msg_channel", 1002L);
        channel.set("smtphost", "127.0.0.1");
        channel.set("smtpport", String.valueOf(port));
        channel.set("fromaccount", "sender@localhost");
        // A null password leaves auth off, so the mail is sent without a login.
        if (password != null) {
            channel.set("auth", true);
            channel.set("username", "sender");
            channel.set("password", password);
        }
        // The click opens msg_testemail, which becomes FormView.current().
        channel.click("btntestemail");
        FormView form = FormView.current();
        assertEquals("msg_testemail", form.getFormId());
        return form;
    }

    private FormView server(String password) throws Exception {
        int port = freePort();
        // The server has one user: address sender@localhost, login sender, password secret.
        // Passing "secret" logs in, "wrong" fails, and null sends without a login.
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@localhost", "sender", "secret"));
        mail.start();
        return testForm(port, password);
    }

    private static boolean logged(String text) {
        // Looks for an operate log row whose description is the fixed prefix with the recipient,
        // followed by the outcome text.
        return find("bos_operatelog", "description", "接收邮箱为someone@example.com的测试邮件" + text) != null;
    }

    @Test
    public void testEmailArrivesAndTheChannelFormIsTold() throws Exception {
        FormView form = server("secret");
        form.set("receivedaddress", "someone@example.com");
        form.set("emailtitle", "Hello");
        form.set("emailcontent", "<b>Body</b>");
        form.click("btnsendemail");

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Hello", received[0].getSubject());
        assertEquals("<b>Body</b>", GreenMailUtil.getBody(received[0]));
        assertEquals("sender@localhost", ((InternetAddress) received[0].getFrom()[0]).getAddress());
        // After a successful send the test form is closed, and the success message is shown on the
        // channel form.
        assertFalse(FormView.OPEN.contains(form));
        assertTrue(channel.showed("success: 测试邮件发送成功！"));
        assertTrue(logged("发送成功！"));
    }

    @Test
    public void invalidAddressIsRefusedAndNothingSent() throws Exception {
        FormView form = server(null);
        form.set("receivedaddress", "someone");
        form.click("btnsendemail");

        // The address has no domain, so it is refused before any send: the form stays open and no
        // send time is recorded.
        assertTrue(form.showed("tip: 请输入正确的接收邮箱地址。"));
        assertEquals(0, mail.getReceivedMessages().length);
        assertTrue(FormView.OPEN.contains(form));
        assertNull(MsgServiceCacheHelper.getEmailTestTimeMillis());
    }

    @Test
    public void sendTimesLimitTheTestEmails() throws Exception {
        FormView form = server(null);
        form.set("receivedaddress", "someone@example.com");
        // A per-user cache key whose value is a comma-separated list of send times in
        // milliseconds.
        String key = PluginUtil.getCacheKey("emailtest", RequestContext.get().getUserId());
        long now = System.currentTimeMillis();

        // With one send 3.5 s ago, the click is refused with a wait of 7 seconds.
        MsgServiceCacheHelper.CACHE.put(key, String.valueOf(now - 3500));
        form.click("btnsendemail");
        assertTrue(form.showed("tip: 发送频率过高，请7秒后再试。"));

        // Three sends within the last 50 s give a one-minute wait, and nothing reaches the server.
        MsgServiceCacheHelper.CACHE.put(key, (now - 50000) + "," + (now - 40000) + "," + (now - 30000));
        form.click("btnsendemail");
        assertTrue(form.showed("tip: 发送频率过高，请1分钟后再试。"));
        assertEquals(0, mail.getReceivedMessages().length);

        // Sends 120 s, 70 s and 20 s ago let the mail through. Afterwards the list holds two
        // times: the 120 s and 70 s entries are gone, and now-20000 comes first.
        MsgServiceCacheHelper.CACHE.put(key, (now - 120000) + "," + (now - 70000) + "," + (now - 20000));
        form.click("btnsendemail");
        assertEquals(1, mail.getReceivedMessages().length);
        String[] times = MsgServiceCacheHelper.getEmailTestTimeMillis();
        assertEquals(2, times.length);
        assertEquals(String.valueOf(now - 20000), times[0]);
    }

    @Test
    public void failedSendOpensTheResultWithTheSuggestion() throws Exception {
        // No server listens on this port, so the send fails, and a channel_test_message result
        // form opens as a child of the channel form.
        FormView form = testForm(freePort(), null);
        form.set("receivedaddress", "someone@example.com");
        form.click("btnsendemail");

        FormView result = FormView.current();
        assertEquals("channel_test_message", result.getFormId());
        assertTrue(channel.getChildren().contains(result));
        assertTrue(((Label) result.getControl("message")).getText().startsWith("无法连接邮件服务器"));
        assertTrue(logged("发送异常。"));

        // Clears any send times left by the first attempt so that they cannot trip the rate limit
        // for the second.
        MsgServiceCacheHelper.CACHE.clear();
        // With the wrong password the login fails. The result form's label names the failure, and
        // its exceptionStacktrace parameter holds the exception text.
        form = server("wrong");
        form.set("receivedaddress", "someone@example.com");
        form.click("btnsendemail");
        result = FormView.current();
        assertEquals("channel_test_message", result.getFormId());
        assertTrue(((Label) result.getControl("message")).getText().startsWith("邮件服务器身份验证失败"));
        assertTrue(((String) result.getFormShowParameter().getCustomParam("exceptionStacktrace"))
            .contains("AuthenticationFailedException"));
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
