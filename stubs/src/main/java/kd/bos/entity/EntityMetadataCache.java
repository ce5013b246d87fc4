// Stand-in for the platform: entity types, read once from the classpath resources pbs-entities.txt,
// platform-entities.txt and epa-entities.txt (in this order, those that exist; format described at the top of
// pbs-entities.txt). An entity missing from them gets a type with only an id.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

/**
 * The first lookup loads the files under the class lock. Each line, with any # comment cut off, is
 * split on blanks. An entity line builds a type from its flags (basedata, his, view=base or
 * base.entry, parent, rowid), and any other line adds a field at a dotted path whose type word is
 * one of KINDS or text. Ref and mulref fields take a target, alias fields a name, and entry and
 * mulref fields get a row type with seq. A view reads its base type when its line is read, so the
 * base must come earlier, and a bad line fails with file:line.
 */
public class EntityMetadataCache {
    private static final String[] FILES = {"pbs-entities.txt", "platform-entities.txt", "epa-entities.txt"};
    private static final String[] KINDS = {"", "long", "int", "decimal", "string", "date", "boolean", "multilang",
        "ref", "mulref", "entry", "alias"};
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static boolean loaded;

    /** The type of the entity (created empty when the schema does not declare it). */
    public static synchronized DynamicObjectType getDataEntityType(String entity) {
        if (!loaded) {
            loaded = true;
            for (String file : FILES) {
                read(file);
            }
        }
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    /** A type of the entity holding only the listed properties. */
    public static DynamicObjectType getSubDataEntityType(String entity, Collection<String> propNames) {
        DynamicObjectType full = getDataEntityType(entity);
        DynamicObjectType sub = new DynamicObjectType(entity);
        for (String n : propNames) {
            Prop p = full.prop(n);
            if (p != null) {
                sub.props.put(n, p);
            }
        }
        return sub;
    }

    private static void read(String file) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                int hash = line.indexOf('#');
                String[] t = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
                if (t[0].isEmpty()) {
                    continue;
                }
                try {
                    if ("entity".equals(t[0])) {
                        entity(t);
                    } else {
                        field(t);
                    }
                } catch (RuntimeException e) {
                    throw new IllegalStateException(file + ":" + no + ": " + line, e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void entity(String[] t) {
        Map<String, String> flags = new HashMap<>();
        for (int i = 2; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            flags.put(eq < 0 ? t[i] : t[i].substring(0, eq), eq < 0 ? "" : t[i].substring(eq + 1));
        }
        DynamicObjectType type = flags.containsKey("basedata") ? new BasedataEntityType(t[1]) : new DynamicObjectType(t[1]);
        type.his = flags.containsKey("his");
        String view = flags.get("view");
        if (view != null) {
            int dot = view.indexOf('.');
            type.viewBase = dot < 0 ? view : view.substring(0, dot);
            DynamicObjectType base = TYPES.get(type.viewBase);
            if (dot < 0) {
                type.rowType = base;
                type.noEntries = true;
            } else {
                type.viewEntry = view.substring(dot + 1);
                type.rowType = base.prop(type.viewEntry).rowType;
                type.parentField = flags.get("parent");
            }
            String rowId = flags.get("rowid");
            if (rowId != null) {
                Prop p = new Prop(rowId, DynamicObjectType.ALIAS);
                p.alias = "id";
                type.props.put(rowId, p);
            }
        }
        TYPES.put(t[1], type);
    }

    private static void field(String[] t) {
        String[] path = t[0].split("\\.");
        DynamicObjectType owner = TYPES.get(path[0]);
        for (int i = 1; i < path.length - 1; i++) {
            owner = owner.prop(path[i]).rowType;
        }
        String name = path[path.length - 1];
        int kind = java.util.Arrays.asList(KINDS).indexOf(t[1]);
        if (kind <= 0) {
            kind = "text".equals(t[1]) ? DynamicObjectType.STRING : -1;
        }
        if (kind < 0) {
            throw new IllegalArgumentException("unknown type " + t[1]);
        }
        Prop p = new Prop(name, kind);
        int next = 2;
        if (kind == DynamicObjectType.REF || kind == DynamicObjectType.MULREF) {
            p.target = t[next++];
        } else if (kind == DynamicObjectType.ALIAS) {
            p.alias = t[next++];
        }
        if (kind == DynamicObjectType.ENTRY || kind == DynamicObjectType.MULREF) {
            p.rowType = new DynamicObjectType(name);
            p.rowType.props.put("seq", new Prop("seq", DynamicObjectType.INT));
            if (kind == DynamicObjectType.MULREF) {
                Prop f = new Prop("fbasedataid", DynamicObjectType.REF);
                f.target = p.target;
                p.rowType.props.put(f.name, f);
            }
        }
        for (int i = next; i < t.length; i++) {
            if (t[i].startsWith("default=")) {
                p.dflt = defaultValue(kind, t[i].substring(8).replace("\"", ""));
            }
        }
        // A view shares the fields of the rows it shows; only its parent field and aliases are its own.
        boolean own = owner.rowType == null || kind == DynamicObjectType.ALIAS || name.equals(owner.parentField);
        (own ? owner : owner.rowType).props.put(name, p);
    }

    private static Object defaultValue(int kind, String v) {
        switch (kind) {
            case DynamicObjectType.BOOLEAN:
                return "true".equals(v) || "1".equals(v);
            case DynamicObjectType.LONG:
                return Long.valueOf(v);
            case DynamicObjectType.INT:
                return Integer.valueOf(v);
            case DynamicObjectType.DECIMAL:
                return new BigDecimal(v);
            default:
                return v;
        }
    }
}
