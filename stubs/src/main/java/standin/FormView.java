// Stand-in for the host platform: the form runtime. Opening a form creates its model and view and the plug-ins its
// metadata names, and fires their events; the methods below the IFormView part are what a user does on the form.
// The view records what a user would see (and hands it to the console's sink).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.OperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    /** The open forms, the newest (the one the user works in) last. */
    public static final List<FormView> OPEN = new ArrayList<>();
    /** Where what the views show goes as well (the console prints it). */
    public static Consumer<String> sink = text -> { };

    protected final Metadata meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    /** What this form showed, in order. */
    public final List<String> shown = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private OperationStatus status;
    private boolean closed;

    protected FormView(FormShowParameter param, FormView parent, boolean list) {
        this.meta = Metadata.get(param.getFormId());
        this.param = param;
        this.parent = parent;
        this.status = param.getStatus();
        for (String name : meta.getPlugins(list)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        OPEN.add(this);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** Opens a form for a new record, or for the stored record pk. */
    public static FormView open(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getCustomParams().putAll(params);
        param.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return start(param, pk, null);
    }

    static FormView start(FormShowParameter param, Object pk, FormView parent) {
        Metadata meta = Metadata.get(param.getFormId());
        DynamicObject data = pk == null ? meta.getType().create() : Store.get(meta.getEntity(), pk);
        if (data == null) {
            throw new KDBizException("no record " + pk + " in " + meta.getEntity());
        }
        FormView view = new FormView(param, parent, false);
        view.show("opened" + (pk == null ? "" : " record " + pk) + (param.getCaption() == null ? "" : " \"" + param.getCaption() + "\"")
            + (param.getCustomParams().isEmpty() ? "" : " with " + text(param.getCustomParams())));
        view.model = new DataModel(view, meta.getType(), data);
        EventObject e = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(e));
        if (pk == null) {
            view.plugins.forEach(p -> p.afterCreateNewData(e));
        }
        view.bind();
        return view;
    }

    private void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** The form the user works in. */
    public static FormView current() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return OPEN.get(OPEN.size() - 1);
    }

    public void show(String text) {
        shown.add(text);
        sink.accept("[" + meta.getId() + "] " + text);
    }

    public boolean showed(String text) {
        return shown.stream().anyMatch(s -> s.contains(text));
    }

    void fireChanged(IDataEntityProperty property, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {change});
        new ArrayList<>(plugins).forEach(p -> p.propertyChanged(args));
    }

    // ---- IFormView ----

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        String k = key.toLowerCase();
        Control control = controls.get(k);
        if (control == null) {
            control = createControl(k);
            if (control != null) {
                controls.put(k, control);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String kind = meta.getControlKind(key);
        if (kind != null) {
            switch (kind) {
                case "button": return new Button(key, this);
                case "label": return new Label(key, this);
                case "tab": return new Tab(key, this);
                case "richtext": return new RichTextEditor(key, this);
                case "entrygrid": return new EntryGrid(key, this);
                default: return new Control(key, this);
            }
        }
        if (meta.getType().getEntry(key) != null) {
            return new EntryGrid(key, this);
        }
        FieldProp field = model == null ? meta.getType().getField(key) : model.findField(key);
        if (field != null) {
            switch (field.getType()) {
                case "combo": return new ComboEdit(key, this);
                case "mulcombo": return new MulComboEdit(key, this);
                case "basedata": case "mulbasedata": return new BasedataEdit(key, this);
                default: return new TextEdit(key, this);
            }
        }
        return meta.getItemOperation(this instanceof kd.bos.mvc.list.ListView, key) != null ? new Control(key, this) : null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public void batchRemove(List<String> keys) {
                keys.forEach(cache::remove);
            }
        };
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        plugins.forEach(p -> p.pageRelease(e));
        OPEN.remove(this);
        show("closed");
        if (param.getCloseCallBack() != null && parent != null) {
            param.getCloseCallBack().getPlugin().closedCallBack(
                new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void download(String url) {
        // The URL is only recorded as shown text; nothing is fetched, whereas the platform has the
        // client download the file at that URL.
        show("download " + url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        show("returns " + text(data));
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in shows every action at once
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, data) -> show("client action " + action + " " + text(data));
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        show("status " + status);
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setEnable(Boolean enabledValue, String... keys) {
        change(enabled, enabledValue, "enabled", "disabled", keys);
    }

    @Override
    public void setEnable(Boolean enabledValue, int rowIndex, String... keys) {
        String[] rowKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rowKeys[i] = keys[i] + "#" + rowIndex;
        }
        change(enabled, enabledValue, "enabled", "disabled", rowKeys);
    }

    @Override
    public void setVisible(Boolean visibleValue, String... keys) {
        change(visible, visibleValue, "shows", "hides", keys);
    }

    private void change(Map<String, Boolean> states, Boolean value, String on, String off, String... keys) {
        List<String> changed = new ArrayList<>();
        for (String key : keys) {
            Boolean before = states.put(key.toLowerCase(), value);
            if (before == null ? !value : !before.equals(value)) {
                changed.add(key);
            }
        }
        if (!changed.isEmpty()) {
            show((value ? on : off) + " " + String.join(", ", changed));
        }
    }

    /** Whether a control (or "key#row" for a row's cell) is visible; every control starts visible. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), true);
    }

    /** Whether a control (or "key#row" for a row's cell) is enabled; every control starts enabled. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), true);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        show("confirm (" + options + "): " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentFormId(meta.getId());
        show("opens " + parameter.getFormId() + (parameter.getOpenStyle().getShowType() == null ? ""
            : " (" + parameter.getOpenStyle().getShowType() + ")"));
        start(parameter, null, this);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // The duration argument is dropped here and the notice is only recorded, whereas the
        // platform uses it to set how long the success notice stays on screen.
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration argument is dropped here and the tip is only recorded, whereas the platform
        // uses it to set how long the tip stays on screen.
        showTipNotification(message);
    }

    // ---- what a user does ----

    /** The child forms this form opened, the newest last. */
    public List<FormView> getChildren() {
        return children;
    }

    public String getFormId() {
        return meta.getId();
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Types a value into a field (or a row's cell), or the text of a rich-text editor. */
    public void set(String key, Object value, int row) {
        if (status == OperationStatus.VIEW) {
            show("read-only: " + key + " not changed");
            return;
        }
        Control control = getControl(key);
        if (control instanceof RichTextEditor) {
            ((RichTextEditor) control).setText(value == null ? null : String.valueOf(value));
        } else {
            model.setValue(key, value, row);
        }
    }

    public void set(String key, Object value) {
        set(key, value, -1);
    }

    public void click(String key) {
        Control control = control(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(control);
        listeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            show("click " + key + " cancelled");
            return;
        }
        listeners.forEach(l -> l.click(new EventObject(control)));
    }

    /** Clicks a toolbar item: beforeItemClick, itemClick, then the operation it runs. */
    public void item(String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            show("item " + key + " cancelled");
            return;
        }
        plugins.forEach(p -> p.itemClick(new ItemClickEvent(this, key)));
        String operation = meta.getItemOperation(this instanceof kd.bos.mvc.list.ListView, key);
        if (operation != null && !operation.isEmpty()) {
            op(operation);
        }
    }

    /** Runs an operation; null when a plug-in cancelled it. */
    public OperationResult op(String key) {
        String kind = meta.getOperationKind(this instanceof kd.bos.mvc.list.ListView, key);
        if (kind == null) {
            throw new IllegalArgumentException("no operation " + key + " on " + meta.getId());
        }
        ListSelectedRowCollection selected = selection();
        FormOperate source = "save".equals(kind) ? new Save(key, selected)
            : "delete".equals(kind) ? new Delete(key, selected) : new Donothing(key, selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            show("operation " + key + " cancelled");
            return null;
        }
        OperationResult result = execute(kind, selected);
        show("operation " + key + " done: " + result.getSuccessPkIds());
        plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(source, result)));
        if ("save".equals(kind)) {
            // the form now holds the stored record
            status = OperationStatus.EDIT;
            param.setStatus(status);
            model = new DataModel(this, meta.getType(), Store.get(meta.getType().getName(), model.getDataEntity().getPkValue()));
            bind();
        }
        return result;
    }

    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    protected OperationResult execute(String kind, ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        Object pk = data.getPkValue() == null ? Long.valueOf(0L) : data.getPkValue();
        result.getBillNos().put(pk, data.getString("number"));
        if ("save".equals(kind)) {
            if (meta.getType().getField("modifydate") != null) {
                data.set("modifydate", new Date());
            }
            Store.save(data);
            model.setDataChanged(false);
        }
        result.getSuccessPkIds().add(data.getPkValue());
        return result;
    }

    private Control control(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + meta.getId());
        }
        return control;
    }

    /** Clicks a row of an entry grid. */
    public void focus(String entry, int row) {
        EntryGrid grid = (EntryGrid) control(entry);
        grid.getEntryState().setFocusRow(row);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(new RowClickEvent(grid)));
    }

    /** Selects a page of a tab control. */
    public void tab(String tabKey, String page) {
        Tab tab = (Tab) control(tabKey);
        new ArrayList<>(tab.getTabSelectListeners()).forEach(l -> l.tabSelected(new TabSelectEvent(tab, page)));
    }

    /** Opens a field's picker (F7); answers the records it offers, or null when a plug-in cancelled it. */
    public DynamicObject[] f7(String field) {
        BasedataEdit edit = (BasedataEdit) control(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(model.findField(field).getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, list);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            show("picker " + field + " cancelled");
            return null;
        }
        List<QFilter> filters = new ArrayList<>(edit.getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        DynamicObject[] rows = Store.query(list.getFormId(), filters.toArray(new QFilter[0]));
        show("picker " + field + " offers " + rows.length + ": " + java.util.Arrays.stream(rows)
            .map(r -> r.getPkValue() + " " + (r.get("number") == null ? "" : r.get("number")) + " " + (r.get("name") == null ? "" : text(r.get("name"))))
            .collect(Collectors.joining("; ")));
        return rows;
    }

    /** Answers the confirm box this form shows. */
    public void confirm(String result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm box is shown");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result);
        confirm = null;
        new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(event));
    }

    /** Answers this (child) form: returns the data to its parent and closes. */
    public void answer(Object data) {
        returnDataToParent(data);
        close();
    }

    /** What the form holds now, as the console shows it. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        model.getType().fields().values().forEach(f -> text.append("  ").append(f.getName()).append(" = ")
            .append(text(model.getDataEntity().get(f.getName()))).append('\n'));
        for (MainEntityType entry : model.getType().entries().values()) {
            DynamicObjectCollection rows = model.getEntryEntity(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                text.append("  ").append(entry.getName()).append('[').append(i).append("] ")
                    .append(entry.fields().values().stream().map(f -> f.getName() + "=" + text(row.get(f.getName())))
                        .collect(Collectors.joining(", "))).append('\n');
            }
        }
        controls.values().stream().filter(c -> c instanceof Label || c instanceof RichTextEditor).forEach(c -> text.append("  ")
            .append(c.getKey()).append(": ").append(c instanceof Label ? ((Label) c).getText() : ((RichTextEditor) c).getText()).append('\n'));
        Set<String> hidden = visible.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
        return text.append("  hidden: ").append(hidden).append("\n  changed: ").append(model.isDataChanged()).toString();
    }

    /** A value as the console prints it. */
    public static String text(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return "#" + object.getPkValue() + (object.get("number") == null ? "" : " " + object.get("number"));
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(r -> text(r.get("fbasedataid"))).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof ILocaleString || value instanceof Map || value instanceof List) {
            return JSON.toJSONString(value);
        }
        return String.valueOf(value);
    }
}
