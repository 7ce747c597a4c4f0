/*
 * Tests the workflow DingTalk to-do tool form against a local DingTalkServer. Before each test,
 * data loads users, IM mappings, tasks, process instances and wf_msg_dingtodo rows into the Store,
 * writes the server's seed file, starts the server on a free port and points dingtalk.url at it.
 * Tests fill the preset dingding channel, open wf_dealdingtodo, choose a user and a task or
 * process, and click gettodo, dealtodo or deletetodo. They then check the labels and tips shown,
 * the stored rows, and the server's state read back through state.
 */
package kd.bos.message.monitor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.FormTest;
import standin.DingTalkServer;
import standin.FormView;
import standin.Store;

public class WorkflowDealDingTodoPluginTest extends FormTest {

    /**
     * Only user 101 has an open id (open101). Tasks 201, 202, 203 and 205 belong to 101 and 204 to
     * 102; processes 301 to 303 were started by 101 and 304 by 102. The to-do rows cover types
     * '1', '2' and '0', and the row for 205 points at process 305, which has no wf_processinstance
     * row, and has no states.
     */
    private static final String DATA = "{'bos_user':[{'id':101,'number':'u101'},{'id':102,'number':'u102'}],"
        + "'bas_immapping':[{'userid':101,'openid':'open101'}],"
        + "'wf_task':[{'id':201,'assigneeid':101},{'id':202,'assigneeid':101},{'id':203,'assigneeid':101},{'id':204,'assigneeid':102},{'id':205,'assigneeid':101}],"
        + "'wf_processinstance':[{'id':301,'startuserid':101},{'id':302,'startuserid':101},{'id':303,'startuserid':101},{'id':304,'startuserid':102}],"
        + "'wf_msg_dingtodo':[{'taskid':201,'procinstid':301,'todostate':'tohandle','inststate':'incomplete','dprocinstid':'dpi1','type':'1'},"
        + "{'taskid':202,'procinstid':302,'todostate':'handled','inststate':'complete','dtodoid':'dt2','type':'2'},"
        + "{'taskid':203,'procinstid':303,'todostate':'tohandle','inststate':'incomplete','dprocinstid':'dpi3','dtodoid':'503','type':'0'},"
        + "{'taskid':205,'procinstid':305,'dprocinstid':'dpi9','dtodoid':'509','type':'0'}]}";
    /**
     * The server knows the app key1/sec1, the to-dos dpi1 and dt2 of open101 (the dprocinstid of
     * 201 and the dtodoid of 202), and instance dpi3 with task 503 (the dtodoid of 203). dpi9 is
     * absent.
     */
    private static final String SEED = "{'apps':[{'appkey':'key1','appsecret':'sec1'}],"
        + "'todos':[{'userId':'open101','taskId':'dpi1','done':false},{'userId':'open101','taskId':'dt2','done':false}],"
        + "'instances':[{'id':'dpi3','status':'RUNNING','tasks':[{'task_id':503,'status':'RUNNING'}]}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DingTalkServer dingTalk;

