/*
 * Form plugin for msg_type records. It fills the channel and category drop-downs when data is
 * bound, checks that number and name are valid and unique before Save, and after a successful Save
 * reloads the record, tidies its comma-separated channel list, syncs the matching msg_menuconfig
 * row and writes an operation log. afterBindData caches the bound number and name, and
 * beforeDoOperation compares the form against them to tell a new record (empty cache) from an
 * edit. init caches the enabled channel ids, and removeChannelInMsgType reads them before every
 * operation. pageRelease clears these cache keys.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageTypePlugin extends AbstractFormPlugin {
	private static final String ID = "id";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String CATEGORY = "category";
	private static final String CHANNELS = "channels";
	/**
	 * Page cache key for the value of the first item in the channel drop-down; it is set only when
	 * init finds at least one channel.
	 */
	private static final String DEFCHANNEL = "defChannel";
	
	private static final String CHANNELNAME = "channelname";
	private static final String MSG_TYPE="msg_type";
	// 启用的渠道ID
	private static final String ENABLECHANNELIDS = "enableChannelIds";
	private static final String NEWSMSID = "2266146719782198272";
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.init();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// These cached values are the baseline for beforeDoOperation; for a new record both are
		// blank, which selects the full uniqueness check.
		this.getPageCache().put(NUMBER, ((String)this.getModel().getValue(NUMBER)).trim());
		this.getPageCache().put(NAME, ((OrmLocaleValue)this.getModel().getValue(NAME)).toString());
		// In edit status the number field is locked, so an existing record keeps its code.
		if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setEnable(Boolean.FALSE, new String[] { NUMBER });
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[] { NUMBER });
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Channels are filtered down to enabled ones before any operation, not only before Save.
		removeChannelInMsgType();
		String number = ((String) this.getModel().getValue(NUMBER)).trim();
		String name = ((OrmLocaleValue) this.getModel().getValue(NAME) ).toString();
		boolean ret = false;
		// Only Save is validated; other operations skip this block and are never cancelled here.
		if(args.getSource() instanceof Save) {
			if(StringUtils.isEmpty(name)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入当前语种的名称。", "MessageTypePlugin_11", "bos-message-formplugin"));
			} else if(StringUtils.isEmpty(this.getPageCache().get(NUMBER).trim()) && StringUtils.isEmpty(this.getPageCache().get(NAME))) {
				ret = isSpecialCharacter(number,name)
						&& isUniqueness(NUMBER,ResManager.loadKDString("编码", "MessageTypePlugin_0", "bos-message-formplugin"), number) 
						&& isUniqueness(NAME,ResManager.loadKDString("名称", "MessageTypePlugin_1", "bos-message-formplugin"), name);
			} else if (StringUtils.isNotEmpty(this.getPageCache().get(NUMBER).trim())
					&&  StringUtils.isNotEmpty(this.getPageCache().get(NAME))) {// 此处代表用户点击了修改
				// Each check runs only when its field differs from the cached value. The name
				// branch below sets ret in both of its cases, so an unchanged name gives true. If
				// only one of the two cached values is blank, neither branch runs, ret stays false
				// and the Save is cancelled.
				if(!number.equals(this.getPageCache().get(NUMBER))) {
					ret = isSpecialCharacter(number,name)
							&& isUniqueness(NUMBER,ResManager.loadKDString("编码", "MessageTypePlugin_0", "bos-message-formplugin"), number);
				}
				 if(!name.equals(this.getPageCache().get(NAME))) {
					ret = isSpecialCharacter(number,name)
							&& isUniqueness(NAME,ResManager.loadKDString("名称", "MessageTypePlugin_1", "bos-message-formplugin"), name);
				} else {
					ret = true;
				}
			}
			// 判断渠道id
			String category = this.getModel().getValue(CATEGORY) instanceof String
					? ((String) this.getModel().getValue(CATEGORY)) : "";
			String channels = this.getModel().getValue(CHANNELS) instanceof String
					? ((String) this.getModel().getValue(CHANNELS)) : "";
			boolean containsNewSms = MessageChannelUtils.containsSpecificId(channels, "newshortMsg");
			// 任务类型不允许配置新短信渠道
			if (StringUtils.equals(category, "task") && containsNewSms) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("任务类型不支持配置新短信渠道。", "MessageTypePlugin_18", "bos-message-formplugin"));
				ret = false;
			}
			// The failing check has already shown its own notification, so cancelling is all that
			// is left to do.
			if(!ret) {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if (args.getSource() instanceof Save) {
			Map<Object, String> map = args.getOperationResult().getBillNos();
			// Only the first key of the bill-number map is used. A key of "0" is logged as an add
			// and any other key as a modify.
			Object pkid = map.entrySet().iterator().next().getKey();
			boolean isAdd = Boolean.TRUE;
			if (!"0".equalsIgnoreCase(String.valueOf(pkid))) {
				isAdd = Boolean.FALSE;
			}
			// 操作名称
			String addName = ResManager.getLocaleString("新增保存", "MessageTypePlugin_12", "bos-message-formplugin").getLocaleValue_zh_CN();
			String updateName = ResManager.getLocaleString("修改保存", "MessageTypePlugin_13", "bos-message-formplugin").getLocaleValue_zh_CN();

			if (args.getOperationResult().isSuccess()) {
				List<Object> typeIds = args.getOperationResult().getSuccessPkIds();
				// 清除对应的消息分类缓存
				MessageUtils.updateChannelsOfTypeInCache(typeIds.get(0));

				// The saved row is reloaded so that the channel tidy-up and the menu sync work on
				// stored values, not on the form model.
				DynamicObject messageTypeDO = BusinessDataServiceHelper.loadSingle(typeIds.get(0), MSG_TYPE);
				updateMsgConfig(messageTypeDO);

				// Blank items are dropped. For example, ",101,,102" splits into "", "101", "",
				// "102" and is rebuilt as "101,102". The trailing comma is cut only when something
				// was appended.
				String[] channelIdsArray = messageTypeDO.getString(CHANNELS).split(",");
				StringBuilder sb = new StringBuilder();
				// The cached number is blank only when the form opened for a new record, so only
				// then does modifydate get the creation date.
				String number = this.getPageCache().get(NUMBER);
				for(int i = 0 ; i < channelIdsArray.length; i++) {
					String id = channelIdsArray[i];
					if(StringUtils.isNotBlank(id)){
						sb.append(id).append(',');
					}
				}
				String formatchannelIds = sb.toString();
				if (StringUtils.isNotBlank(formatchannelIds)) {
					formatchannelIds = formatchannelIds.substring(0, formatchannelIds.length() - 1);						
				}
				// 新增时修改日期取创建日期
				if(StringUtils.isBlank(number)) {
					messageTypeDO.set("modifydate",messageTypeDO.getDate("createdate"));
				}
				messageTypeDO.set("channels", formatchannelIds);
				
				// A second save stores the cleaned channel string and the adjusted modifydate on
				// the reloaded row.
				SaveServiceHelper.save(new DynamicObject[] {messageTypeDO});
				if (isAdd) {
					MessageUtils.addOperateLog(MSG_TYPE, "new", addName, 
					new MultiLangEnumBridge("%s保存成功","MessageTypePlugin_14", "bos-message-formplugin"),this.getModel().getValue(NUMBER));
				} else {
					MessageUtils.addOperateLog(MSG_TYPE, "modify", updateName,
							new MultiLangEnumBridge("%s修改成功","MessageTypePlugin_15", "bos-message-formplugin"),this.getModel().getValue(NUMBER));
				}
				
			} else {
				// A failed Save is logged too, with the same add/modify split as above.
				if (isAdd) {
					MessageUtils.addOperateLog(MSG_TYPE, "new", addName, 
							new MultiLangEnumBridge("%s保存失败","MessageTypePlugin_16", "bos-message-formplugin"),this.getModel().getValue(NUMBER));
				} else {
					MessageUtils.addOperateLog(MSG_TYPE, "modify", updateName,
							new MultiLangEnumBridge("%s修改失败","MessageTypePlugin_17", "bos-message-formplugin"),this.getModel().getValue(NUMBER));
				}
			}
		}
	}
	
	/**
	 * 每次消息分类信息修改后更新表msg_menuconfig对应关系
	 */
	private void updateMsgConfig(DynamicObject messageTypeDO) {
		//先清除菜单配置缓存
		MsgServiceCacheHelper.removeMenuConfigCache();
		// 任务类型不维护菜单配置
		if("task".equals(messageTypeDO.get(NUMBER))) {
			return;
		}
		// Menu configs are matched by number, and only the first match is compared and updated.
		DynamicObject[] msgConfigs = BusinessDataServiceHelper.load("msg_menuconfig", "id,number,name", new QFilter[]{new QFilter(NUMBER, "=", messageTypeDO.get(NUMBER))});
		//如果已存在msgtype的number对应的配置
		if (msgConfigs != null && msgConfigs.length != 0) {
			//如果msgtype修改了name，则更新配置中的name
			if (!messageTypeDO.getString(NAME).isEmpty() && !messageTypeDO.getString(NAME).equals(msgConfigs[0].getString(NAME))) {
				msgConfigs[0].set(NAME, messageTypeDO.get(NAME));
				SaveServiceHelper.update(msgConfigs);
			}
		} else {
			// With no config for this number yet, a new one is created, linked through msgtypeid,
			// shown in both the message center and the personal center, with category "message".
			DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("msg_menuconfig");
			dObject.set("msgtypeid", messageTypeDO.getLong("id"));
			dObject.set(NUMBER, messageTypeDO.get(NUMBER));
			dObject.set(NAME, messageTypeDO.get(NAME));
			dObject.set("msgcentershow",true);
			dObject.set("personalcentershow",true);
			dObject.set("category","message");
			SaveServiceHelper.save(dObject.getDataEntityType(), new DynamicObject[]{dObject});
		}

	}

	/**
	 * 页面释放时清除缓存
	 */
	public void pageRelease(EventObject e) {
		this.getPageCache().remove(NUMBER);
		this.getPageCache().remove(NAME);
		this.getPageCache().remove(ENABLECHANNELIDS);
	}

	private void init() {
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] filters = { enableFilter };
		ORM orm = ORM.create();
		orm.hint().setLoadMultiLang(true);
		// Only enabled msg_channel rows are read, with all their language names loaded so the
		// fallback below can work.
		DynamicObjectCollection channelObjects = orm.query("msg_channel", "id, number, name", filters);
		
		
		List<ComboItem> channels = new ArrayList<>(channelObjects.size());
		List<String> enableChannelIds = new ArrayList<>(channelObjects.size());
		String lang = RequestContext.get().getLang().toString();
		String category = this.getModel().getValue(CATEGORY) instanceof String ? (String) this.getModel().getValue(CATEGORY) : "";
		for (DynamicObject channelObj : channelObjects) {
			//去除系统公告渠道
			if(StringUtils.equalsIgnoreCase(MessageChannels.SYSNOTICE.getNumber(),channelObj.getString("number"))) {
				continue;
			}
			Long id = channelObj.getLong(ID);
			LocaleString name = MessageMultilangageUtils.swithLocaleStringFromOrm(channelObj.getLocaleString(NAME));
			// When the channel has no name in the session language, the "GLang" entry is copied
			// into that language.
			if(null==name.get(lang)){
				name.setItem(lang, name.get("GLang"));
			}
			channels.add(new ComboItem(name, String.valueOf(id)));
			enableChannelIds.add(String.valueOf(id));
		}
		// With no enabled channels, the combo items, DEFCHANNEL and ENABLECHANNELIDS stay unset,
		// and removeChannelInMsgType will later clear the channels field.
		if (!channels.isEmpty()) {
			((MulComboEdit) this.getControl(CHANNELS)).setComboItems(channels);
			this.getPageCache().put(DEFCHANNEL, channels.get(0).getValue());
			this.getPageCache().put(ENABLECHANNELIDS, SerializationUtils.toJsonString(enableChannelIds));
		}
		String originalChannel = (String) this.getModel().getValue(CHANNELS);
		if (MessageUtils.isNotEmpty(originalChannel)) {
			String[] originalChannelArray = originalChannel.split(",");
			List<String> oc = Arrays.stream(originalChannelArray).collect(Collectors.toList());
			// For example, a stored "1,2,3" with enabled ids [1,3] is shown as "1,3".
			oc.retainAll(enableChannelIds);// 去掉未启用的渠道
			this.getModel().setValue(CHANNELS, String.join(",", oc));
		}
		boolean ispreinsdata = (boolean) this.getModel().getValue("ispreinsdata");
		// Non-preset records and new ones can only choose "notice" or "message"; for other records
		// the control's own items are left as they are.
		if(!ispreinsdata || OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			List<ComboItem> categoryComboItems = new ArrayList<>();
			categoryComboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("警告通知", "MessageTypePlugin_9", "bos-message-formplugin")),
					"notice"));
			categoryComboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("普通消息", "MessageTypePlugin_10", "bos-message-formplugin")),
					"message"));
			((ComboEdit) this.getControl(CATEGORY)).setComboItems(categoryComboItems);
			
		} 
		if(ispreinsdata) {
			// 此类型为预置类型，不可编辑单据类型和描述
			this.getView().setEnable(Boolean.FALSE, new String[] { CATEGORY,"desc"});
		}
	}

	/**
	 * 编码只能由字母、数字、下划线组成
	 */
	private boolean isSpecialCharacter(String number, String name) {
		StringBuilder sb = new StringBuilder();
		// \w allows only ASCII letters, digits and underscores, so "order_01" passes and
		// "order-01" fails. An empty number is not tested and passes.
		if (StringUtils.isNotEmpty(number) && !PluginUtil.matchPattern("^[\\w]+$", number)) {
			sb.append(ResManager.loadKDString("“编码”应使用字母、数字、下划线的组合方式。", "MessageTypePlugin_5", "bos-message-formplugin"));
		}
		if (sb.length() > 0) {
			this.getView().showTipNotification(sb.toString());
			return false;
		}
		return true;
	}

	private boolean isUniqueness(String field, String label, String value) {
		// Checks for an exact match on a single msg_type field; the label fills the %s of the
		// message.
		if (QueryServiceHelper.exists(MSG_TYPE, new QFilter(field, "=", value).toArray())) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已存在，请修改。",
					"MessageTypePlugin_7", "bos-message-formplugin"), label));
			return false;
		}
		return true;
	}

	/**
	 * Keeps only enabled channel ids. For example, with enabled ["11","12"] the value "11,13,,12"
	 * becomes "11,12". If nothing is left, or nothing was cached, the field is set to null.
	 */
	private void removeChannelInMsgType() {
		String enableChannelIdsStr = this.getPageCache().get(ENABLECHANNELIDS);
		if (MessageUtils.isEmpty(enableChannelIdsStr)) {
			this.getModel().setValue(CHANNELS, null);
		} else {
			List<String> enableChannelIds = SerializationUtils.fromJsonString(enableChannelIdsStr, List.class);
			StringBuilder channelIds = new StringBuilder();
			if (this.getModel().getValue(CHANNELS) != null) {
				String[] channels = ((String) this.getModel().getValue(CHANNELS)).split(",");
				for (String channelId : channels) {
					if (MessageUtils.isNotEmpty(channelId) && enableChannelIds.contains(channelId)) {
						channelIds.append(channelId).append(",");
					}
				}
			}
			if (MessageUtils.isNotEmptyString(channelIds)) {
				String chan = channelIds.toString();
				chan = chan.endsWith(",") ? chan.substring(0, chan.length() - 1) : chan;
				this.getModel().setValue(CHANNELS, chan);
			} else {
				this.getModel().setValue(CHANNELS, null);
			}
		}

	}
}
