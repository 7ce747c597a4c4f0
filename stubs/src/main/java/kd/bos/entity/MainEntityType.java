// Stand-in for the host platform: an entity (or entry) type: its fields and entries, as its metadata file declares them.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class MainEntityType {

    private final String name;
    /** Keyed by lower-case name. */
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        fields.values().forEach(f -> all.put(f.getName(), f));
        entries.values().forEach(e -> e.fields.values().forEach(f -> all.put(f.getName(), f)));
        return all;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(fields);
    }

    public void addField(FieldProp field) {
        field.setParent(this);
        fields.put(field.getName().toLowerCase(), field);
    }

    public void addEntry(MainEntityType entry) {
        entries.put(entry.getName().toLowerCase(), entry);
    }

    public FieldProp getField(String key) {
        return fields.get(key.toLowerCase());
    }

    public MainEntityType getEntry(String key) {
        return entries.get(key.toLowerCase());
    }

    public Map<String, FieldProp> fields() {
        return fields;
    }

    public Map<String, MainEntityType> entries() {
        return entries;
    }

    /** A new record or row holding each field's default and empty entries. */
    public DynamicObject create() {
        DynamicObject object = new DynamicObject(this);
        fields.values().forEach(f -> object.set(f.getName(), f.defaultValue()));
        entries.values().forEach(e -> object.set(e.getName(), new DynamicObjectCollection()));
        return object;
    }
}
