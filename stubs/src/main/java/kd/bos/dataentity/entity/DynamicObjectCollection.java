// Stand-in for the platform: the entry rows of a parent object (or a free list of objects). The store writes an
// object's entry rows back when they were loaded with it or changed since (add, addAll, addNew, clear,
// removeIf, removeAll).
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends java.util.ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType rowType;
    /** Set by the store when the rows came with a loaded object / by every change. */
    public transient boolean loaded;
    public transient boolean touched;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Appends and returns a new row of the entry type (with its default values). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        touched = true;
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        touched = true;
        return super.addAll(rows);
    }

    @Override
    public boolean removeIf(Predicate<? super DynamicObject> filter) {
        touched = true;
        return super.removeIf(filter);
    }

    @Override
    public boolean removeAll(Collection<?> rows) {
        touched = true;
        return super.removeAll(rows);
    }

    @Override
    public void clear() {
        touched = true;
        super.clear();
    }
}
