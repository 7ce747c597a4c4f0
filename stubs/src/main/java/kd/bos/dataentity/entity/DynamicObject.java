// Stand-in for the host platform: one record (or entry row) as a map of property to value, keys matched ignoring case.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object value = get(prop);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).trim().isEmpty() ? 0L : Long.parseLong(String.valueOf(value).trim());
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public ILocaleString getLocaleString(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        text.setLocaleValue(String.valueOf(value));
        return text;
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public Object getPkValue() {
        return get("id");
    }

    /** Stand-in machinery: the live values, for the store and the console. */
    public Map<String, Object> values() {
        return values;
    }

    /** Stand-in machinery: a deep copy, as a load from the store gives. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        if (value instanceof ILocaleString) {
            ILocaleString text = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            text.putAll((ILocaleString) value);
            return text;
        }
        return value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
