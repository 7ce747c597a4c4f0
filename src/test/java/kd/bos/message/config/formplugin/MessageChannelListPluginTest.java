/*
 * Exercises the channel list. A user channel can be deleted, and its cache entries go with it,
 * while deleting a preset channel is refused. Enable and disable report what happened, refuse an
 * incomplete SMS channel and an unconfigured app channel, and add the built-in accounts to a
 * cloudHub channel when it is enabled. Every test starts from a freshly booted store with an empty
 * channel cache.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.message.FormTest;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.util.PluginUtil;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Store;

public class MessageChannelListPluginTest extends FormTest {

    /**
     * Reads the stored enable flag directly rather than from the list rows.
     */
    private static boolean enabled(String number) {
        return find("msg_channel", "number", number).getBoolean("enable");
    }

    @Test
    public void presetChannelsStayAndUserChannelsGoWithTheirCache() {
        FormView form = open("msg_channel", null);
        form.set("number", "mych");
        form.set("category", "email");
        form.op("save");
        Object id = find("msg_channel", "number", "mych").getPkValue();
        // Saving a channel puts it into the channel cache; this is checked here before the delete
        // removes it.
        assertNotNull(MsgServiceCache.getMsgChannel("mych"));

        ListView list = list("msg_channel");
        // Six rows, the new channel included, and sysnotice is never listed.
        assertEquals(6, list.getRows().size());
        assertTrue(list.getRows().stream().noneMatch(r -> "sysnotice".equals(r.getString("number"))));
        // Preset 1002 is the email channel; the delete item is disabled while it alone is
        // selected.
        list.select(1002L);
        assertFalse(list.isEnabled("baritedelete"));
        list.select(id);
        assertTrue(list.isEnabled("baritedelete"));
        // With a preset and a user channel selected together, the whole delete is refused and mych
        // remains stored.
        list.select(1002L, id);
        list.item("baritedelete");
        assertTrue(list.showed("预置渠道不能删除。"));
        assertNotNull(find("msg_channel", "number", "mych"));

        list.select(id);
        list.item("baritedelete");
        assertNull(find("msg_channel", "number", "mych"));
        // Deleting removes both the channel's own cache entry and its number from the cached tag
        // list.
        assertNull(MsgServiceCacheHelper.CACHE.get(PluginUtil.getCacheKey("msgchannel", "mych")));
        assertFalse(MsgServiceCacheHelper.CACHE.get(PluginUtil.getCacheKey("msgchanneltags")).contains("mych"));
    }

    @Test
    public void enableAndDisableSayWhatHappened() {
        ListView list = list("msg_channel");
        // With nothing selected, the tip asks the user to select data.
        list.item("bariteenable");
        assertTrue(list.showed("tip: 请选择要执行的数据。"));
        list.select(1002L);
        list.item("baritedisable");
        assertFalse(enabled("email"));
        assertTrue(list.showed("success: 禁用成功。"));
        // Disabling an already disabled channel changes nothing and says so; enabling then mirrors
        // this.
        list.select(1002L);
        list.item("baritedisable");
        assertTrue(list.showed("tip: 选中的渠道已禁用。"));
        list.select(1002L);
        list.item("bariteenable");
        assertTrue(enabled("email") && list.showed("success: 启用成功。"));
        list.select(1002L);
        list.item("bariteenable");
        assertTrue(list.showed("tip: 选中的渠道已启用。"));

        // Preset 1001 is the SMS channel; it can be enabled only after its API URL is filled in
        // and saved.
        list.select(1001L);
        list.item("bariteenable");
        assertTrue(list.showed("短信渠道信息暂未填写完整，无法启用。"));
        assertFalse(enabled("sms"));
        FormView form = open("msg_channel", 1001L);
        form.set("weigoutongsmsapiurl", "https://sms.example.com");
        form.op("save");
        list.select(1001L);
        list.item("bariteenable");
        assertTrue(enabled("sms"));

        // Two disabled app channels: 5002 has no configuration and is refused, while 5003 has app
        // type cloudHub and gets flowassist written into mobileappconfig when it is enabled.
        Store.load("{\"msg_channel\": [{\"id\": 5002, \"number\": \"kingdee_sky\", \"category\": \"mobileApp\", \"enable\": false},"
            + " {\"id\": 5003, \"number\": \"yzj\", \"category\": \"mobileApp\", \"mobileapp\": \"cloudHub\", \"enable\": false}]}");
        // Refresh makes the list pick up the rows loaded straight into the store.
        list.refresh();
        list.select(5002L);
        list.item("bariteenable");
        assertTrue(list.showed("公有云企业微信未完成配置"));
        assertFalse(enabled("kingdee_sky"));
        list.select(5003L);
        list.item("bariteenable");
        assertTrue(find("msg_channel", "number", "yzj").getString("mobileappconfig").contains("flowassist"));
    }
}
