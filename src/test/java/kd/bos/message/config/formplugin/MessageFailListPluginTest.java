/*
 * Tests the message log list: its date-range and messageIds filters, opening the detail form, and
 * resend, delete and download of selected rows. Shared static helpers, also used by the detail
 * test, save log records from key/value pairs and read back stored fields and downloaded files.
 * Resend scenarios point the preset email channel at a local GreenMail SMTP server on a free port,
 * or at a port with no server to force a send failure.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.FormTest;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FormView;

public class MessageFailListPluginTest extends FormTest {

    static final String LOG = "wf_msg_failmessage";

    /** Stores a message log record with the fields and values given as key, value, ...; answers its id. */
    static long msg(Object... fieldsAndValues) {
        // Arguments are read in pairs. An odd count fails with ArrayIndexOutOfBoundsException on
        // the missing value, and a non-String key fails with ClassCastException; a key given twice
        // keeps its last value.
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject(LOG);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            message.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {message});
        // The primary key is read after save, which is where the record gets it, and the cast
        // expects a Long key.
        return (Long) message.getPkValue();
    }

    static String json(String singleQuoted) {
        // Every single quote becomes a double quote, so values written this way cannot themselves
        // contain an apostrophe.
        return singleQuoted.replace('\'', '"');
    }

    static String field(long id, String field) {
        // For a record that no longer exists, find answers null and getString on it throws
        // NullPointerException.
        return find(LOG, "id", id).getString(field);
    }

    /** The text of the file the view downloaded last. */
    static String downloaded(FormView view) throws IOException {
        // A download is shown as the text "download " followed by a file URI. Only the last shown
        // message is used, so it must be that download, and an empty shown list makes get(-1)
        // throw.
        String url = view.shown.get(view.shown.size() - 1).replaceFirst("^download ", "");
        // The whole file is read and decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8);
    }

    @Test
    public void dateRangeIsAtMostThreeMonthsAndThreeDaysAndMessageIdsLimitTheRows() {
        long october = msg("messageid", 501L, "createdate", Timestamp.valueOf("2026-10-15 09:00:00"));
        long june = msg("messageid", 502L, "createdate", Timestamp.valueOf("2026-06-01 08:00:00"));
        msg("messageid", 503L, "createdate", Timestamp.valueOf("2026-11-20 08:00:00"));
        ListView list = list(LOG);
        // Of the three records, only those created inside this range remain; this is the widest
        // range the filter accepts.
        list.filter("createdate", "2026-08-29", "2026-12-01");
        assertEquals(2, list.getRows().size());
        // Moving the start back by one second exceeds the limit, so an error is shown and the list
        // is emptied rather than left as it was.
        list.filter("createdate", "2026-08-28T23:59:59", "2026-12-01");
        assertTrue(list.showed("error: 查询时间范围最多为三个月。"));
        assertEquals(0, list.getRows().size());

        // The comma-separated messageIds parameter limits a fresh list to records whose messageid
        // is in it, so the record with 503 is left out.
        ListView some = list(LOG, "messageIds", "501,502");
        assertEquals(2, some.getRows().size());
        assertEquals(october, some.getRows().get(0).getPkValue());
        assertEquals(june, some.getRows().get(1).getPkValue());
    }

    @Test
    public void detailOpensForOneRowOrALinkAndNotForADeletedRecord() {
        long first = msg("title", "a");
        long second = msg("title", "b");
        ListView list = list(LOG);
        // detailbar needs exactly one selected row. No selection gives a selection tip and two
        // rows give a one-row tip; neither opens a child form.
        list.item("detailbar");
        assertTrue(list.showed("tip: 请选择要执行的数据。"));
        list.select(first, second);
        list.item("detailbar");
        assertTrue(list.showed("tip: 只能选择一条数据。"));
        assertTrue(list.getChildren().isEmpty());

        list.select(first);
        list.item("detailbar");
        FormView detail = list.getChildren().get(0);
        assertEquals("msg_log_detail", detail.getFormId());
        assertEquals("a", detail.getModel().getValue("title"));
        // Following a row's link opens the detail for that row without selecting it, as a second
        // child.
        list.link(second);
        assertEquals("b", list.getChildren().get(1).getModel().getValue("title"));

        // Once the selected record is deleted, the detail button reports that the data no longer
        // exists and opens nothing, so the child count stays at two.
        DeleteServiceHelper.delete(LOG, new QFilter("id", "=", first).toArray());
        list.item("detailbar");
        assertTrue(list.showed("error: 数据已不存在，请刷新页面。"));
        assertEquals(2, list.getChildren().size());
    }

    /** Points the preset email channel at loopback through the channel form. */
    private static void emailChannel(int port) {
        // Record 1002 is expected to be the preset email channel; saving its form stores host,
        // port and sender account.
        FormView channel = open("msg_channel", 1002L);
        channel.set("smtphost", "127.0.0.1");
        channel.set("smtpport", String.valueOf(port));
        channel.set("fromaccount", "sender@example.com");
        channel.op("save");
        channel.close();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the operating system pick a free port. The socket is closed by
        // try-with-resources before the number is returned, so the SMTP server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void resendSendsTheEmailMessagesAgainOverSmtp() throws Exception {
        long mail = msg("channelnumber", "email", "title", "Invoice", "content", "<p>due</p>", "state", "fail",
            "receiver", "a@example.com;b@example.com", "failreason", "refused");
        long sms = msg("channelnumber", "sms", "state", "intervene", "receiver", "Bob");
        int port = freePort();
        // GreenMail listens for SMTP on the loopback address the email channel is pointed at.
        GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            emailChannel(port);
            ListView list = list(LOG);
            list.select(mail, sms);
            // Only the email record in fail state is resent. The sms record in intervene state is
            // skipped, so the success message counts one.
            list.item("resendbar");
            assertTrue(list.showed("success: 已重发1条失败消息，请检查消息是否发送成功。"));
            MimeMessage[] received = server.getReceivedMessages();
            // One message is stored for each of the two semicolon-separated receivers, and the To
            // header lists both.
            assertEquals(2, received.length);
            assertEquals("Invoice", received[0].getSubject());
            assertEquals("a@example.com, b@example.com", received[0].getHeader("To", ","));
        } finally {
            server.stop();
        }
        // After the resend the email record is marked success with an empty failreason, while the
        // skipped record keeps its state.
        assertEquals("success", field(mail, "state"));
        assertEquals("", field(mail, "failreason"));
        assertEquals("intervene", field(sms, "state"));
    }

    @Test
    public void resendIsRefusedOrFailsAndIsDisabledForFinishedRows() throws Exception {
        long fail = msg("channelnumber", "email", "state", "fail", "receiver", "a@example.com");
        long success = msg("state", "success");
        long normal = msg("state", "normal");
        long waitsend = msg("state", "waitsend");
        ListView list = list(LOG);
        // For each finished state, resend is enabled for the fail row alone and disabled once a
        // finished row joins the selection. Each select call replaces the previous selection.
        for (long finished : new long[] {success, normal, waitsend}) {
            list.select(fail);
            assertTrue(list.isEnabled("resendbar"));
            list.select(fail, finished);
            assertFalse(list.isEnabled("resendbar"));
        }

        // User 2 is expected to lack the resend permission; user 1 is restored for the rest of the
        // test.
        RequestContext.get().setUserId(2L);
        list.select(fail);
        list.item("resendbar");
        assertTrue(list.showed("tip: 您没有“消息日志”的“重发”权限。"));
        RequestContext.get().setUserId(1L);

        List<Object> many = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            many.add(msg("channelnumber", "email", "state", "fail"));
        }
        // The list was loaded before these 21 records were saved, so it must be refreshed before
        // they can be selected.
        list.refresh();
        list.select(many.toArray());
        list.item("resendbar");
        // More than 20 selected rows are refused and the resend operation is cancelled.
        assertTrue(list.showed("tip: 为保证重发消息质量，请选择不超过20条数据。"));
        assertTrue(list.showed("operation resend cancelled"));

        list.select(fail, success);
        // A selected record deleted before resend yields the data-gone error, not the
        // operation-failed tip.
        DeleteServiceHelper.delete(LOG, new QFilter("id", "=", success).toArray());
        list.item("resendbar");
        assertTrue(list.showed("error: 数据已不存在，请刷新页面。"));
        assertFalse(list.showed("重发消息”操作失败"));

        // A freshly freed port has no SMTP server behind it, so sending fails with a connection
        // error. That error is stored as failreason, while the state stays fail.
        emailChannel(freePort());
        list.select(fail);
        list.item("resendbar");
        assertTrue(list.showed("tip: “重发消息”操作失败。"));
        assertEquals("fail", field(fail, "state"));
        assertTrue(field(fail, "failreason"), field(fail, "failreason").contains("Connect"));
    }

    @Test
    public void deleteRemovesTheAttachmentFilesOfTheRecord() throws Exception {
        Path byUrl = Files.createTempFile("attachment", ".txt");
        Path byPath = Files.createTempFile("attachment", ".txt");
        // attachmentUrls holds one entry as a file URI and one as a plain path, and deleting the
        // record removes both files.
        long gone = msg("config", json("{'attachmentUrls':['" + byUrl.toUri() + "','" + byPath + "']}"));
        long kept = msg("config", "{}");
        ListView list = list(LOG);
        list.select(gone);
        list.item("baritedelete");
        assertFalse(Files.exists(byUrl));
        assertFalse(Files.exists(byPath));
        assertNull(find(LOG, "id", gone));
        // A record whose config has no attachments is untouched by the delete of another record.
        assertNotNull(find(LOG, "id", kept));
    }

    @Test
    public void downloadOfOneRowHasBasicInformationParametersAndReason() throws Exception {
        long full = msg("title", "Invoice", "content", "raw", "desenscontent", "masked", "state", "fail", "failreason", "timeout",
            "config", json("{'phone':['13812345678'],'bizDescprtion':'b','msgUrl':'http://config'}"),
            "runtimeconfig", json("{'msgUrl':'http://runtime'}"));
        long bare = msg("title", "Bare", "state", "dealfail", "msgurl", "http://record", "failreason", "token");
        ListView list = list(LOG);
        // Download needs exactly one row. No selection gives a selection tip and two rows give a
        // no-batch tip, with no file produced.
        list.item("downloadbar");
        assertTrue(list.showed("tip: 请选择要执行的数据。"));
        list.select(full, bare);
        list.item("downloadbar");
        assertTrue(list.showed("tip: 不支持批量下载日志，请重新选择数据。"));
        assertFalse(list.showed("download file:"));

        list.select(full);
        list.item("downloadbar");
        String text = downloaded(list);
        // The basic section shows desenscontent in place of content, a dash for a missing tag and
        // a label for the state. The link comes from the runtime msgUrl ahead of the config one.
        assertTrue(text, text.startsWith("基本信息\r\n\t标题：\"Invoice\"\r\n\t内容：\"masked\"\r\n"));
        assertTrue(text, text.contains("\t标签：\"-\"\r\n") && text.contains("\t状态：\"推送失败\"\r\n"));
        // In the parameters section the phone value is written with an {enc} prefix, and the raw
        // number appears nowhere in the file.
        assertTrue(text, text.contains("\t消息链接：\"http://runtime\"\r\n\r\n参数集合\r\n\t\"phone\":\"{enc}"));
        assertFalse(text, text.contains("13812345678"));
        assertTrue(text, text.endsWith("\r\n失败原因\r\ntimeout\r\n"));

        list.select(bare);
        list.item("downloadbar");
        text = downloaded(list);
        // A record without config has no parameters section and takes its link from its own msgurl
        // field; it still ends with the failure reason.
        assertTrue(text, text.endsWith("\t消息链接：\"http://record\"\r\n\r\n失败原因\r\ntoken\r\n"));
    }
}
