/*
 * Edits the msg_menuconfig menu records in two grids: menus whose category is "task" go in
 * entryentity1, and all other menus go in entryentity2. initData loads the records, fills both
 * grids, and locks or forces cells according to each menu's number. propertyChanged keeps the
 * dependent checkboxes consistent while the user edits. The OK button checks name lengths, copies
 * the grid values onto freshly loaded records matched by number, saves them and clears the menu
 * cache. The selected tab key is kept in the page cache, and it decides which grid's change rules
 * propertyChanged applies.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.menuconfig.MessageMenuConfigEnum;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registers itself as the tab listener so that it can record which tab is active.
 */
public class WorkFlowMessageCenterMenuPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final String ID = "id";
    /**
     * Field keys ending in 1 belong to the task grid (entryentity1), and those ending in 2 belong
     * to the message grid (entryentity2).
     */
    private static final String NUMBER1 = "typenumber1";
    private static final String NAME1 = "typename1";
    private static final String PERSONALCENTERSHOW1 = "personalshow1";
    private static final String MSGCENTERSHOW1 = "msgshow1";
    private static final String NUMBER2 = "typenumber2";
    private static final String NAME2 = "typename2";
    private static final String PERSONALCENTERSHOW2 = "personalshow2";
    private static final String MSGCENTERSHOW2 = "msgshow2";

    private static final String ENTRYENTITY1 = "entryentity1";
    private static final String ENTRYENTITY2 = "entryentity2";
    private static final String BTNOK = "btnok";
    private static final String BTNREFRESH = "btnrefresh";
    private static final String BTNINSERT = "btninsert";
    /**
     * Page-cache key holding the selected tab key; propertyChanged treats any value other than
     * "task" as the message tab.
     */
    private static final String TABPAGEKEY = "tabpagekey";
    private static final String TABAP = "tabap";
    private static final String TYPE_TASK = "task";
    private static final String TYPE_MESSAGE = "message";
    /**
     * Only these menus keep an editable name cell. Every other row's name is disabled, and its
     * length is not checked on save.
     */
    private static final String[] enableEditNameMenu = {MessageMenuConfigEnum.TOAPPLYNEW.getNumber(), MessageMenuConfigEnum.APPLYEDNEW.getNumber()};
    /**
     * Task menus whose message-center flag is locked and forced to true.
     */
    private static final String[] disableEditMsgCenterShowMenu = {MessageMenuConfigEnum.TOHANDLE.getNumber(), MessageMenuConfigEnum.HANDLED.getNumber()};
    /**
     * The only task menu whose personal-center flag stays editable; every other task row has that
     * flag locked and forced to false.
     */
    private static final List<String> enableEditPersonlCenterShowMenu = Collections.singletonList(MessageMenuConfigEnum.TOHANDLE.getNumber());
    // Menus that cannot both be shown in the message center: showing one hides the other
    private static final Map<String, String> repelEditShowMenu = new HashMap<String, String>() {
        {
            // The pairs are entered in both directions, so a lookup from either member of a pair
            // finds the other.
            put(MessageMenuConfigEnum.TOAPPLY.getNumber(), MessageMenuConfigEnum.TOAPPLYNEW.getNumber());
            put(MessageMenuConfigEnum.APPLYED.getNumber(), MessageMenuConfigEnum.APPLYEDNEW.getNumber());
            put(MessageMenuConfigEnum.TOAPPLYNEW.getNumber(), MessageMenuConfigEnum.TOAPPLY.getNumber());
            put(MessageMenuConfigEnum.APPLYEDNEW.getNumber(), MessageMenuConfigEnum.APPLYED.getNumber());
        }
    };


    /**
     * Character limit for zh_CN and zh_TW names; isNameBeyondMax allows twice this (40) for every
     * other language.
     */
    private static final int MAX_NAME = 20;


    @Override
    public void afterCreateNewData(EventObject evt) {
        // Fills both grids when the form's data is first created.
        initData();
    }

    private void saveData(List<DynamicObject> dynamicObjects) {
        // Skips the save call entirely when no record matched a grid row.
        if (dynamicObjects.size() > 0) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }

    /**
     * Rebuilds both grids from the stored records and then applies the per-row locks and
     * dependent-flag rules.
     */
    private void initData() {
        String tabPageKey = this.getPageCache().get(TABPAGEKEY);
        // Defaults to the task tab when nothing is cached yet, so that propertyChanged applies the
        // task rules on first open.
        if (StringUtils.isEmpty(tabPageKey)) {
            tabPageKey = TYPE_TASK;
            this.getPageCache().put(TABPAGEKEY, tabPageKey);
        }

        ORM orm = ORM.create();
        // Loads every language value of multilingual fields, so that getLocaleString("name")
        // returns them for wrapLocalString.
        orm.hint().setLoadMultiLang(true);

        // Sorting by id keeps the row order stable across refreshes, and initRepelShow depends on
        // that order.
        DynamicObjectCollection dys = orm.query("msg_menuconfig", "id,number,name,msgcentershow,personalcentershow,category", null, "id asc");
        DynamicObject[] menuConfigObjects = dys.toArray(new DynamicObject[dys.size()]);

        List<DynamicObject> taskMenus = new ArrayList<>();
        List<DynamicObject> messageMenus = new ArrayList<>();
        for (DynamicObject menu : menuConfigObjects) {
            if (TYPE_TASK.equals(menu.getString("category"))) {
                taskMenus.add(menu);
            } else {
                messageMenus.add(menu);
            }
        }
        // A grid is cleared and rebuilt only when its category has records; with none, the rows
        // already in the grid stay as they are.
        if (!taskMenus.isEmpty()) {
            this.getModel().deleteEntryData(ENTRYENTITY1);
            // Creates all rows first and then fills them by index, so row i matches list position
            // i.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY1, taskMenus.size());
            for (int i = 0; i < taskMenus.size(); i++) {
                DynamicObject entity = taskMenus.get(i);
                this.getModel().setValue(NUMBER1, entity.get("number"), i);
                ILocaleString name = wrapLocalString(entity.getLocaleString("name"));
                this.getModel().setValue(NAME1, name, i);
                this.getModel().setValue(MSGCENTERSHOW1, entity.get("msgcentershow"), i);
                this.getModel().setValue(PERSONALCENTERSHOW1, entity.get("personalcentershow"), i);
                // Runs after the stored values are set because it may override them, for example
                // forcing the message-center flag to true.
                initTaskEnableColumn(entity.getString("number"), i);
                // The scan only finds partner rows already filled by earlier iterations. If a pair
                // such as TOAPPLY (row 0) and TOAPPLYNEW (row 1) are both stored as shown, row 1
                // clears row 0's flag, so the later row in id order wins.
                initRepelShow(entity.getBoolean("msgcentershow"), entity.getString("number"));

            }
        }
        if (!messageMenus.isEmpty()) {
            this.getModel().deleteEntryData(ENTRYENTITY2);
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY2, messageMenus.size());
            for (int i = 0; i < messageMenus.size(); i++) {
                DynamicObject entity = messageMenus.get(i);
                this.getModel().setValue(NUMBER2, entity.get("number"), i);
                ILocaleString name = wrapLocalString(entity.getLocaleString("name"));
                this.getModel().setValue(NAME2, name, i);
                this.getModel().setValue(MSGCENTERSHOW2, entity.get("msgcentershow"), i);
                this.getModel().setValue(PERSONALCENTERSHOW2, entity.get("personalcentershow"), i);
                initMessageEnableColumn(entity.getString("number"), i);
                // A row stored with the message-center flag off has its personal-center flag
                // disabled and cleared.
                initPersonalCenterShow(entity.getBoolean("msgcentershow"), i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (TYPE_TASK.equals(this.getPageCache().get(TABPAGEKEY))) {
            if (MSGCENTERSHOW1.equals(propertyName)) {
                ChangeData[] changeData = e.getChangeSet();
                boolean newValue = (boolean) changeData[0].getNewValue();
                DynamicObject changeObj = changeData[0].getDataEntity();
                // Uses the changed row's menu number to find and switch off its paired row.
                initRepelShow(newValue, changeObj.getString(NUMBER1));
            }
        } else {
            if (MSGCENTERSHOW2.equals(propertyName)) {
                ChangeData[] changeData = e.getChangeSet();
                boolean newValue = (boolean) changeData[0].getNewValue();
                // On the message grid the rule is per row, so only the row index is needed.
                int rowIndex = changeData[0].getRowIndex();
                initPersonalCenterShow(newValue, rowIndex);
            }
        }
    }

    /**
     * Applies the fixed locks for one task row based on its menu number; it must run after the
     * row's values are set so that the forced values stick.
     */
    private void initTaskEnableColumn(String number, int rowIndex) {
        if (!Arrays.asList(enableEditNameMenu).contains(number)) {
            this.getView().setEnable(false, rowIndex, NAME1);
        }
        if (Arrays.asList(disableEditMsgCenterShowMenu).contains(number)) {
            this.getView().setEnable(false, rowIndex, MSGCENTERSHOW1);
            // Forcing true here means the saved value for these menus is always true.
            this.getModel().setValue(MSGCENTERSHOW1, true, rowIndex);
        }
        if (!enableEditPersonlCenterShowMenu.contains(number)) {
            this.getView().setEnable(false, rowIndex, PERSONALCENTERSHOW1);
            this.getModel().setValue(PERSONALCENTERSHOW1, false, rowIndex);
        }
    }

    private void initMessageEnableColumn(String number, int rowIndex) {
        // The message grid has only the name lock; its flags follow initPersonalCenterShow
        // instead.
        if (!Arrays.asList(enableEditNameMenu).contains(number)) {
            this.getView().setEnable(false, rowIndex, NAME2);
        }
    }

    /**
     * Switching the message-center flag on re-enables the personal-center cell but does not
     * restore its earlier value, which stays false.
     */
    private void initPersonalCenterShow(boolean msgCenterShow, int rowIndex) {
        if (!msgCenterShow) {
            this.getView().setEnable(false, rowIndex, PERSONALCENTERSHOW2);
            this.getModel().setValue(PERSONALCENTERSHOW2, false, rowIndex);
        } else {
            this.getView().setEnable(true, rowIndex, PERSONALCENTERSHOW2);
        }
    }

    private void initRepelShow(boolean msgCenterShow, String number) {
        // Acts only when a flag is switched on; switching one off leaves its partner untouched.
        // Example: turning on TOAPPLY sets the TOAPPLYNEW row's msgshow1 to false and stops at
        // that first match.
        if (msgCenterShow) {
            String repelNumber = repelEditShowMenu.get(number);
            // Menus without a partner in repelEditShowMenu need no change.
            if (StringUtils.isEmpty(repelNumber)) return;

            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY1);
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                if (repelNumber.equals(dynamicObject.getString(NUMBER1))) {
                    this.getModel().setValue(MSGCENTERSHOW1, false, i);
                    return;
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK and refresh buttons get click listeners here, along with the tab's select
        // listener.
        Button updateSave = this.getControl(BTNOK);
        updateSave.addClickListener(this);

        Button refresh = this.getControl(BTNREFRESH);
        refresh.addClickListener(this);

        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);

    }

    /**
     * Returns true as soon as any one language value exceeds its limit. Example: a 41-character
     * en_US name exceeds 40 and returns true, and a 21-character zh_CN name exceeds 20 and returns
     * true.
     */
    private boolean isNameBeyondMax(ILocaleString name) {
        boolean isNameBeyondMax = false;
        Set<Map.Entry<String, String>> entries = name.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            int max = !key.equalsIgnoreCase(Lang.zh_CN.toString()) && !key.equalsIgnoreCase(Lang.zh_TW.toString()) ? MAX_NAME * 2 : MAX_NAME;
            if (value.length() > max) {
                isNameBeyondMax = true;
                break;
            }
        }
        return isNameBeyondMax;
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTNOK.equals(key)) {
            // Any exception thrown during validation or saving is swallowed and shown only as a
            // failure tip.
            try {
                DynamicObjectCollection dynamicObjects1 = this.getModel().getEntryEntity(ENTRYENTITY1);
                boolean isNameBeyondMax = false;
                for (DynamicObject taskObject : dynamicObjects1) {
                    String number = taskObject.getString(NUMBER1);
                    // Only the rows whose name is editable have their name length checked; every
                    // other task row is skipped.
                    if (!Arrays.asList(enableEditNameMenu).contains(number)) continue;
                    ILocaleString name = taskObject.getLocaleString(NAME1);
                    isNameBeyondMax = isNameBeyondMax(name);
                    if (isNameBeyondMax) break;
                }
                // One over-long name blocks the whole save, and the grids stay as they are.
                if (isNameBeyondMax) {
                    this.getView().showErrorNotification(ResManager.loadKDString("菜单名称超长，请重新调整名称。", "WorkFlowMessageCenterMenuListPlugin_5", "bos-message-formplugin"));
                    return;
                }
                DynamicObjectCollection dynamicObjects2 = this.getModel().getEntryEntity(ENTRYENTITY2);
                // Saves only when at least one grid has rows.
                if (dynamicObjects1 != null && dynamicObjects1.size() > 0 ||
                        dynamicObjects2 != null && dynamicObjects2.size() > 0) {
                    // Loads every menu record with no filter, then keeps only the records that
                    // match a grid row by number; records with no matching row are not saved.
                    DynamicObject[] configs = BusinessDataServiceHelper.load("msg_menuconfig", "id,number,name,msgcentershow,personalcentershow", null);
                    List<DynamicObject> dynamicObjes = new ArrayList<>();
                    for (int i = 0; i < configs.length; i++) {

                        for (DynamicObject object : dynamicObjects1) {
                            // The inner break stops at the first row with the same number, so each
                            // grid updates a record at most once.
                            if (!configs[i].get("number").equals(object.get(NUMBER1))) continue;
                            configs[i].set("number", object.get(NUMBER1));
                            configs[i].set("name", object.get(NAME1));
                            configs[i].set("msgcentershow", object.getBoolean(MSGCENTERSHOW1));
                            configs[i].set("personalcentershow", object.getBoolean(PERSONALCENTERSHOW1));
                            dynamicObjes.add(configs[i]);
                            break;
                        }
                        for (DynamicObject object : dynamicObjects2) {
                            if (!configs[i].get("number").equals(object.get(NUMBER2))) continue;
                            configs[i].set("number", object.get(NUMBER2));
                            configs[i].set("name", object.get(NAME2));
                            configs[i].set("msgcentershow", object.getBoolean(MSGCENTERSHOW2));
                            configs[i].set("personalcentershow", object.getBoolean(PERSONALCENTERSHOW2));
                            dynamicObjes.add(configs[i]);
                            break;
                        }
                    }
                    saveData(dynamicObjes);
                    // The cached menu configuration is dropped after the save, so later reads load
                    // the new values.
                    MsgServiceCacheHelper.removeMenuConfigCache();

                    this.getView().showSuccessNotification(ResManager.loadKDString("修改成功", "WorkFlowMessageCenterMenuListPlugin_4", "bos-message-formplugin"));
                }
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("修改失败", "WorkFlowMessageCenterMenuListPlugin_3", "bos-message-formplugin"));
            }
        } else {
            if (BTNREFRESH.equals(key)) {
                // Refresh reloads from storage and discards any unsaved edits in both grids.
                initData();
            }
        }
    }

    /**
     * Builds a name holding one entry per supported language. A language missing from the source
     * takes the "GLang" value, so for example a record with only GLang and zh_CN gives that GLang
     * text to every other supported language.
     */
    private ILocaleString wrapLocalString(ILocaleString source) {
        ILocaleString localeString = new LocaleString();
        for (Lang lang : MessageMultilangageUtils.getSupportLangs()) {
            localeString.put(lang.name(), source.containsKey(lang.name()) ? source.get(lang.name()) : source.get("GLang"));
        }
        return localeString;
    }

    /**
     * Records the newly selected tab key so that propertyChanged knows which grid's rules to
     * apply.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String subTabKey = tabSelectEvent.getTabKey();
        this.getPageCache().put(TABPAGEKEY, subTabKey);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Removes the tab key so it does not outlive the page.
        this.getPageCache().remove(TABPAGEKEY);

    }
}
