// Stand-in for the host platform: queries on the stand-in's data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.create().query(entity, fields, filters);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = Store.query(entity, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Store.query(entity, filters).length > 0;
    }

    /**
     * orderBy is ignored: the first top keys in store order come back, unsorted.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, filters)) {
            if (ids.size() < top) {
                ids.add(row.getPkValue());
            }
        }
        return ids;
    }
}
