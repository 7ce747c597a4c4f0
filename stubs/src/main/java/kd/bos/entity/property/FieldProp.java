// Stand-in for the host platform: a field of an entity as its metadata file declares it (type, display name, default),
// and the conversion of a value to that type.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import standin.Store;

public class FieldProp implements IFieldHandle {

    private final String name;
    private final String type;
    private final LocaleString displayName;
    private final Object defaultValue;
    private final String refEntity;
    private MainEntityType parent;

    public FieldProp(String name, String type, String displayName, Object defaultValue, String refEntity) {
        this.name = name;
        this.type = type == null ? "text" : type;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.defaultValue = defaultValue;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MainEntityType getParent() {
        return parent;
    }

    public void setParent(MainEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The metadata's default; a default given as null stays null. */
    public Object defaultValue() {
        return defaultValue == null ? null : convert(defaultValue);
    }

    /** The value as a model of this field holds it. */
    public Object convert(Object value) {
        switch (type) {
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value == null ? "false" : String.valueOf(value));
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : isBlank(value) ? 0 : Integer.valueOf(String.valueOf(value).trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : isBlank(value) ? 0L : Long.valueOf(String.valueOf(value).trim());
            case "datetime":
                return toDate(value);
            case "mlang":
                OrmLocaleValue text = new OrmLocaleValue();
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
                } else if (!isBlank(value)) {
                    text.setLocaleValue(String.valueOf(value));
                }
                return text;
            case "basedata":
                if (value instanceof DynamicObject || isBlank(value)) {
                    return isBlank(value) ? null : value;
                }
                return Store.get(refEntity, value);
            case "mulbasedata":
                return toRows(value);
            case "combo":
                return value == null ? null : String.valueOf(value);
            default:
                return value == null ? "" : String.valueOf(value);
        }
    }

    private DynamicObjectCollection toRows(Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (value instanceof DynamicObjectCollection) {
            rows.addAll((DynamicObjectCollection) value);
            return rows;
        }
        Object[] ids = value instanceof Collection ? ((Collection<?>) value).toArray()
            : value instanceof Object[] ? (Object[]) value : isBlank(value) ? new Object[0] : String.valueOf(value).split(",");
        for (Object id : ids) {
            DynamicObject target = id instanceof DynamicObject ? (DynamicObject) id : Store.get(refEntity, String.valueOf(id).trim());
            if (target != null) {
                DynamicObject row = new DynamicObject(null);
                row.set("fbasedataid", target);
                row.set("fbasedataid_id", target.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date || isBlank(value)) {
            return isBlank(value) ? null : (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim().replace('T', ' ');
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value);
        }
    }

    private static boolean isBlank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }
}
