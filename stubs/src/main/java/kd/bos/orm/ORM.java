// Stand-in for the platform: id generator, and the process-wide in-memory store behind HRBaseServiceHelper.
// Rows are kept per entity (entries nested in their header row); a view entity (see the schema files) reads
// and writes the rows of another entity or entry. Queries hand out copies: nested objects holding the selected
// fields, or flat rows keyed by the select paths (one per entry row when entry fields are selected). A save
// inserts new rows (id 0 gets a fresh id) and merges into stored ones only the values the object holds; its
// entry rows, when loaded or changed, replace the stored ones. Every write first gives the current transaction
// scope (TX) an undo action. One lock guards the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Reads go through Rec, which pairs each stored row with the object the entity shows; for views
 * that object is rebuilt on every call, and entry views add the header id under their parent
 * field. A filter naming entry fields holds when one row of each such entry, tried in turn,
 * satisfies all filters together. queryFlat emits one row per row of the first entry in the
 * select, or one with null entry values when that entry is empty. A sort key may be the difference
 * of two fields. The undo for a header row snapshots a full copy when the scope first records it,
 * and puts back a fresh copy of that snapshot.
 */
public class ORM {
    private static final Object LOCK = new Object();
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Spec ALL = spec(null, null);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return IDS.incrementAndGet();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    /** Selected values of an object: everything, some fields, and per entry the selected row values. */
    private static final class Spec {
        boolean all;
        final Set<String> fields = new LinkedHashSet<>();
        final Map<String, Spec> entries = new HashMap<>();
    }

    /** A stored row: as stored, as the entity shows it, its header row (root) and the list holding it. */
    private static final class Rec {
        final DynamicObject row;
        final DynamicObject view;
        final String root;
        final long rootId;
        final DynamicObjectCollection owner;

        Rec(DynamicObject row, DynamicObject view, String root, long rootId, DynamicObjectCollection owner) {
            this.row = row;
            this.view = view;
            this.root = root;
            this.rootId = rootId;
            this.owner = owner;
        }
    }

    // ------------------------------------------------------------------ store API (used by the stand-ins)

    /** Removes every row. */
    public static void clear() {
        synchronized (LOCK) {
            TABLES.clear();
        }
    }

    /** Objects of the entity matching all filters, ordered, at most top (top <= 0: all), holding the select. */
    public static DynamicObject[] query(String entity, String select, QFilter[] filters, String order, int top) {
        synchronized (LOCK) {
            DynamicObjectType t = type(entity);
            Spec spec = spec(t, select);
            List<DynamicObject> out = new ArrayList<>();
            for (Rec r : select(t, filters, order, top)) {
                out.add(copy(r.view, t, spec));
            }
            return out.toArray(new DynamicObject[0]);
        }
    }

    /** Flat rows keyed by the select paths (or "x as alias" names); refs give ids, multilang its text. */
    public static DynamicObject[] queryFlat(String entity, String select, QFilter[] filters, String order, int top) {
        synchronized (LOCK) {
            DynamicObjectType t = type(entity);
            List<String[]> cols = new ArrayList<>();
            for (String[] c : columns(select == null || select.trim().isEmpty() ? "*" : select)) {
                Prop p = t.prop(head(c[1]));
                if (c[1].equals("*") || c[1].endsWith(".*") && p != null && p.rowType != null) {
                    for (Prop f : (c[1].equals("*") ? t : p.rowType).allProps()) {
                        String name = c[1].equals("*") ? f.name : p.name + "." + f.name;
                        if (f.rowType == null) {
                            cols.add(new String[]{name, name});
                        }
                    }
                } else {
                    cols.add(c);
                }
            }
            String entry = null;
            for (String[] c : cols) {
                Prop p = t.prop(head(c[1]));
                if (entry == null && p != null && p.kind == DynamicObjectType.ENTRY) {
                    entry = p.name;
                }
            }
            List<Rec> recs = recs(t);
            sort(recs, order);
            List<DynamicObject> out = new ArrayList<>();
            for (Rec r : recs) {
                for (DynamicObject er : rowsOf(r.view, entry)) {
                    if (top > 0 && out.size() >= top || !matches(t, r.view, filters, entry, er)) {
                        continue;
                    }
                    DynamicObject flat = DynamicObject.flat(t);
                    for (String[] c : cols) {
                        flat.dataMap().put(c[0], flatValue(r.view, entry, er, c[1]));
                    }
                    out.add(flat);
                }
            }
            return out.toArray(new DynamicObject[0]);
        }
    }

