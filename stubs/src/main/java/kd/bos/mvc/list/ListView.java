// Stand-in for the host platform: a list of an entity's records, its plug-ins, filters and selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Store;

public class ListView extends FormView implements IListView {

    private final List<QFilter> userFilters = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private Object focusRowPkId;

    private ListView(FormShowParameter param) {
        super(param, null, true);
    }

    /** Opens the list of an entity. */
    public static ListView open(String entity, Map<String, Object> params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.getCustomParams().putAll(params);
        ListView view = new ListView(param);
        view.show("list opened" + (params.isEmpty() ? "" : " with " + text(params)));
        EventObject e = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(e));
        view.refresh();
        return view;
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins.stream().filter(p -> p instanceof AbstractListPlugin).map(p -> (AbstractListPlugin) p).collect(Collectors.toList());
    }

    /** Reads the rows again: setFilter, beforeCreateListDataProvider, then the data provider. */
    @Override
    public void refresh() {
        SetFilterEvent filter = new SetFilterEvent(new ArrayList<>(userFilters));
        try {
            listPlugins().forEach(p -> p.setFilter(filter));
        } catch (KDBizException e) {
            rows = new DynamicObjectCollection();
            show("error: " + e.getMessage());
            return;
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.entity = meta.getType().getName();
        provider.filters = new ArrayList<>(filter.getQFilters());
        provider.filters.addAll(filter.getCustomQFilters());
        // Every matching row is read in one call, from row 0 with no limit, where the platform's
        // list reads one page at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        show("rows " + rows.size() + ":" + rows.stream().map(r -> "\n  id=" + r.getPkValue() + ", " + meta.getColumns().stream()
            .map(c -> c + "=" + text(r.get(c))).collect(Collectors.joining(", "))).collect(Collectors.joining()));
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Filters a field of the list to a range, as a list's filter panel does. */
    public void filter(String field, Object from, Object to) {
        userFilters.removeIf(f -> f.getProperty().equals(field));
        userFilters.add(new QFilter(field, ">=", meta.getType().getField(field).convert(from))
            .and(field, "<=", meta.getType().getField(field).convert(to)));
        refresh();
    }

    /** Selects rows by primary key, as clicking their check boxes does. */
    public void select(Object... pks) {
        selected.clear();
        ListSelectedRow current = null;
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    selected.add(current = new ListSelectedRow(row.getPkValue(), row.getString("number")));
                }
            }
        }
        show("selected " + selected.stream().map(r -> String.valueOf(r.getPrimaryKeyValue())).collect(Collectors.toList()));
        ListRowClickEvent event = new ListRowClickEvent(this, current);
        listPlugins().forEach(p -> p.listRowClick(event));
    }

    /** Clicks a row's link: the record's form opens unless a plug-in cancels it. */
    public void link(Object pk) {
        focusRowPkId = rows.stream().map(DynamicObject::getPkValue).filter(id -> String.valueOf(id).equals(String.valueOf(pk)))
            .findFirst().orElse(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(this);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            FormView.open(meta.getId(), focusRowPkId, new java.util.HashMap<>());
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** An operation on the selected rows; with none selected the platform refuses it before any plug-in hears of it. */
    @Override
    public OperationResult op(String key) {
        if (selected.isEmpty() && meta.getOperationKind(true, key) != null) {
            showTipNotification("请选择要执行的数据。");
            return null;
        }
        return super.op(key);
    }

    @Override
    protected ListSelectedRowCollection selection() {
        return getSelectedRows();
    }

    @Override
    protected OperationResult execute(String kind, ListSelectedRowCollection selectedRows) {
        OperationResult result = new OperationResult();
        for (ListSelectedRow row : selectedRows) {
            if ("delete".equals(kind)) {
                // The row is removed straight from the store, so none of the platform's operation
                // validators or operation plug-ins run for the delete.
                Store.delete(meta.getType().getName(), new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
            }
            result.getBillNos().put(row.getPrimaryKeyValue(), row.getNumber());
            result.getSuccessPkIds().add(row.getPrimaryKeyValue());
        }
        if ("delete".equals(kind)) {
            selected.clear();
            refresh();
        }
        return result;
    }

    @Override
    public String describe() {
        return "  rows: " + rows.stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.toList())
            + "\n  selected: " + getSelectedRows().stream().map(r -> String.valueOf(r.getPrimaryKeyValue())).collect(Collectors.toList());
    }
}
