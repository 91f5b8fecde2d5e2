/* Stand-in for the Kingdee Cosmic platform: collection of entry rows, written from the callers. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        if (rows != null) addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() { return type; }
    public Object getParent() { return parent; }
    public void setParent(Object parent) { this.parent = parent; }
    public int getRowCount() { return size(); }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type.getProperties().containsKey("seq")) row.set("seq", size() + 1);
        add(row);
        return row;
    }

    private boolean adopt(DynamicObject row) {
        boolean own = row != null && parent instanceof DynamicObject && row.getDynamicObjectType() == type;
        if (own) row.setParent(parent);
        return own;
    }

    /** An entry row added at the end is numbered as addNew numbers it. */
    @Override
    public boolean add(DynamicObject row) {
        if (adopt(row) && type.getProperties().containsKey("seq")) row.set("seq", size() + 1);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        adopt(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) adopt(r);
        return super.addAll(rows);
    }
}
