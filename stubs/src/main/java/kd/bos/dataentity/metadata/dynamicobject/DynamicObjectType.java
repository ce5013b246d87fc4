// Stand-in for the platform: the type of an entity or of an entry row, with the properties read from the
// entity schema files (EntityMetadataCache). A view (an entity showing the rows of another entity or entry)
// keeps the type of the rows it shows in rowType; its own properties are the parent field and aliases.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    public static final int LONG = 1, INT = 2, DECIMAL = 3, STRING = 4, DATE = 5, BOOLEAN = 6, MULTILANG = 7,
            REF = 8, MULREF = 9, ENTRY = 10, ALIAS = 11;

    /** A property: its kind, ref target entity, row type (entry/mulref), aliased name, default of new objects. */
    public static class Prop {
        public final String name;
        public final int kind;
        public String target;
        public DynamicObjectType rowType;
        public String alias;
        public Object dflt;

        public Prop(String name, int kind) {
            this.name = name;
            this.kind = kind;
        }
    }

    private final String name;
    public final Map<String, Prop> props = new LinkedHashMap<>();
    /** Views: the rows shown are those of viewBase (its entry viewEntry when set); parentField = owner id. */
    public DynamicObjectType rowType;
    public String viewBase;
    public String viewEntry;
    public String parentField;
    public boolean noEntries;
    public boolean his;

    public DynamicObjectType(String name) {
        this.name = name;
        props.put("id", new Prop("id", LONG));
    }

    public String getName() {
        return name;
    }

    /** The property of that name (own, else of the rows shown by a view), or null. */
    public Prop prop(String propName) {
        Prop p = props.get(propName);
        if (p == null && rowType != null) {
            p = rowType.prop(propName);
            if (p != null && noEntries && p.kind == ENTRY) {
                return null;
            }
        }
        return p;
    }

    /** The field a property name stands for: the aliased field for an alias, else the name itself. */
    public String unalias(String propName) {
        Prop p = prop(propName);
        return p != null && p.kind == ALIAS ? p.alias : propName;
    }

    /** All properties, the view's own first. */
    public List<Prop> allProps() {
        List<Prop> all = new ArrayList<>(props.values());
        if (rowType != null) {
            for (Prop p : rowType.allProps()) {
                if (!props.containsKey(p.name) && !(noEntries && p.kind == ENTRY)) {
                    all.add(p);
                }
            }
        }
        return all;
    }
}
