// Stand-in for the host platform: a form's model. setValue converts to the field's type and fires propertyChanged
// on every plug-in when the value really changes.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.AbstractGrid;

public class DataModel implements IDataModel {

    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private boolean dataChanged;

    public DataModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    public MainEntityType getType() {
        return type;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /** The entry type that holds a field, or null for a field of the record. */
    public MainEntityType entryOf(String key) {
        return type.entries().values().stream().filter(e -> e.getField(key) != null).findFirst().orElse(null);
    }

    public FieldProp findField(String key) {
        MainEntityType entry = entryOf(key);
        return (entry == null ? type : entry).getField(key);
    }

    private DynamicObject target(String key, int row) {
        MainEntityType entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        int index = row >= 0 ? row : Math.max(0, ((AbstractGrid) view.getControl(entry.getName())).getEntryState().getFocusRow());
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        FieldProp field = findField(key);
        DynamicObject target = target(key, row);
        if (field == null || target == null) {
            view.show("no field " + key + (row >= 0 ? " in row " + row : ""));
            return;
        }
        Object newValue = field.convert(value);
        Object oldValue = target.get(field.getName());
        target.set(field.getName(), newValue);
        dataChanged = true;
        if (!Objects.equals(comparable(oldValue), comparable(newValue))) {
            view.fireChanged(field, new ChangeData(row, target, oldValue, newValue));
        }
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(r -> ids.add(comparable(r.get("fbasedataid"))));
            return ids;
        }
        return value;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // No row event reaches the plug-ins, though the platform's model raises afterAddRow for a
        // row it adds.
        rows.add(type.getEntry(entryKey).create());
        return rows.size() - 1;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) data.get(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }
}
