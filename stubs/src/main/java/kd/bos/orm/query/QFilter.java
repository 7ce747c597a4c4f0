// Stand-in for the host platform: a filter condition (property, compare operator, value) with and-nests,
// evaluated by the stand-in's store against a record.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        nests.add(new QFilterNest(new QFilter(property, cp, value)));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public List<QFilterNest> getNests(boolean includeChild) {
        return nests;
    }

    /** Stand-in machinery: whether the record meets this condition and all its nests. */
    public boolean test(DynamicObject row) {
        Object raw = row.get(property);
        Object stored = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        boolean ok;
        switch (cp) {
            case "=": ok = equal(stored, value); break;
            case "!=": case "<>": ok = !equal(stored, value); break;
            case "in": ok = values().stream().anyMatch(v -> equal(stored, v)); break;
            case "not in": ok = values().stream().noneMatch(v -> equal(stored, v)); break;
            case ">=": ok = stored != null && compare(stored, value) >= 0; break;
            case "<=": ok = stored != null && compare(stored, value) <= 0; break;
            case ">": ok = stored != null && compare(stored, value) > 0; break;
            case "<": ok = stored != null && compare(stored, value) < 0; break;
            // Any other operator throws here, including like and is null, which the platform's
            // QFilter accepts.
            default: throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
        return ok && nests.stream().allMatch(n -> n.filter.test(row));
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        String x = text(a);
        String y = text(b);
        try {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private static String text(Object value) {
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : String.valueOf(value);
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + (value instanceof Collection || value instanceof Object[]
            ? values().stream().map(v -> "'" + text(v) + "'").collect(Collectors.joining(",", "(", ")")) : "'" + text(value) + "'");
        return text + nests.stream().map(n -> " AND " + n.filter).collect(Collectors.joining());
    }

    /** One condition joined to a filter. */
    public static class QFilterNest {

        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }
    }
}
