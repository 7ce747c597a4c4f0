/*
 * Drives the message channel list. It hides the sysnotice channel, keeps preset channels from
 * being deleted and blocks enabling channels whose configuration is incomplete. A preset channel
 * is one whose number MessageChannels.getChannelValueOf resolves to a non-null value. The delete
 * button is toggled on row click, and the delete operation itself is also cancelled as a second
 * guard. Enabling is checked in beforeItemClick for the SMS channel and in beforeDoOperation for
 * one other channel number. After a successful delete the channel caches are refreshed, and after
 * enable or disable the plugin writes the enable flag itself and reports the result.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统配置-消息渠道配置列表。
 *
 */
public class MessageChannelListPlugin extends AbstractListPlugin implements IConfirmCallBack {
	private static final String MSG_CHANNEL = "msg_channel";
	/**
	 * Toolbar item key of the enable button, also compared against the clicked item key in
	 * beforeItemClick.
	 */
	private static final String BARITEENABLE = "bariteenable";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(BARITEENABLE);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

        // 不展示系统通知渠道
		List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "!=", "sysnotice"));
		// Only this one filter is passed as the custom filters of the list query.
		e.setCustomQFilters(filters);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	/**
	 * 预置渠道不允许删除
	 *
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow lsr = evt.getCurrentListSelectedRow();
		// With no current row, the delete button keeps its previous state.
		if (lsr != null) {
			String number = lsr.getNumber();
			if (MessageChannels.getChannelValueOf(number) != null) {
				getView().setEnable(false, "baritedelete");
			} else {
				getView().setEnable(true, "baritedelete");
			}
		}

	}

	/**
	 * 短信渠道信息未填写完整时不允许启用
	 *
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		ListSelectedRowCollection rows = ((ListView) getView()).getSelectedRows();
		// The SMS check runs only when exactly one row is selected. With none or several rows the
		// click goes ahead.
		if (rows.size() != 1) {
			return;
		}
		if (StringUtils.equals(BARITEENABLE, evt.getItemKey())
				&& StringUtils.equals(MessageChannels.SMS.getNumber(), (rows.get(0).getNumber()))) {
			DynamicObject obj = QueryServiceHelper.queryOne(MSG_CHANNEL, "mobileappconfig", new QFilter[]{new QFilter("id", "=", rows.get(0).getPrimaryKeyValue())});
			// An empty mobileappconfig means the SMS channel is not fully configured, so the click
			// is cancelled before the enable operation starts.
			if (StringUtils.isEmpty(obj.getString("mobileappconfig"))) {
				getView().showErrorNotification(ResManager.loadKDString("短信渠道信息暂未填写完整，无法启用。", "MessageChannelPlugin_18", "bos-message-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	/**
	 * 启用、禁用后刷新List消息
	 *
	 */
	private void refresh() {
		IListView listView = (IListView) getView();
		// The selection is cleared before reloading, so no rows stay selected after the enable
		// state changes.
		listView.clearSelection();
		listView.refresh();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate entityOperation = (FormOperate) args.getSource();
		String operateKey = entityOperation.getOperateKey();
		if ("delete".equals(operateKey)) {
			ListSelectedRowCollection collection = args.getListSelectedData();
			// A single preset channel among the selected rows cancels the whole delete, including
			// the other rows.
			for (ListSelectedRow listSelectedRow : collection) {
				MessageChannels messageChannels = MessageChannels.getChannelValueOf(listSelectedRow.getNumber());
				if (messageChannels != null) {
					args.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("预置渠道不能删除。", "MessageChannelListPlugin_5", "bos-message-formplugin"));
					return;
				}
			}
		} else if ("enable".equals(operateKey)) {
			ListSelectedRowCollection listSelectedData = entityOperation.getListSelectedData();
			// get(0) needs at least one selected row, and only that first row is checked.
			ListSelectedRow listSelectedRow = listSelectedData.get(0);

            // 查询渠道的配置信息
            QFilter[] filters = new QFilter[] { new QFilter("id", "=", (Long)listSelectedRow.getPrimaryKeyValue()) };
            DynamicObjectCollection channelObjects = QueryServiceHelper
                .query("msg_channel", "id, number, mobileappconfig", filters);
            if (channelObjects != null && channelObjects.size() > 0) {
                DynamicObject msgChannel = channelObjects.get(0);
                String number = msgChannel.getString("number");
                // mobileappconfig is checked below for one channel number only. Other channels are
                // enabled even when it is empty.
                String mobileAppConfig = msgChannel.getString("mobileappconfig");
                // 校验，如果公有云企业微信的配置信息还未完成，则不允许启用
                if ("kingdee_sky".equals(number) && MessageUtils.isEmpty(mobileAppConfig)) {
                    getView().showTipNotification(ResManager.loadKDString("不能启用。公有云企业微信未完成配置，请联系企业微信管理员。", "MessageChannelPlugin_6", "bos-message-formplugin"), 3000);
                    args.setCancel(true);
                }
            }
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		// Delete needs a successful result before the caches are refreshed. Enable and disable go
		// on to enableChannel whatever the operation result.
		if ("delete".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()) {
			deleteChannel(args);
		} else if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
			enableChannel(operateKey, args);
		}
	}

	/**
	 * 启用、禁用消息后，即时根据国际语言进行提示
	 *
	 */
	private void enableChannel(String operateKey, AfterDoOperationEventArgs args) {
		FormOperate entityOperation = (FormOperate) args.getSource();
		ListSelectedRowCollection listSelectedData = entityOperation.getListSelectedData();
		// Nothing is updated or shown when the operation carries no selected rows.
		if (listSelectedData == null || listSelectedData.isEmpty()) {
			return;
		}

		boolean isEnableOperation = "enable".equals(operateKey);

		// 默认禁用操作方案
        String notification1 = ResManager.loadKDString("禁用成功。", "MessageChannelListPlugin_2", "bos-message-formplugin");
        String notification2 = ResManager.loadKDString("选中的渠道已禁用。", "MessageChannelListPlugin_4", "bos-message-formplugin");
        // 替换为启用操作方案
		if (isEnableOperation) {
            notification1 = ResManager.loadKDString("启用成功。", "MessageChannelListPlugin_1", "bos-message-formplugin");
            notification2 = ResManager.loadKDString("选中的渠道已启用。", "MessageChannelListPlugin_3", "bos-message-formplugin");
		}

        // 更新渠道的启用状态
        ListSelectedRow listSelectedRow = listSelectedData.get(0);
        // Only the first selected row's enable flag is written, even if several rows were
        // selected. The returned flag chooses between the success notification and the tip
        // notification.
        boolean isSuccess = MessageUtils.setEnable(listSelectedRow.getPrimaryKeyValue(), isEnableOperation);
        if (isSuccess) {
			if (isEnableOperation) {
				// The extra MessageUtils wrap step runs only after a successful enable, never
				// after a disable.
				MessageUtils.wrapYunzhijiaChannel(listSelectedRow.getPrimaryKeyValue(), null);
			}
			// The list is reloaded before the success message is shown, so it already displays the
			// new state.
			refresh();
            getView().showSuccessNotification(notification1);
        } else {
            getView().showTipNotification(notification2);
        }
	}

	private void deleteChannel(AfterDoOperationEventArgs args) {
		FormOperate entityOperation = (FormOperate) args.getSource();
		ListSelectedRowCollection listSelectedData = entityOperation.getListSelectedData();
		if (listSelectedData == null || listSelectedData.isEmpty()) {
			return;
		}
		for (ListSelectedRow listSelectedRow : listSelectedData) {
			String channelNumber = listSelectedRow.getNumber();
			// Both cache updates run once per deleted row. The tag key update takes no channel, so
			// it repeats for each row, while the channel cache refresh gets that row's number.
			MessageChannelUtils.updateMsgChannelTagKeyInCache();
			MsgServiceCache.refreshMsgChannelCacheInfo(channelNumber, true);
		}
	}

}
