// Stand-in for the host platform: reads a list's rows from the data store, with the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider {

    String entity;
    List<QFilter> filters = new ArrayList<>();

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Arrays.stream(Store.query(entity, filters.toArray(new QFilter[0]))).skip(start).limit(limit).forEach(rows::add);
        return rows;
    }
}
