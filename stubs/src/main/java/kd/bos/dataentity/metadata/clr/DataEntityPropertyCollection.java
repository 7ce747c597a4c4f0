// Stand-in for the host platform: the properties of an entity, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class DataEntityPropertyCollection {

    private final Map<String, FieldProp> fields;

    public DataEntityPropertyCollection(Map<String, FieldProp> fields) {
        this.fields = fields;
    }

    public FieldProp get(String name) {
        return fields.get(name.toLowerCase());
    }
}
