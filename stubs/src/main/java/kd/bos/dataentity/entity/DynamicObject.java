// Stand-in for the platform: an entity row (or entry row) as a bag of property values. Values are converted to
// the schema type when set; references hold the target object or its id and read back as an object
// (getDynamicObject/get, looked up in the in-memory store) or as the id (getLong/getString). Getters take dotted
// paths through references and "<ref>_id"; flat rows (queryOriginal) are keyed by whole select paths, read first,
// and get gives their values as they are (ids for refs). Unset values read as 0 / false / "" / null. Two objects
// of one entity with the same non-zero id are equal.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

/**
 * Every getter goes through resolvePath, which returns the property together with its raw held
 * value; the typed getters then convert that value with toLong, toBool or toDecimal. get and
 * getDynamicObject instead turn a held reference id into an object through refObject. When the
 * held value is still that same id, refObject stores the loaded object in its place, so later
 * reads of the field reuse the object.
 */
public class DynamicObject {
    private static final Prop ID = new Prop("id", DynamicObjectType.LONG);
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean flat;

    /** A new object of the type, holding the schema's default values. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (Prop p : type.allProps()) {
                if (p.dflt != null) {
                    values.put(p.name, "now".equals(p.dflt) && p.kind == DynamicObjectType.DATE ? new Date() : p.dflt);
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    /** An object of the type holding nothing (used by the store for its rows and copies). */
    public static DynamicObject blank(DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        o.values.clear();
        return o;
    }

    /** A blank flat row: values keyed by select path; get gives held values (ref ids) as they are. */
    public static DynamicObject flat(DynamicObjectType type) {
        DynamicObject o = blank(type);
        o.flat = true;
        return o;
    }

