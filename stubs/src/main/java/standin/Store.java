// Stand-in for the host platform: the in-memory data store behind ORM and the service helpers. It keeps one copy of
// each record per entity, with Long ids it assigns; a reference field is kept as the id and filled in on load.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 10000000000L;

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** Copies of the records that meet every filter, in the order they were first saved. */
    public static synchronized DynamicObject[] query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean ok = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                ok &= filter == null || filter.test(row);
            }
            if (ok) {
                rows.add(convert(row.copy(), Store::fill));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** A copy of one record, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(String.valueOf(id));
        return row == null ? null : convert(row.copy(), Store::fill);
    }

    /** Saves a copy of the record, giving a new one its id (written back into the record). */
    public static synchronized void save(DynamicObject object) {
        MainEntityType type = object.getDataEntityType();
        Object id = object.getPkValue();
        if (id == null || "0".equals(String.valueOf(id)) || String.valueOf(id).isEmpty()) {
            object.set("id", id = nextId++);
        }
        Date now = new Date();
        if (type.getField("createdate") != null && object.get("createdate") == null) {
            object.set("createdate", now);
        }
        if (type.getField("modifydate") != null && object.get("modifydate") == null) {
            object.set("modifydate", now);
        }
        DynamicObject stored = convert(object.copy(), Store::keepId);
        Metadata.get(type.getName()).getUnstoredEntries().forEach(entry -> stored.set(entry, new DynamicObjectCollection()));
        table(type.getName()).put(String.valueOf(id), stored);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        DynamicObject[] rows = query(entity, filters);
        for (DynamicObject row : rows) {
            table(entity).remove(String.valueOf(row.getPkValue()));
        }
        return rows.length;
    }

    /** Loads a data file: {"entity": [record, ...], ...}, each record's values in the form its fields take. */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            MainEntityType type = Metadata.get(entity).getType();
            for (Object record : data.getJSONArray(entity)) {
                DynamicObject object = fromJson(type, (JSONObject) record);
                Object id = object.getPkValue();
                if (id instanceof Number) {
                    object.set("id", ((Number) id).longValue());
                    nextId = Math.max(nextId, ((Number) id).longValue() + 1);
                }
                save(object);
            }
        }
    }

    private static DynamicObject fromJson(MainEntityType type, JSONObject record) {
        DynamicObject object = type.create();
        record.forEach((key, value) -> {
            FieldProp field = type.getField(key);
            MainEntityType entry = type.getEntry(key);
            if (entry != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((JSONArray) value).forEach(row -> rows.add(fromJson(entry, (JSONObject) row)));
                object.set(key, rows);
            } else if (field == null || field.getType().endsWith("basedata")) {
                object.set(key, value);
            } else {
                object.set(key, field.convert(value));
            }
        });
        return object;
    }

    /** Applies a conversion to each reference field of the record and of its entry rows. */
    private static DynamicObject convert(DynamicObject object, Function<Object[], Object> change) {
        MainEntityType type = object.getDataEntityType();
        if (type == null) {
            return object;
        }
        for (FieldProp field : type.fields().values()) {
            if (field.getType().endsWith("basedata")) {
                object.set(field.getName(), change.apply(new Object[] {field, object.get(field.getName())}));
            }
        }
        for (MainEntityType entry : type.entries().values()) {
            Object rows = object.get(entry.getName());
            if (rows instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) rows).forEach(row -> convert(row, change));
            }
        }
        return object;
    }

    /** A reference as stored: the id, or the list of ids. */
    private static Object keepId(Object[] fieldAndValue) {
        Object value = fieldAndValue[1];
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> ids.add(row.getDynamicObject("fbasedataid").getPkValue()));
            return ids;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A reference as loaded: the record it names, or the rows of the records. */
    private static Object fill(Object[] fieldAndValue) {
        FieldProp field = (FieldProp) fieldAndValue[0];
        Object value = fieldAndValue[1];
        if ("mulbasedata".equals(field.getType())) {
            return field.convert(value instanceof Collection ? value : null);
        }
        return value == null ? null : field.convert(value);
    }
}
