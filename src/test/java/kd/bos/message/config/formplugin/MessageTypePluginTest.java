/*
 * Tests the message type form and its list by opening them through FormTest, setting fields,
 * running save or list items, and then reading back the stored msg_type, msg_menuconfig and
 * bos_operatelog rows with find and count. Store.load adds rows before a form opens, so each test
 * seeds the data first and opens the form afterwards. The expected values cover which channels are
 * offered, how the stored channel string is rebuilt, which fields lock for stored and preset
 * types, and how menu config rows follow a type when it is created, renamed or deleted.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.lang.Lang;
import kd.bos.message.FormTest;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.FormView;
import standin.Store;

/** The message type form and its list (MessageTypePlugin, MessageTypeListPlugin). */
public class MessageTypePluginTest extends FormTest {

    /**
     * One enabled msg_channel row, id 1101, in category newshortMsg. Tests load it so that a
     * new-SMS channel exists for the task-type refusal and for the channel names in the list.
     */
    private static final String NEW_SMS = "{\"msg_channel\": [{\"id\": 1101, \"number\": \"newsms\", \"name\": {\"zh_CN\": \"新短信\"},"
        + " \"category\": \"newshortMsg\", \"enable\": true}]}";

    /**
     * Casts the control to ComboEdit and returns the item values in display order, so a test can
     * compare the offered options as one joined string.
     */
    private static List<String> items(FormView form, String key) {
        return ((ComboEdit) form.getControl(key)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    /**
     * Counts the ids of rows in the entity whose field equals the value; 0 means no such row is
     * stored.
     */
    private static int count(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id", new QFilter(field, "=", value).toArray()).size();
    }

    @Test
    public void newTypeIsStoredWithCleanChannelsMenuConfigAndLog() {
        FormView form = open("msg_type", null);
        // On a fresh form the channels combo offers only 1002, and the category combo offers only
        // notice and message.
        assertEquals("[1002]", items(form, "channels").toString());
        assertEquals("[notice, message]", items(form, "category").toString());
        form.set("number", "my_type");
        form.set("name", "我的类型");
        form.set("category", "message");
        // The input has empty segments at both ends and in the middle, and it includes ids 1001
        // and 1006, which the combo does not offer; the expected stored value keeps only 1002.
        form.set("channels", ",1002,,1001,1006,");
        form.op("save");

        DynamicObject stored = find("msg_type", "number", "my_type");
        assertEquals("1002", stored.getString("channels"));
        // On the first save the create and modify dates are equal.
        assertEquals(stored.getDate("createdate"), stored.getDate("modifydate"));
        // A second save on the same form, now editing a stored row, still succeeds.
        assertTrue(form.op("save").isSuccess());
        // The save also creates a menu config row with the same number, linked by msgtypeid to the
        // type's primary key, with the category copied and both show flags on.
        DynamicObject menu = find("msg_menuconfig", "number", "my_type");
        assertEquals(stored.getPkValue(), menu.get("msgtypeid"));
        assertEquals("message", menu.getString("category"));
        assertTrue(menu.getBoolean("msgcentershow") && menu.getBoolean("personalcentershow"));
        DynamicObject log = find("bos_operatelog", "entity", "msg_type");
        assertEquals("new", log.getString("operation"));
        assertEquals("my_type保存成功", log.getString("description"));
    }

    @Test
    public void saveRefusesBlankNameBadNumberTakenNumberOrNameAndNewSmsForTask() {
        Store.load(NEW_SMS);
        FormView form = open("msg_type", null);
        form.set("number", "t1");
        // The name is a multilingual value with only an en_US entry, so the current language has
        // no name and save returns null.
        form.set("name", JSON.parse("{\"en_US\": \"Only English\"}"));
        assertNull(form.op("save"));
        assertTrue(form.showed("请输入当前语种的名称"));
        form.set("name", "类型一");
        // Each entry holds a number, a name and the expected message: a hyphen breaks the number
        // rule, "task" is the number of a stored type, and "任务" is the name of a stored type.
        String[][] refused = {{"t-1", "类型一", "字母、数字、下划线"}, {"task", "类型一", "“编码”已存在"}, {"t1", "任务", "“名称”已存在"}};
        for (String[] r : refused) {
            form.set("number", r[0]);
            form.set("name", r[1]);
            assertNull(r[0], form.op("save"));
            assertTrue(r[2], form.showed(r[2]));
        }
        // None of the refused saves stored a t1 row.
        assertEquals(0, count("msg_type", "number", "t1"));

        // Type 2001 is the stored task type. Adding channel 1101 (the new-SMS channel) is refused,
        // and its stored channels stay "1002".
        FormView task = open("msg_type", 2001L);
        task.set("channels", "1002,1101");
        assertNull(task.op("save"));
        assertTrue(task.showed("任务类型不支持配置新短信渠道"));
        assertEquals("1002", find("msg_type", "number", "task").getString("channels"));
    }

    @Test
    public void aLanguageWithNoNameShowsTheDefaultLanguagesName() {
        // zh_TW has no captions here, so both the combo caption and the list's channelname fall
        // back to the default language's name.
        RequestContext.get().setLang(Lang.zh_TW);
        FormView form = open("msg_type", null);
        assertEquals("电子邮件", ((ComboEdit) form.getControl("channels")).getComboItems().get(0).getCaption().get("zh_TW"));
        assertEquals("电子邮件", list("msg_type").getRows().get(0).getString("channelname"));
    }

    @Test
    public void editingStoredTypesLocksFieldsAndKeepsMenuConfigInStep() {
        Store.load("{\"msg_type\": [{\"id\": 2101, \"number\": \"t1\", \"name\": {\"zh_CN\": \"类型一\"}, \"category\": \"message\"}]}");
        FormView own = open("msg_type", 2101L);
        // For a user-created stored type, only number is locked; category and desc stay editable.
        assertFalse(own.isEnabled("number"));
        assertTrue(own.isEnabled("category") && own.isEnabled("desc"));

        // Type 2002 has the number notice; number, category and desc are all locked for it, but
        // name can still be saved.
        FormView notice = open("msg_type", 2002L);
        assertFalse(notice.isEnabled("number") || notice.isEnabled("category") || notice.isEnabled("desc"));
        notice.set("name", "警告通知二");
        notice.op("save");
        // Renaming the type also renames its menu config row 3007, and the log records a modify.
        assertEquals("警告通知二", find("msg_menuconfig", "id", 3007L).getString("name"));
        assertEquals("notice修改成功", find("bos_operatelog", "operation", "modify").getString("description"));

        FormView task = open("msg_type", 2001L);
        task.set("name", "任务二");
        assertTrue(task.op("save").isSuccess());
        // The task type saves, but no menu config row with number task exists.
        assertEquals(0, count("msg_menuconfig", "number", "task"));
    }

    @Test
    public void typeListNamesChannelsLocksPresetDeleteAndDeletesMenuConfigs() {
        Store.load(NEW_SMS);
        // Both channel strings name the same three ids in different orders, one with a leading
        // comma.
        Store.load("{\"msg_type\": [{\"id\": 2101, \"number\": \"t1\", \"name\": {\"zh_CN\": \"类型一\"}, \"channels\": \",1101,1001,1002\"},"
            + " {\"id\": 2102, \"number\": \"t2\", \"name\": {\"zh_CN\": \"类型二\"}, \"channels\": \"1002,1101,1001\"}],"
            + " \"msg_menuconfig\": [{\"id\": 3101, \"msgtypeid\": 2101, \"number\": \"t1\", \"category\": \"message\"}]}");
        ListView list = list("msg_type");
        List<String> names = list.getRows().stream().map(r -> r.getString("channelname")).collect(Collectors.toList());
        // The first two rows show one name each. Row t1 gives "新短信,电子邮件" and t2 gives "电子邮件,新短信",
        // so names follow the stored order, and the empty segment and id 1001 add no name.
        assertEquals("[电子邮件, 电子邮件, 新短信,电子邮件, 电子邮件,新短信]", names.toString());

        // Delete is disabled for the preset row 2002 and enabled for the user-created row 2101.
        list.select(2002L);
        assertFalse(list.isEnabled("baritedelete"));
        list.select(2101L);
        assertTrue(list.isEnabled("baritedelete"));
        // Deleting 2101 removes the type and every menu config row whose msgtypeid is 2101, and it
        // writes a delete log.
        list.item("baritedelete");
        assertNull(find("msg_type", "id", 2101L));
        assertEquals(0, count("msg_menuconfig", "msgtypeid", 2101L));
        assertEquals("t1删除成功", find("bos_operatelog", "operation", "delete").getString("description"));
    }
}
