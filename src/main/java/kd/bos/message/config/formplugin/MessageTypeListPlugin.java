/*
 * Adds behaviour to the message type list. Its data provider fills each row's display field
 * "channelname" from the comma-separated channel ids in "channels". It does this with one query of
 * enabled channels per page fetch. Clicking a row enables or disables the delete toolbar button
 * depending on whether the type is preinstalled data. After a Delete, it clears the menu
 * configuration cache and removes the msg_menuconfig rows of the deleted types on success, and it
 * logs success or failure either way.
 */
package kd.bos.message.config.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 消息类型列表插件
 * 
 */

public class MessageTypeListPlugin extends AbstractListPlugin implements IConfirmCallBack {

    /**
     * Key of the toolbar delete button whose enabled state listRowClick switches.
     */
    private static final String DELETEBTN = "baritedelete";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 批量获取消息通道信息，存储id和name，不要重复查询
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // The default provider still does the paging and querying; this override only adds
                // the derived channel names to the rows it returns.
                DynamicObjectCollection datas = super.getData(start, limit);
                if (datas == null) {
                    return datas;
                }
                // The id-to-name map is built once per page and shared by every row in it, so
                // there is no channel query per row.
                Map<Long, String> msgChannels = getMsgChannel();
                for (DynamicObject data : datas) {
                    if (data == null) {
                        continue;
                    }
                    // If any step fails for a row, such as a non-numeric id that makes parseLong
                    // throw, the row is skipped and its channel name is left unchanged.
                    try {

                        String channels = data.getString("channels");
                        if (StringUtils.isEmpty(channels)) {
                            // 如果消息通道为空，不用查询
                            data.set("channelname", "");
                        }
                        // A leading comma is dropped before the split. For example, ",3,7" becomes
                        // ["3","7"]. If only channel 3 is enabled under the name Email, the row's
                        // channel name becomes "Email".
                        String[] channelIds =
                            channels.startsWith(",") ? channels.substring(1).split(",") : channels.split(",");


                        StringBuilder builder = new StringBuilder();
                        if (channelIds.length == 0) {
                            data.set("channelname", "");
                            continue;
                        }
                        for (int i = 0; i < channelIds.length; i++) {
                            long cId = Long.parseLong(channelIds[i]);
                            String cName = msgChannels.get(cId);
                            // Ids with no enabled channel name are skipped; a comma goes between
                            // the names appended.
                            if (!StringUtils.isEmpty(cName)) {
                                if (builder.length() > 0) {
                                    builder.append(",");
                                }
                                builder.append(cName);
                            }
                        }

                        data.set("channelname", builder.toString());
                    } catch (Exception e) {
                        // 获取消息通道名称失败，如果有问题跳过即可
                        // Do Nothing
                    }

                }
                return datas;
            }

        });

    }

    /**
     * 行点击事件
     * 
     * @param evt
     *            事件对象
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {

        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if (row == null) {
            this.getView().setEnable(Boolean.TRUE, new String[] {DELETEBTN});
            return;
        }
        // The primary key is cast to Long, and the type's preinstalled flag is queried fresh on
        // every click.
        Long id = (Long)row.getPrimaryKeyValue();
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", id)};
        DynamicObjectCollection typeObjects =
            QueryServiceHelper.query("msg_type", "id, ispreinsdata", filters);
        DynamicObject typeObject;

        boolean isPreinsdata = false;
        for (int i = 0; i < typeObjects.size(); i++) {
            typeObject = typeObjects.get(0);
            if (typeObject.getBoolean("ispreinsdata")) {
                isPreinsdata = true;
                break;
            }
        }
        // Preinstalled types cannot be deleted from the toolbar. Every other type, and a click
        // with no current row, leaves the button enabled.
        if (isPreinsdata) {
            this.getView().setEnable(Boolean.FALSE, new String[] {DELETEBTN});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {DELETEBTN});
        }
        super.listRowClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        if (!(args.getSource() instanceof Delete)) {
            return;
        }
        Map<Object, String> map = args.getOperationResult().getBillNos();
        if (map.isEmpty()) {
            return;
        }

        // Only the first bill number is used, so a delete of several types logs a single number.
        String number = map.entrySet().iterator().next().getValue();
        String operateName =
            ResManager.getLocaleString("删除消息类型", "MessageTypeListPlugin_0", "bos-message-formplugin")
                    .getLocaleValue_zh_CN();

        if (args.getOperationResult().isSuccess()) {
            List<Object> typeIds = args.getOperationResult().getSuccessPkIds();
            // The cached menu configuration is cleared and then the menu configuration rows that
            // reference the deleted type ids are removed. This way neither the cache nor the rows
            // keep pointing at removed types. On failure neither step runs.
            MsgServiceCacheHelper.removeMenuConfigCache();

            DeleteServiceHelper.delete("msg_menuconfig", new QFilter[] {new QFilter("msgtypeid", "in", typeIds)});
            MessageUtils.addOperateLog("msg_type", "delete", operateName,
                new MultiLangEnumBridge("%s删除成功", "MessageTypeListPlugin_1", "bos-message-formplugin"),
                new Object[] {number});
        } else {

            MessageUtils.addOperateLog("msg_type", "delete", operateName,
                new MultiLangEnumBridge("%s删除失败", "MessageTypeListPlugin_2", "bos-message-formplugin"),
                new Object[] {number});
        }

    }

    private Map<Long, String> getMsgChannel() {
        Map<Long, String> res = new HashMap<>(16); // NOSONAR
        ORM orm = ORM.create();
        // Multi-language loading is switched on so that each channel's name can be resolved
        // through PluginUtil.getLocaleValue. Disabled channels are filtered out by the query, so
        // their ids find no name when the list rows are built.
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection msgChannels =
            orm.query("msg_channel", "id, name",
                new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)});
        if (msgChannels == null) {
            return res;
        }
        for (DynamicObject channel : msgChannels) {
            if (channel == null) {
                continue;
            }
            res.put(channel.getLong("id"), PluginUtil.getLocaleValue(channel.getLocaleString("name")));
        }
        return res;
    }
}
