// Stand-in for the host platform's query filter, evaluated in memory over dotted paths.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> nestedAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        nestedAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        nestedAnd.add(false);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Every property that this filter and its nested filters read. */
    public void collectProperties(Set<String> into) {
        into.add(property);
        nested.forEach(f -> f.collectProperties(into));
    }

    /**
     * Evaluates the filter, left to right, reading each property through the resolver. A field never set reads as
     * 0, as the host's column holds it, when it is a declared reference or is compared with a number; `is null`
     * still sees it unset.
     */
    public boolean test(Function<String, Object> resolver) {
        Object actual = resolver.apply(property);
        if (actual == null && !"is null".equals(cp) && (values(value).stream().anyMatch(v -> v instanceof Number)
                || resolver instanceof MemoryStore.Match
                && ((MemoryStore.Match) resolver).row.getDataEntityType().getReference(property) != null)) {
            actual = 0L;
        }
        boolean result = compare(actual, cp, value);
        for (int i = 0; i < nested.size(); i++) {
            result = nestedAnd.get(i) ? result && nested.get(i).test(resolver) : result || nested.get(i).test(resolver);
        }
        return result;
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return equal(actual, expected);
            case "!=":
                return !equal(actual, expected);
            case ">=":
            case "<=":
                return ordered(order(actual, expected), cp);
            case "in":
                return values(expected).stream().anyMatch(v -> equal(actual, v));
            case "not in":
                return values(expected).stream().noneMatch(v -> equal(actual, v));
            case "like":
                return actual != null && like(actual, expected);
            case "is null":
                return blank(actual);
            // Only these compare types are evaluated in this stub; any other, such as > or <,
            // throws, while the host's filter accepts them.
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean equal(Object actual, Object expected) {
        Object a = normalize(actual);
        Object b = normalize(expected);
        if (a == null || b == null) {
            return a == b || blank(a) && blank(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Integer.MIN_VALUE when the two cannot be ordered (a null side), which fails every order test. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object actual, Object expected) {
        Object a = normalize(actual);
        Object b = normalize(expected);
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return Integer.signum(((Comparable) a.toString()).compareTo(b.toString()));
    }

    private static boolean ordered(int order, String cp) {
        if (order == Integer.MIN_VALUE) {
            return false;
        }
        return ">=".equals(cp) ? order >= 0 : order <= 0;
    }

    private static List<Object> values(Object expected) {
        List<Object> list = new ArrayList<>();
        if (expected instanceof Collection) {
            list.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
        } else {
            return Collections.singletonList(expected);
        }
        return list;
    }

    private static boolean like(Object actual, Object pattern) {
        StringBuilder regex = new StringBuilder();
        // Only % is a wildcard here; an underscore matches itself, unlike SQL LIKE, where it
        // stands for any one character.
        for (String part : String.valueOf(pattern).split("%", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        regex.setLength(regex.length() - 2);
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nested.isEmpty() ? "" : " " + nested);
    }
}
