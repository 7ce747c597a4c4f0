/*
 * Checks the channel test result form: its label cuts a long suggestion to at most 100 characters,
 * and its details form shows the suggestion and stack trace read-only and copies them to the
 * client.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Label;
import kd.bos.message.FormTest;
import standin.FormView;

public class ChannelTestMessagePluginTest extends FormTest {

    /**
     * Thirty repeats of a five-character tip give 150 characters, well over the label's
     * 100-character limit.
     */
    private static final String TIPS = StringUtils.repeat("检查端口。", 30);
    private static final String TRACE = "java.net.ConnectException: Connection refused\n\tat x.y(Z.java:1)";

    @Test
    public void labelShowsTheSuggestionCutTo100() {
        FormView result = open("channel_test_message", null, "suggestTips", TIPS, "exceptionStacktrace", TRACE);
        String text = ((Label) result.getControl("message")).getText();
        assertTrue(text.length() <= 100);
        // Only the first 95 characters have to match, which leaves room for a short ending after
        // the cut.
        assertTrue(text.startsWith(TIPS.substring(0, 95)));
    }

    @Test
    public void detailsShowSuggestionAndTraceReadOnlyAndCopyThem() {
        FormView result = open("channel_test_message", null, "suggestTips", TIPS, "exceptionStacktrace", TRACE);
        result.click("show_details");

        FormView details = FormView.current();
        assertEquals("channel_test_details", details.getFormId());
        // The suggestion and the trace are joined by a single newline.
        String content = TIPS + "\n" + TRACE;
        assertEquals(content, details.getModel().getValue("content"));
        assertEquals(OperationStatus.VIEW, details.getStatus());
        // Setting content while the form is in view status must leave the value unchanged.
        details.set("content", "other");
        assertEquals(content, details.getModel().getValue("content"));

        details.item("copy");
        // The copy action sends the content as JSON, so the newline appears escaped as \n.
        assertTrue(details.showed("client action copyLocal {\"data\":{\"content\":\"" + TIPS + "\\n"));
    }
}
