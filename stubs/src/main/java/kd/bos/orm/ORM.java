// Stand-in for the host platform: queries on the stand-in's data store.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ORM {

    private final Hint hint = new Hint();

    public static ORM create() {
        return new ORM();
    }

    public Hint hint() {
        return hint;
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(Store.query(entity, filters)));
        return rows;
    }

    /** orderBy is "field asc" or "field desc", on a numeric field. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        String[] order = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> comparator = Comparator.comparing(row -> new BigDecimal(row.getString(order[0])));
        rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        return rows;
    }

    /** How a query loads its rows. */
    public static class Hint {

        public void setLoadMultiLang(boolean loadMultiLang) {
            // every query of the stand-in loads all languages
        }
    }
}
