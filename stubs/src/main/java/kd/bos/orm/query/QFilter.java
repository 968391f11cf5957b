// Stand-in for the host platform (not the real API): a filter condition "field op value", joined by "and".
// A field may be a path through entries and references; a condition on entry rows holds when any row meets it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
    }

    /** Adds a condition to this filter and returns it. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return Json.write(toMap());
    }

    /** The counterpart of {@link #toSerializedString()}. */
    public static QFilter fromSerializedString(String text) {
        return fromMap(Json.readMap(text));
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("p", property);
        map.put("c", cp);
        map.put("v", value instanceof Date ? ((Date) value).getTime() : value);
        List<Object> list = new ArrayList<>();
        for (QFilter and : ands) {
            list.add(and.toMap());
        }
        map.put("and", list);
        return map;
    }

    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("p"), (String) map.get("c"), map.get("v"));
        for (Object and : (List<Object>) map.get("and")) {
            filter.and(fromMap((Map<String, Object>) and));
        }
        return filter;
    }

    /** True when the values that {@code values} gives for each field meet every condition. */
    public boolean test(Function<String, List<Object>> values) {
        if (!testOne(values.apply(property))) {
            return false;
        }
        for (QFilter and : ands) {
            if (!and.test(values)) {
                return false;
            }
        }
        return true;
    }

    private boolean testOne(List<Object> candidates) {
        String op = cp.trim().toLowerCase();
        if (candidates.isEmpty()) {
            candidates = java.util.Collections.singletonList(null);
        }
        for (Object candidate : candidates) {
            if (meets(op, candidate instanceof DynamicObject ? ((DynamicObject) candidate).getPkValue() : candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean meets(String op, Object actual) {
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value)) {
                    found |= same(actual, item);
                }
                return found == "in".equals(op);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                // In this stub the pattern becomes a Java regular expression that must match the
                // whole text, so besides % and _ any regex metacharacter in it, such as '.', '('
                // or '+', acts as regex syntax. In SQL LIKE, only % and _ are wildcards and the
                // other characters match themselves.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected || "".equals(actual) || "".equals(expected);
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return bool(actual) == bool(expected);
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return actual.toString().equals(expected.toString());
    }

    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null ? (expected == null ? 0 : -1) : 1;
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        return a != null && b != null ? a.compareTo(b) : actual.toString().compareTo(expected.toString());
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