    /** The values held, keyed by property name (or by select path in flat rows). */
    public Map<String, Object> dataMap() {
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public void set(String name, Object value) {
        name = unalias(name);
        Prop p = prop(name);
        if (p != null && p.rowType != null || values.get(name) instanceof DynamicObjectCollection) {
            List<Object> given = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : new ArrayList<>();
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            rows.clear();
            for (Object row : given) {
                rows.add((DynamicObject) row);
            }
            return;
        }
        values.put(name, convert(p, value));
    }

    public Object get(String name) {
        if (flat && values.containsKey(name)) {
            return values.get(name);
        }
        Object[] hit = resolvePath(name, false);
        Prop p = (Prop) hit[0];
        if (p != null && p.kind == DynamicObjectType.REF) {
            return refObject(name, p, hit[1]);
        }
        if (p != null && p.rowType != null && name.indexOf('.') < 0) {
            return getDynamicObjectCollection(name);
        }
        return hit[1];
    }

    public DynamicObject getDynamicObject(String name) {
        Object[] hit = resolvePath(name, false);
        Prop p = (Prop) hit[0];
        if (hit[1] instanceof DynamicObject) {
            return (DynamicObject) hit[1];
        }
        return p != null && p.kind == DynamicObjectType.REF ? refObject(name, p, hit[1]) : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = unalias(name);
        Prop p = prop(name);
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(
            p != null && p.rowType != null ? p.rowType : new DynamicObjectType(name));
        values.put(name, rows);
        return rows;
    }

    public long getLong(String name) {
        return toLong(resolvePath(name, false)[1]);
    }

    public int getInt(String name) {
        return (int) toLong(resolvePath(name, false)[1]);
    }

    public boolean getBoolean(String name) {
        return toBool(resolvePath(name, false)[1]);
    }

    public String getString(String name) {
        Object v = resolvePath(name, false)[1];
        if (v == null || v instanceof Collection) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public Date getDate(String name) {
        Object v = resolvePath(name, false)[1];
        return v instanceof Date ? (Date) v : null;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = resolvePath(name, false)[1];
        return v == null ? null : toDecimal(v);
    }

    /** The multi-language value of the field; never null. */
    public LocaleString getLocaleString(String name) {
        Object v = resolvePath(name, false)[1];
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v instanceof String ? new LocaleString((String) v) : new LocaleString();
    }

    /**
     * {property or null, raw value} at the path: a held key first, else property by property through references
     * (internal: rows of the store, without copying) and entries (their first row). Refs give their id or object.
     */
    public Object[] resolvePath(String path, boolean internal) {
        if (values.containsKey(path)) {
            return new Object[]{prop(path), values.get(path)};
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Prop p = prop(path);
            if (p != null && p.kind == DynamicObjectType.ALIAS) {
                return resolvePath(p.alias, internal);
            }
            if (p == null && path.endsWith("_id") && path.length() > 3) {
                String base = path.substring(0, path.length() - 3);
                Prop bp = prop(base);
                if (bp != null && bp.kind == DynamicObjectType.REF || values.get(base) instanceof DynamicObject) {
                    return new Object[]{ID, toLong(values.get(base))};
                }
            }
            return new Object[]{p, p == null ? null : defaultOf(p)};
        }
        for (int i = path.lastIndexOf('.'); i > 0; i = path.lastIndexOf('.', i - 1)) {
            String head = path.substring(0, i);
            if (values.containsKey(head)) {
                return navigate(prop(head), values.get(head), path.substring(i + 1), internal);
            }
        }
        String head = unalias(path.substring(0, dot));
        return navigate(prop(head), values.get(head), path.substring(dot + 1), internal);
    }

    private static Object[] navigate(Prop p, Object v, String rest, boolean internal) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? new Object[]{null, null} : rows.get(0).resolvePath(rest, internal);
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).resolvePath(rest, internal);
        }
        long id = toLong(v);
        if ("id".equals(rest)) {
            return new Object[]{ID, id};
        }
        if (id == 0 || p == null || p.target == null) {
            return new Object[]{null, null};
        }
        DynamicObject target = internal ? ORM.findRow(p.target, id) : ORM.loadRef(p.target, id, false);
        return target == null ? new Object[]{null, null} : target.resolvePath(rest, internal);
    }

    private DynamicObject refObject(String name, Prop p, Object v) {
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        long id = toLong(v);
        if (id == 0) {
            return null;
        }
        DynamicObject target = ORM.loadRef(p.target, id, true);
        if (values.get(name) == v) {
            values.put(name, target);
        }
        return target;
    }

    private String unalias(String name) {
        return type == null ? name : type.unalias(name);
    }

    /** The property at a name or dotted path of this object's type (an alias itself when last), or null. */
    private Prop prop(String path) {
        DynamicObjectType t = type;
        String[] segs = path.split("\\.");
        for (int i = 0; t != null; i++) {
            Prop p = t.prop(segs[i]);
            if (p == null || i == segs.length - 1) {
                return p;
            }
            if (p.kind == DynamicObjectType.ALIAS) {
                p = t.prop(p.alias);
            }
            t = p == null ? null : p.kind == DynamicObjectType.REF ? EntityMetadataCache.getDataEntityType(p.target) : p.rowType;
        }
        return null;
    }

    private static Object defaultOf(Prop p) {
        switch (p.kind) {
            case DynamicObjectType.LONG:
                return 0L;
            case DynamicObjectType.INT:
                return 0;
            case DynamicObjectType.DECIMAL:
                return BigDecimal.ZERO;
            case DynamicObjectType.STRING:
                return "";
            case DynamicObjectType.BOOLEAN:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The value converted to the property's type (values of unknown properties are kept as given). */
    private static Object convert(Prop p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        switch (p.kind) {
            case DynamicObjectType.LONG:
                return toLong(v);
            case DynamicObjectType.INT:
                return (int) toLong(v);
            case DynamicObjectType.DECIMAL:
                return toDecimal(v);
            case DynamicObjectType.BOOLEAN:
                return toBool(v);
            case DynamicObjectType.STRING:
                if (v instanceof Boolean) {
                    return (Boolean) v ? "1" : "0";
                }
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case DynamicObjectType.DATE:
                return toDate(v);
            case DynamicObjectType.REF:
                return v instanceof DynamicObject ? v : (Object) toLong(v);
            default:
                return v;
        }
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) v).trim()).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v instanceof String && ("1".equals(((String) v).trim()) || "true".equalsIgnoreCase(((String) v).trim()));
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(v.toString());
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || type == null || ((DynamicObject) o).type == null) {
            return false;
        }
        DynamicObject other = (DynamicObject) o;
        long id = toLong(getPkValue());
        return id != 0 && id == toLong(other.getPkValue()) && type.getName().equals(other.type.getName());
    }

    @Override
    public int hashCode() {
        return type == null ? System.identityHashCode(this) : Objects.hashCode(type.getName());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "row" : type.getName()).append('{');
        values.forEach((k, v) -> sb.append(k).append('=').append(v instanceof DynamicObject
            ? "#" + ((DynamicObject) v).getPkValue() : v instanceof Collection ? "[" + ((Collection<?>) v).size() + " rows]" : v)
            .append(", "));
        return sb.append('}').toString();
    }
}
