/*
 * Form plugin for msc_pubacc records. It fills the channel drop-down with mobileApp channels from
 * msc_channel and blocks a Save whose pubaccid another record already uses. afterBindData caches
 * the bound id, beforeDoOperation runs the existence check only for a new record (empty cache) or
 * a changed id, and beforeClosed removes the cache key.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PubAccountPlugin extends AbstractFormPlugin{
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String CHANNEL = "channel";
	private static final String PUBACCID = "pubaccid";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.init();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The cached id is the baseline that beforeDoOperation compares against.
		this.getPageCache().put(PUBACCID, ((String)this.getModel().getValue(PUBACCID)).trim());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String pubAccId = ((String) this.getModel().getValue(PUBACCID)).trim();
		// Operations other than Save start as true and are never cancelled.
		boolean ret = !(args.getSource() instanceof Save);
		if(args.getSource() instanceof Save) {
			// A blank cached id means a new record, so the id must not exist yet.
			if(StringUtils.isEmpty(this.getPageCache().get(PUBACCID).trim())) {
				ret = isUniqueness(PUBACCID,ResManager.loadKDString("公众号ID", "PubAccountPlugin_0", "bos-message-formplugin"), pubAccId) ;
			} else if (StringUtils.isNotEmpty(this.getPageCache().get(PUBACCID).trim())) {
				// When editing, an unchanged id skips the query, so the record does not clash with
				// its own row.
				if(!pubAccId.equals(this.getPageCache().get(PUBACCID))) {
					ret = isUniqueness(PUBACCID,ResManager.loadKDString("公众号ID", "PubAccountPlugin_0", "bos-message-formplugin"), pubAccId) ;
				} else {
					ret = true;
				}
			}
		}
		if(!ret) {
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		this.getPageCache().remove(PUBACCID);
	}

	private void init() {
		QFilter categoryFilter = new QFilter("category", "=", "mobileApp");
		QFilter[] filters = { categoryFilter };
		ORM orm = ORM.create();
		orm.hint().setLoadMultiLang(true);
		DynamicObjectCollection dys = orm.query("msc_channel", "id, name, category", filters);
		
		DynamicObject[] channelObjects = dys.toArray(new DynamicObject[dys.size()]);
		List<ComboItem> channels = new ArrayList<>(channelObjects.length);
		for (DynamicObject channelObj : channelObjects) {
			Long id = (Long) channelObj.get(ID);
			// Only the name in the current language is kept in each combo item.
			String name = ((OrmLocaleValue)channelObj.get(NAME)).getLocaleValue();
			channels.add(new ComboItem(new LocaleString(name), String.valueOf(id)));
		}
		if (!channels.isEmpty()) {
			((ComboEdit)this.getControl(CHANNEL)).setComboItems(channels);
		}
	}

	private boolean isUniqueness(String field, String label, String value) {
		QFilter existFilter = new QFilter(field, "=", value);
		QFilter[] filters = { existFilter };
		// Any msc_pubacc row with an equal value blocks the Save; the label fills the %s of the
		// error message.
		if (QueryServiceHelper.exists("msc_pubacc", filters)) {
			this.getView()
					.showErrorNotification(
							String.format(ResManager.loadKDString("该%s已存在",
									"PubAccountPlugin_1", "bos-message-formplugin"),
									label));
			return false;
		}
		return true;
	}

}
