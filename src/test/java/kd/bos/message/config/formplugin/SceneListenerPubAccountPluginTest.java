/*
 * Tests three configuration forms: the template scene form's checks, dates and log on save; the
 * event listener form's removal of cache entries on save; and the public account form's channel
 * choices and duplicate check. Each test opens a form, sets fields and runs save, where a null
 * result means refused. It then checks the messages shown, the stored rows and the state of
 * MsgServiceCacheHelper.CACHE.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.message.FormTest;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import standin.FormView;
import standin.Store;

/** The template scene (MessageTemplateScenePlugin), event listener (MessageEventListenerPlugin) and public account (PubAccountPlugin) forms. */
public class SceneListenerPubAccountPluginTest extends FormTest {

    @Test
    public void sceneRefusesBlankAndBadNumbersThenSavesWithItsDatesAndLog() {
        // Name is still blank, so the first refusal is about the name, before the number is
        // checked.
        FormView view = open("msg_tplscene", null);
        view.set("number", "s_1");
        assertNull(view.op("save"));
        assertTrue(view.showed("请录入“名称”。"));
        view.set("name", "场景");
        // A number of only whitespace counts as blank.
        view.set("number", " ");
        assertNull(view.op("save"));
        assertTrue(view.showed("请录入“编码”。"));
        view.set("number", "s-1");
        assertNull(view.op("save"));
        assertTrue(view.showed("请使用字母、数字、下划线的组合方式"));
        view.set("number", "s_1");
        // A non-null result from op means the save went through.
        assertNotNull(view.op("save"));
        DynamicObject saved = find("msg_tplscene", "number", "s_1");
        assertEquals(saved.get("createdate"), saved.get("modifydate"));
        DynamicObject log = find("bos_operatelog", "entity", "msg_tplscene");
        assertEquals("new", log.getString("operation"));
        assertEquals("s_1保存成功", log.getString("description"));
    }

    @Test
    public void listenerSaveDropsTheCacheKeysOfItsEntityAndTypes() {
        // Three listener keys from getMsgListenterKey(entity, type): wf_task with task, wf_task
        // with notice, and bos_user with task. Each is put with a dummy value so that its removal
        // can be seen.
        String[] keys = {MsgServiceCacheHelper.getMsgListenterKey("wf_task", "task"),
            MsgServiceCacheHelper.getMsgListenterKey("wf_task", "notice"), MsgServiceCacheHelper.getMsgListenterKey("bos_user", "task")};
        Arrays.stream(keys).forEach(k -> MsgServiceCacheHelper.CACHE.put(k, "x"));
        FormView view = open("msg_eventlisteners", null);
        view.set("entitynumber", "wf_task");
        view.set("msgtype", "task");
        view.set("listener", "a.b.Listener");
        view.op("save");
        // Saving entity wf_task with type task removes only the wf_task/task key and leaves
        // wf_task/notice.
        assertFalse(MsgServiceCacheHelper.CACHE.containsKey(keys[0]));
        assertTrue(MsgServiceCacheHelper.CACHE.containsKey(keys[1]));
        DynamicObject log = find("bos_operatelog", "entity", "msg_eventlisteners");
        assertEquals("save", log.getString("operation"));

        // The key is put back so that the next save can be seen removing it again.
        MsgServiceCacheHelper.CACHE.put(keys[0], "x");
        // Type "*" removes the keys of every type for wf_task, but the bos_user key stays.
        view.set("msgtype", "*");
        view.op("save");
        assertFalse(MsgServiceCacheHelper.CACHE.containsKey(keys[0]));
        assertFalse(MsgServiceCacheHelper.CACHE.containsKey(keys[1]));
        assertTrue(MsgServiceCacheHelper.CACHE.containsKey(keys[2]));
    }

    @Test
    public void pubAccountOffersMobileAppChannelsAndRefusesAUsedId() {
        // Three channels, two of them in category mobileApp (801 and 803), plus two accounts that
        // already use acc1 and acc2.
        Store.load("{'msc_channel': [{'id': 801, 'number': 'yzj', 'name': {'zh_CN': '云之家'}, 'category': 'mobileApp'},"
            + "{'id': 802, 'number': 'mail', 'name': {'zh_CN': '邮件'}, 'category': 'email'},"
            + "{'id': 803, 'number': 'dd', 'name': {'zh_CN': '钉钉'}, 'category': 'mobileApp'}],"
            + "'msc_pubacc': [{'id': 901, 'pubaccid': 'acc1', 'channel': '801'}, {'id': 902, 'pubaccid': 'acc2', 'channel': '803'}]}");
        FormView view = open("msc_pubacc", null);
        // Only the mobileApp channels are offered, as their ids in string form and in id order.
        assertEquals(Arrays.asList("801", "803"),
            ((ComboEdit) view.getControl("channel")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        view.set("pubaccid", "acc1");
        assertNull(view.op("save"));
        // acc1 is already used by row 901, so the new row is refused.
        assertTrue(view.showed("该公众号ID已存在"));
        view.set("pubaccid", "acc3");
        assertNotNull(view.op("save"));
        // Saving again after acc3 is stored still succeeds, so the form's own row is not counted
        // as a duplicate.
        assertNotNull(view.op("save"));

        // Row 901 saves with its own acc1, is refused with acc2 (used by 902), and stores acc9.
        view = open("msc_pubacc", 901L);
        assertNotNull(view.op("save"));
        view.set("pubaccid", "acc2");
        assertNull(view.op("save"));
        view.set("pubaccid", "acc9");
        assertNotNull(view.op("save"));
        assertEquals("acc9", find("msc_pubacc", "id", 901L).getString("pubaccid"));
    }
}
