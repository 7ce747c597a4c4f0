// Stand-in for the host platform: deletes records from the stand-in's data store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }
}
