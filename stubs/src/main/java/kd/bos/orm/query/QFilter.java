// Stand-in for the platform: a query condition "property operator value", evaluated by the in-memory store on
// each row. The property may be a dotted path (through references and entries). and()/or() add a condition to
// this filter and return it; they combine left to right. Values compare by value: numbers of any type, booleans
// with "1"/"0"/true, objects by id, texts with numbers by text. Operators: = != in "not in" < <= > like.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private static final Pattern EXPR = Pattern.compile(
        "\\s*([\\w.]+)\\s*(=|!=|<=|<|>|not\\s+in|in|like)\\s*\\(?\\s*\\?\\s*\\)?\\s*", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    /** Added conditions: {Boolean and, QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** A filter from "property operator ?" with the value as parameter. */
    public static QFilter of(String expression, Object... params) {
        // Only a single "property operator ?" shape is accepted, and only params[0] is read. Any
        // other text throws IllegalArgumentException, whereas the platform's QFilter.of also
        // parses expressions with several placeholders joined by logical operators.
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        return new QFilter(m.group(1), m.group(2), params[0]);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row matches; values gives the row's value at a property path. */
    public boolean test(Function<String, Object> values) {
        boolean result = match(values.apply(property));
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = (Boolean) nest[0] ? result && f.test(values) : result || f.test(values);
        }
        return result;
    }

    /** Adds the property paths this filter reads. */
    public void collectProperties(Collection<String> out) {
        out.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(out);
        }
    }

    private boolean match(Object a) {
        switch (cp) {
            case "=":
                return equalValues(a, value);
            case "!=":
                return a != null && !equalValues(a, value);
            case "in":
                return a != null && candidates(value).stream().anyMatch(v -> equalValues(a, v));
            case "not in":
                return a != null && candidates(value).stream().noneMatch(v -> equalValues(a, v));
            case "<":
                return a != null && value != null && compareValues(a, value) < 0;
            case "<=":
                return a != null && value != null && compareValues(a, value) <= 0;
            case ">":
                return a != null && value != null && compareValues(a, value) > 0;
            case "like":
                return a != null && value != null && like(String.valueOf(norm(a)), String.valueOf(value));
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static List<Object> candidates(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof Enum || v instanceof Character ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Equality by value (see the class comment); null equals only null. */
    public static boolean equalValues(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBool(a) == DynamicObject.toBool(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Order by value (see the class comment); null first. */
    public static int compareValues(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(a instanceof Date ? ((Date) a).getTime() : DynamicObject.toLong(a),
                b instanceof Date ? ((Date) b).getTime() : DynamicObject.toLong(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBool(a), DynamicObject.toBool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