    public static int count(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            return select(type(entity), filters, null, 0).size();
        }
    }

    /** Inserts or updates each object (see the class comment); returns the objects, ids set. */
    public static Object[] save(DynamicObject[] objects) {
        synchronized (LOCK) {
            for (DynamicObject o : objects) {
                if (o != null) {
                    saveObject(o);
                }
            }
            return Arrays.copyOf(objects, objects.length, Object[].class);
        }
    }

    /** Deletes the matching rows; returns their number. */
    public static int delete(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            List<Rec> recs = select(type(entity), filters, null, 0);
            for (Rec r : recs) {
                journal(r.root, r.rootId);
                if (r.owner == null) {
                    table(r.root).remove(r.rootId);
                } else {
                    r.owner.remove(r.row);
                }
            }
            return recs.size();
        }
    }

    /** A copy of the row with all its values, else (bare) an object holding only the id, else null. */
    public static DynamicObject loadRef(String entity, long id, boolean bare) {
        synchronized (LOCK) {
            DynamicObjectType t = type(entity);
            Rec r = findRec(t, id);
            if (r != null) {
                return copy(r.view, t, ALL);
            }
            return bare ? blankRow(t, id) : null;
        }
    }

    /** The stored row itself (as the entity shows it), for reading inside the store only. */
    public static DynamicObject findRow(String entity, long id) {
        synchronized (LOCK) {
            Rec r = findRec(type(entity), id);
            return r == null ? null : r.view;
        }
    }

    /** A copy of an object holding the select (all when null) as an object of the type. */
    public static DynamicObject copyOf(DynamicObject source, DynamicObjectType type, String select) {
        return copy(source, type, spec(type, select));
    }

    // ------------------------------------------------------------------ rows

    private static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    private static Map<Long, DynamicObject> table(String root) {
        return TABLES.computeIfAbsent(root, k -> new LinkedHashMap<>());
    }

    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    private static List<Rec> recs(DynamicObjectType t) {
        List<Rec> out = new ArrayList<>();
        if (t.rowType == null) {
            for (DynamicObject r : table(t.getName()).values()) {
                out.add(new Rec(r, r, t.getName(), id(r), null));
            }
            return out;
        }
        for (Rec b : recs(type(t.viewBase))) {
            if (t.viewEntry == null) {
                out.add(new Rec(b.row, view(t, b.row, null, 0), b.root, b.rootId, b.owner));
                continue;
            }
            Object rows = b.row.dataMap().get(t.viewEntry);
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) rows) {
                    out.add(new Rec(r, view(t, r, t.parentField, id(b.row)), b.root, b.rootId, (DynamicObjectCollection) rows));
                }
            }
        }
        return out;
    }

    private static Rec findRec(DynamicObjectType t, long id) {
        if (t.rowType == null) {
            DynamicObject r = table(t.getName()).get(id);
            return r == null ? null : new Rec(r, r, t.getName(), id, null);
        }
        if (t.viewEntry == null) {
            Rec b = findRec(type(t.viewBase), id);
            return b == null ? null : new Rec(b.row, view(t, b.row, null, 0), b.root, b.rootId, null);
        }
        for (Rec r : recs(t)) {
            if (id(r.row) == id) {
                return r;
            }
        }
        return null;
    }

    private static DynamicObject view(DynamicObjectType t, DynamicObject row, String parentField, long parentId) {
        DynamicObject v = DynamicObject.blank(t);
        v.dataMap().putAll(row.dataMap());
        if (parentField != null) {
            v.dataMap().put(parentField, parentId);
        }
        return v;
    }

    private static List<DynamicObject> rowsOf(DynamicObject view, String entry) {
        Object rows = entry == null ? null : view.dataMap().get(entry);
        return rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()
            ? (DynamicObjectCollection) rows : Collections.singletonList(null);
    }

    // ------------------------------------------------------------------ filters and order

    private static List<Rec> select(DynamicObjectType t, QFilter[] filters, String order, int top) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : recs(t)) {
            if (matches(t, r.view, filters, null, null)) {
                out.add(r);
            }
        }
        sort(out, order);
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    /** All filters hold for the row, with some row of each entry they name (the bound entry row given). */
    private static boolean matches(DynamicObjectType t, DynamicObject view, QFilter[] filters, String bound,
            DynamicObject boundRow) {
        List<QFilter> fs = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
                f.collectProperties(paths);
            }
        }
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            Prop p = t.prop(head(path));
            if (path.indexOf('.') > 0 && p != null && p.rowType != null && !p.name.equals(bound)
                    && !entries.contains(p.name)) {
                entries.add(p.name);
            }
        }
        Map<String, DynamicObject> bind = new HashMap<>();
        if (bound != null) {
            bind.put(bound, boundRow);
        }
        return bindings(view, fs, entries, 0, bind);
    }

    private static boolean bindings(DynamicObject view, List<QFilter> fs, List<String> entries, int i,
            Map<String, DynamicObject> bind) {
        if (i == entries.size()) {
            for (QFilter f : fs) {
                if (!f.test(path -> filterValue(view, bind, path))) {
                    return false;
                }
            }
            return true;
        }
        for (DynamicObject row : rowsOf(view, entries.get(i))) {
            bind.put(entries.get(i), row);
            if (bindings(view, fs, entries, i + 1, bind)) {
                return true;
            }
        }
        return false;
    }

    private static Object filterValue(DynamicObject view, Map<String, DynamicObject> bind, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && bind.containsKey(path.substring(0, dot))) {
            DynamicObject row = bind.get(path.substring(0, dot));
            return row == null ? null : plain(row.resolvePath(path.substring(dot + 1), true)[1]);
        }
        return plain(view.resolvePath(path, true)[1]);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** Sorts by "a desc, b.c, d - e asc" (nulls first ascending). */
    private static void sort(List<Rec> recs, String order) {
        Comparator<Rec> cmp = null;
        for (String part : order == null ? new String[0] : order.split(",")) {
            List<String> words = new ArrayList<>(Arrays.asList(part.trim().split("\\s+")));
            String last = words.get(words.size() - 1);
            boolean desc = "desc".equalsIgnoreCase(last);
            if (words.size() > 1 && (desc || "asc".equalsIgnoreCase(last))) {
                words.remove(words.size() - 1);
            }
            String expr = String.join(" ", words);
            if (expr.isEmpty()) {
                continue;
            }
            Comparator<Rec> c = (a, b) -> QFilter.compareValues(sortKey(a.view, expr), sortKey(b.view, expr));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            recs.sort(cmp);
        }
    }

    private static Object sortKey(DynamicObject row, String expr) {
        String[] terms = expr.split("\\s+-\\s+");
        if (terms.length == 1) {
            return plain(row.resolvePath(expr, true)[1]);
        }
        Object a = plain(row.resolvePath(terms[0], true)[1]);
        Object b = plain(row.resolvePath(terms[1], true)[1]);
        return a == null || b == null ? null : number(a) - number(b);
    }

    private static long number(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : DynamicObject.toLong(v);
    }

    // ------------------------------------------------------------------ select lists and copies

    private static String head(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    /** {key, path} per selected column: "a, b.c, d as e" (blanks and empty items ignored). */
    private static List<String[]> columns(String select) {
        List<String[]> out = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                out.add(new String[]{words[2], words[0]});
            } else {
                for (String w : words) {
                    if (!w.isEmpty()) {
                        out.add(new String[]{w, w});
                    }
                }
            }
        }
        return out;
    }

    private static Spec spec(DynamicObjectType t, String select) {
        Spec s = new Spec();
        if (select == null || select.trim().isEmpty()) {
            s.all = true;
        } else {
            for (String[] c : columns(select)) {
                add(s, t, c[1]);
            }
        }
        return s;
    }

    private static void add(Spec s, DynamicObjectType t, String path) {
        String first = head(path);
        String rest = first.length() < path.length() ? path.substring(first.length() + 1) : null;
        String head = t == null ? first : t.unalias(first);
        Prop p = t == null ? null : t.prop(head);
        if (p == null && t != null && head.endsWith("_id")) {
            p = t.prop(head.substring(0, head.length() - 3));
            head = p != null && p.kind == DynamicObjectType.REF ? p.name : head;
        }
        if ("*".equals(head)) {
            s.all = true;
        } else if (p != null && p.rowType != null) {
            Spec sub = s.entries.computeIfAbsent(head, k -> new Spec());
            if (rest == null) {
                sub.all = true;
            } else {
                add(sub, p.rowType, rest);
            }
        } else {
            s.fields.add(head);
        }
    }

    private static DynamicObject copy(DynamicObject src, DynamicObjectType t, Spec s) {
        DynamicObject o = DynamicObject.blank(t);
        for (Map.Entry<String, Object> e : src.dataMap().entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                Spec sub = s.all ? (t != null && t.noEntries ? null : ALL) : s.entries.get(k);
                if (sub != null) {
                    DynamicObjectCollection from = (DynamicObjectCollection) v;
                    DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType());
                    for (DynamicObject r : from) {
                        rows.add(copy(r, r.getDataEntityType(), sub));
                    }
                    rows.touched = false;
                    rows.loaded = true;
                    o.dataMap().put(k, rows);
                }
            } else if (s.all || s.fields.contains(k) || "id".equals(k) || "seq".equals(k)) {
                o.dataMap().put(k, copyValue(v));
            }
        }
        for (String k : s.entries.keySet()) {
            if (!o.dataMap().containsKey(k)) {
                o.getDynamicObjectCollection(k).loaded = true;
            }
        }
        return o;
    }

    private static Object copyValue(Object v) {
        if (v instanceof LocaleString) {
            OrmLocaleValue text = new OrmLocaleValue();
            text.putAll((LocaleString) v);
            return text;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static Object flatValue(DynamicObject view, String entry, DynamicObject entryRow, String path) {
        Object[] hit;
        if (entry != null && head(path).equals(entry)) {
            if (entryRow == null) {
                return null;
            }
            hit = path.equals(entry) ? new Object[]{null, entryRow.getPkValue()}
                : entryRow.resolvePath(path.substring(entry.length() + 1), true);
        } else {
            hit = view.resolvePath(path, true);
        }
        Prop p = (Prop) hit[0];
        Object v = hit[1];
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v == null && p != null && p.kind == DynamicObjectType.REF) {
            return 0L;
        }
        return copyValue(plain(v));
    }

    // ------------------------------------------------------------------ writes

    private static void saveObject(DynamicObject o) {
        DynamicObjectType t = type(o.getDataEntityType().getName());
        long id = assignId(o);
        Rec r = findRec(t, id);
        if (r != null) {
            journal(r.root, r.rootId);
            write(t, r.row, o);
            return;
        }
        if (t.viewEntry == null) {
            DynamicObjectType rootType = t.rowType == null ? t : type(t.viewBase);
            journal(rootType.getName(), id);
            DynamicObject row = blankRow(rootType, id);
            write(t, row, o);
            if (rootType.his && DynamicObject.toLong(row.dataMap().get("boid")) == 0) {
                row.dataMap().put("boid", id);
                o.dataMap().put("boid", id);
            }
            table(rootType.getName()).put(id, row);
            return;
        }
        long parentId = DynamicObject.toLong(o.dataMap().get(t.parentField));
        Rec parent = findRec(type(t.viewBase), parentId);
        if (parent == null) {
            throw new IllegalStateException(t.getName() + " " + id + ": no " + t.viewBase + " row " + parentId);
        }
        journal(parent.root, parent.rootId);
        DynamicObject row = blankRow(t.rowType, id);
        write(t, row, o);
        append(parent.row.getDynamicObjectCollection(t.viewEntry), row);
    }

    /** The object's id; one without an id gets a fresh one (fresh ids stay above every id saved). */
    private static long assignId(DynamicObject o) {
        long id = id(o);
        if (id == 0) {
            id = IDS.incrementAndGet();
            o.dataMap().put("id", id);
        } else {
            IDS.accumulateAndGet(id, Math::max);
        }
        return id;
    }

    private static DynamicObject blankRow(DynamicObjectType type, long id) {
        DynamicObject row = DynamicObject.blank(type);
        row.dataMap().put("id", id);
        return row;
    }

    /** Adds a stored entry row; an unset seq becomes its 1-based position. */
    private static void append(DynamicObjectCollection rows, DynamicObject row) {
        if (DynamicObject.toLong(row.dataMap().get("seq")) == 0) {
            row.dataMap().put("seq", rows.size() + 1);
        }
        rows.add(row);
    }

    /** Copies the values o holds into the stored row (entries: when loaded or changed). */
    private static void write(DynamicObjectType t, DynamicObject row, DynamicObject o) {
        for (Map.Entry<String, Object> e : o.dataMap().entrySet()) {
            String k = t == null ? e.getKey() : t.unalias(e.getKey());
            Object v = e.getValue();
            Prop p = t == null ? null : t.prop(k);
            if ("id".equals(k) || t != null && k.equals(t.parentField)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                if (rows.loaded || rows.touched) {
                    writeRows(p, row, k, rows);
                }
            } else if (v instanceof DynamicObject) {
                row.dataMap().put(k, id((DynamicObject) v));
            } else if (p != null && p.kind == DynamicObjectType.MULTILANG && v instanceof String) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.put("zh_CN", (String) v);
                row.dataMap().put(k, text);
            } else {
                row.dataMap().put(k, copyValue(v));
            }
        }
    }

    private static void writeRows(Prop p, DynamicObject row, String key, DynamicObjectCollection source) {
        DynamicObjectType rowType = p != null && p.rowType != null ? p.rowType : source.getDynamicObjectType();
        Map<Long, DynamicObject> old = new HashMap<>();
        Object stored = row.dataMap().get(key);
        if (stored instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) stored) {
                old.put(id(r), r);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject e : source) {
            long id = assignId(e);
            DynamicObject target = old.containsKey(id) ? old.remove(id) : blankRow(rowType, id);
            write(rowType, target, e);
            append(rows, target);
        }
        row.dataMap().put(key, rows);
    }

    /** Gives the transaction scope of this thread (if any) the undo of the next write to that header row. */
    private static void journal(String root, long rootId) {
        TX.recordUndo(root + "#" + rootId, () -> {
            Map<Long, DynamicObject> table = table(root);
            DynamicObject before = table.get(rootId);
            DynamicObject snapshot = before == null ? null : copy(before, before.getDataEntityType(), ALL);
            return () -> {
                synchronized (LOCK) {
                    if (snapshot == null) {
                        table.remove(rootId);
                    } else {
                        table.put(rootId, copy(snapshot, snapshot.getDataEntityType(), ALL));
                    }
                }
            };
        });
    }
}