    @Before
    public void data() throws Exception {
        Store.load(DATA);
        File seed = folder.newFile("seed.json");
        // Single quotes are swapped for double quotes so that the seed file is standard JSON.
        Files.write(seed.toPath(), SEED.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take a free port, which getPort then reports.
        dingTalk = DingTalkServer.start(0, seed.getPath());
        System.setProperty("dingtalk.url", "http://127.0.0.1:" + dingTalk.getPort());
    }

    @After
    public void stop() {
        dingTalk.stop();
        System.clearProperty("dingtalk.url");
    }

    /** The preset dingding channel, filled and enabled through the channel form. */
    private static FormView channelAndForm() {
        // Channel 1003 is saved as enabled with these credentials before the tool form opens, so
        // the form can read them when it loads.
        FormView channel = open("msg_channel", 1003L);
        channel.set("agentid", "9001");
        channel.set("appkey", "key1");
        channel.set("appsecret", "sec1");
        channel.set("enable", true);
        channel.op("save");
        return open("wf_dealdingtodo", null);
    }

    /** Sets a field, clicks a button, and answers what the click showed. */
    private static String click(FormView form, String button, String field, Object value) {
        // Records how many messages were shown before the click, so that only the click's own
        // messages come back, joined by newlines, or an empty string if there were none.
        form.set(field, value);
        int before = form.shown.size();
        form.click(button);
        return String.join("\n", form.shown.subList(before, form.shown.size()));
    }

    private static void assertContains(String part, String text) {
        assertTrue(text, text.contains(part));
    }

    private JSONObject state(String part, int index) {
        return JSONObject.parseObject(dingTalk.toString()).getJSONArray(part).getJSONObject(index);
    }

    @Test
    public void credentialsComeFromTheEnabledDingdingChannel() {
        FormView form = open("wf_dealdingtodo", null);
        assertTrue(form.showed("tip: 未配置钉钉服务"));
        // Without an enabled channel, appkey is the empty string rather than null.
        assertEquals("", form.getModel().getValue("appkey"));
        form = channelAndForm();
        assertFalse(form.showed("tip:"));
        assertEquals("9001", form.getModel().getValue("agentid"));
        assertEquals("key1", form.getModel().getValue("appkey"));
        assertEquals("sec1", form.getModel().getValue("appscret"));
    }

    @Test
    public void userLimitsPickersAndSwitchingContentClearsChoices() {
        FormView form = channelAndForm();
        // User 101 limits the task picker to 4 tasks and the process picker to 3. With no user,
        // all 5 tasks and 4 processes are offered.
        form.set("userid", 101L);
        assertEquals(4, form.f7("task").length);
        assertEquals(3, form.f7("process").length);
        form.set("userid", null);
        assertEquals(5, form.f7("task").length);
        assertEquals(4, form.f7("process").length);
        form.set("userid", 102L);
        form.set("task", 204L);
        form.set("process", 304L);
        // Switching the content to "2" clears user, task and process and disables delete;
        // switching back to "1" enables delete again.
        form.set("dealcontent", "2");
        assertNull(form.getModel().getValue("userid"));
        assertNull(form.getModel().getValue("task"));
        assertNull(form.getModel().getValue("process"));
        assertFalse(form.isEnabled("deletetodo"));
        form.set("dealcontent", "1");
        assertTrue(form.isEnabled("deletetodo"));
    }

    @Test
    public void stateOfTaskAndProcessComesFromLocalRows() {
        FormView form = channelAndForm();
        form.set("userid", 101L);
        assertContains("label result: 待办任务已生成，待处理。", click(form, "gettodo", "task", 201L));
        assertContains("label result: 待办任务已处理完成。", click(form, "gettodo", "task", 202L));
        assertContains("label result: 待办任务未生成或已处理完成。", click(form, "gettodo", "task", 204L));
        // The switch to "2" clears the user, so the user is set again.
        form.set("dealcontent", "2");
        form.set("userid", 101L);
        // the rows' procinstid differs from their taskid
        assertContains("label result: 流程实例未完成。", click(form, "gettodo", "process", 301L));
        assertContains("label result: 流程实例已完成。", click(form, "gettodo", "process", 302L));
        assertContains("label result: 流程实例未产生，或已完成。", click(form, "gettodo", "process", 304L));
    }

    @Test
    public void dealAndDeleteTasksOfEachType() {
        FormView form = channelAndForm();
        form.set("userid", 101L);
        // Type '1' marks to-do dpi1 done and sets the local row to handled. Type '2' marks dt2
        // done and deletes the local row. Type '0' completes task 503 of instance dpi3.
        click(form, "dealtodo", "task", 201L);
        assertTrue(form.showed("label result: 处理成功"));
        assertTrue(state("todos", 0).getBooleanValue("done"));
        assertEquals("handled", find("wf_msg_dingtodo", "taskid", 201L).getString("todostate"));
        click(form, "dealtodo", "task", 202L);
        assertTrue(state("todos", 1).getBooleanValue("done"));
        assertNull(find("wf_msg_dingtodo", "taskid", 202L));
        click(form, "dealtodo", "task", 203L);
        assertEquals("COMPLETED", state("instances", 0).getJSONArray("tasks").getJSONObject(0).getString("status"));
        click(form, "deletetodo", "task", 203L);
        assertEquals("CANCELED", state("instances", 0).getJSONArray("tasks").getJSONObject(0).getString("status"));
        // Deleting 201 removes to-do dpi1 from the server, so dt2 moves to index 0.
        click(form, "deletetodo", "task", 201L);
        assertEquals("dt2", state("todos", 0).getString("taskId"));

        // A second delete of 201 finds no to-do on the server, so the result says the call failed
        // and apiret shows the server's error.
        String refused = click(form, "deletetodo", "task", 201L);
        assertContains("label result: 处理失败", refused);
        assertContains("label apiret: to-do not found: user open101, task dpi1", refused);
        assertContains("label apiret: process instance not found: dpi9", click(form, "dealtodo", "task", 205L));
        // Task 205 is still selected; the wrong app secret is rejected by the server.
        assertContains("invalid appkey or appsecret", click(form, "dealtodo", "appscret", "wrong"));
        // a success after a failure leaves no API error beside it
        form.set("appscret", "sec1");
        // The newline added at the end lets the match find an empty apiret even when it is the
        // last message shown.
        assertContains("label apiret: \n", click(form, "dealtodo", "task", 203L) + "\n");
    }

    @Test
    public void completeProcessInstance() {
        FormView form = channelAndForm();
        // In process mode, dealing 303 completes instance dpi3 with result agree and removes the
        // local rows with procinstid 303.
        form.set("dealcontent", "2");
        form.set("userid", 101L);
        click(form, "dealtodo", "process", 303L);
        assertTrue(form.showed("label result: 处理成功"));
        assertEquals("COMPLETED", state("instances", 0).getString("status"));
        assertEquals("agree", state("instances", 0).getString("result"));
        assertNull(find("wf_msg_dingtodo", "procinstid", 303L));
        // Processes whose rows are of type '1' or '2' are refused, each with its own reason.
        assertContains("label result: tasks do not need deal ProcessInst", click(form, "dealtodo", "process", 301L));
        assertContains("label result: custom api tasks do not need deal ProcessInst", click(form, "dealtodo", "process", 302L));
    }

    @Test
    public void tipsForMissingInput() {
        FormView form = channelAndForm();
        // Each click below fills the field asked for and blanks the next one, so exactly one tip
        // comes back each time: user, task, app ID, key and secret in turn.
        form.click("dealtodo");
        assertTrue(form.showed("tip: 请选择用户。"));
        assertEquals("tip: 请选择任务。", click(form, "gettodo", "userid", 101L));
        form.set("task", 201L);
        assertEquals("tip: 请设置“应用ID”。", click(form, "deletetodo", "agentid", null));
        form.set("agentid", "9001");
        assertEquals("tip: 请设置应用Key。", click(form, "dealtodo", "appkey", null));
        form.set("appkey", "key1");
        assertEquals("tip: 请设置应用秘钥。", click(form, "dealtodo", "appscret", null));
        // The switch to process mode clears the user, so the click sets the user again and the
        // form then asks for the process instance.
        form.set("dealcontent", "2");
        assertEquals("tip: 请选择“流程实例”。", click(form, "dealtodo", "userid", 101L));
    }
}
