// Stand-in for the host platform: loads records of the stand-in's data store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        // fields is ignored: each record comes back with all its properties, where the platform
        // loads only the listed ones.
        return Store.query(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = Store.query(entity, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Metadata.get(entity).getType().create();
    }
}
