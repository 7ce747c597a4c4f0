/*
 * Tests the message-center menu settings form, whose two grids show menu config rows: entryentity1
 * for task rows and entryentity2 for message rows. Tests seed msg_menuconfig with Store.load, open
 * msg_menusetting, then set grid cells and click buttons. They check the joined column values,
 * which cells are enabled (addressed as "field#row"), the stored rows, and whether the menu cache
 * key in MsgServiceCacheHelper.CACHE was cleared.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.message.FormTest;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.util.PluginUtil;
import standin.FormView;
import standin.Store;

/** The message-center menu settings (WorkFlowMessageCenterMenuPlugin, form msg_menusetting). */
public class WorkFlowMessageCenterMenuPluginTest extends FormTest {

    /**
     * Joins one field of every row of an entry grid with commas; String.valueOf turns a null cell
     * into "null".
     */
    private static String column(FormView form, String entry, String field) {
        return form.getModel().getEntryEntity(entry).stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.joining(","));
    }

    @Test
    public void gridsAreFilledInIdOrderWithLockedAndForcedCells() {
        // Row 3002 (handled) is stored with msgcentershow false; row 2500 (early) is a message row
        // with msgcentershow false and personalcentershow true.
        Store.load("{\"msg_menuconfig\": [{\"id\": 3002, \"number\": \"handled\", \"category\": \"task\", \"msgcentershow\": false},"
            + " {\"id\": 3003, \"number\": \"toapply\", \"category\": \"task\", \"msgcentershow\": true, \"personalcentershow\": true},"
            + " {\"id\": 2500, \"number\": \"early\", \"category\": \"message\", \"msgcentershow\": false, \"personalcentershow\": true}]}");
        FormView form = open("msg_menusetting", null);
        // The task grid always lists six rows in a fixed order. In the message grid, early (id
        // 2500) comes before notice because rows are in id order.
        assertEquals("tohandle,handled,toapply,applyed,toapplynew,applyednew", column(form, "entryentity1", "typenumber1"));
        assertEquals("early,notice", column(form, "entryentity2", "typenumber2"));
        // handled shows true even though it is stored false.
        assertEquals("true,true,true,true,false,false", column(form, "entryentity1", "msgshow1"));
        assertEquals("true,false,false,false,false,false", column(form, "entryentity1", "personalshow1"));
        // early's personal flag shows false although it is stored true, because its message-center
        // flag is off.
        assertEquals("false,true", column(form, "entryentity2", "personalshow2"));
        // In the task grid, names are editable only in rows 4 and 5, the message-center flag from
        // row 2 on, and the personal flag only in row 0.
        for (int row = 0; row < 6; row++) {
            assertEquals("name " + row, row >= 4, form.isEnabled("typename1#" + row));
            assertEquals("msg " + row, row >= 2, form.isEnabled("msgshow1#" + row));
            assertEquals("personal " + row, row == 0, form.isEnabled("personalshow1#" + row));
        }
        // In the message grid, notice's name is locked, and early's personal flag is locked
        // because its message-center flag is off.
        assertFalse(form.isEnabled("typename2#1") || form.isEnabled("personalshow2#0"));
        assertTrue(form.isEnabled("personalshow2#1"));
    }

    @Test
    public void showingOneOfAPairHidesTheOtherAndMessageTabLocksPersonalFlag() {
        FormView form = open("msg_menusetting", null);
        // Rows 2 and 4 form a pair, as do rows 3 and 5. Turning on 4 and 5 turns off 2 and 3, and
        // turning 2 back on turns off 4 but not 5.
        form.set("msgshow1", true, 4);
        form.set("msgshow1", true, 5);
        assertEquals("true,true,false,false,true,true", column(form, "entryentity1", "msgshow1"));
        form.set("msgshow1", true, 2);
        assertEquals("true,true,true,false,false,true", column(form, "entryentity1", "msgshow1"));

        // The message grid is edited on its own tab; on a fresh form its only row is notice.
        form.tab("tabap", "message");
        // Turning off the message-center flag clears the personal flag and locks it; turning it on
        // unlocks it.
        form.set("msgshow2", false, 0);
        assertEquals("false", column(form, "entryentity2", "personalshow2"));
        assertFalse(form.isEnabled("personalshow2#0"));
        form.set("msgshow2", true, 0);
        assertTrue(form.isEnabled("personalshow2#0"));
        form.tab("tabap", "task");
        // Turning on row 3 turns off its pair, row 5.
        form.set("msgshow1", true, 3);
        assertEquals("true,true,true,true,false,false", column(form, "entryentity1", "msgshow1"));
    }

    @Test
    public void okSavesGridsClearsMenuCacheRefusesLongNamesAndRefreshReloads() {
        // Puts "[]" under the menu cache key so that the test can see ok clearing it.
        String key = PluginUtil.getCacheKey("menuconfig");
        MsgServiceCacheHelper.CACHE.put(key, "[]");
        Store.load("{\"msg_menuconfig\": [{\"id\": 3005, \"number\": \"toapplynew\", \"name\": {\"zh_CN\": \"我的申请\"}, \"category\": \"task\"}]}");
        FormView form = open("msg_menusetting", null);
        form.set("msgshow1", true, 4);
        form.tab("tabap", "message");
        form.set("msgshow2", false, 0);
        // ok stores both grids. 3005 gets msgcentershow true, 3003 is turned off through the
        // pairing, and notice's row 3007 gets personalcentershow false.
        form.click("btnok");
        assertTrue(form.showed("修改成功"));
        assertNull(MsgServiceCacheHelper.CACHE.get(key));
        assertTrue(find("msg_menuconfig", "id", 3005L).getBoolean("msgcentershow"));
        assertFalse(find("msg_menuconfig", "id", 3003L).getBoolean("msgcentershow"));
        assertFalse(find("msg_menuconfig", "id", 3007L).getBoolean("personalcentershow"));

        MsgServiceCacheHelper.CACHE.put(key, "[]");
        // A 21-character zh_CN name and a 41-character en_US name are refused; 20 and 40
        // characters pass.
        String[] names = {"{\"zh_CN\": \"一二三四五六七八九十一二三四五六七八九十一\"}",
            "{\"zh_CN\": \"短\", \"en_US\": \"0123456789012345678901234567890123456789x\"}",
            "{\"zh_CN\": \"一二三四五六七八九十一二三四五六七八九十\", \"en_US\": \"0123456789012345678901234567890123456789\"}"};
        for (String name : names) {
            // At the start of each pass, these check that the previous refused click stored
            // nothing and left the cache in place.
            assertEquals("我的申请", find("msg_menuconfig", "id", 3005L).getString("name"));
            assertEquals("[]", MsgServiceCacheHelper.CACHE.get(key));
            form.set("typename1", JSON.parse(name), 4);
            form.click("btnok");
        }
        assertEquals(2, form.shown.stream().filter(s -> s.contains("菜单名称超长")).count());
        assertEquals("一二三四五六七八九十一二三四五六七八九十", find("msg_menuconfig", "id", 3005L).getString("name"));

        // This change is not saved; the refresh reloads the stored rows, so notice shows its saved
        // false, and the newly loaded row later appears.
        form.set("msgshow2", true, 0);
        Store.load("{\"msg_menuconfig\": [{\"id\": 3008, \"number\": \"later\", \"category\": \"message\", \"msgcentershow\": true}]}");
        form.click("btnrefresh");
        assertEquals("notice,later", column(form, "entryentity2", "typenumber2"));
        assertEquals("false,true", column(form, "entryentity2", "msgshow2"));
    }
}
