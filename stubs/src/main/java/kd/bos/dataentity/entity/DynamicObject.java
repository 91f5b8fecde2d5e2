/* Stand-in for the Kingdee Cosmic platform: dynamic data entity, written from the callers. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.exception.KDException;

public class DynamicObject {
    private final DynamicObjectType type;
    private Object[] values;
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[0];
        ensure(type.getProperties().size() - 1);
    }

    private void ensure(int index) {
        if (index < values.length) return;
        int from = values.length;
        values = Arrays.copyOf(values, type.getProperties().size());
        for (int i = from; i < values.length; i++) values[i] = defaultOf(type.getProperties().get(i));
    }

    private Object defaultOf(IDataEntityProperty p) {
        if (p instanceof DynamicCollectionProperty) return new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
        if (p instanceof DynamicSimpleProperty) {
            Object d = ((DynamicSimpleProperty) p).getDefaultValue();
            if (d instanceof Date) return new Date(((Date) d).getTime());
            if (d instanceof LocaleString) return LocaleString.fromMap((LocaleString) d);
            return d;
        }
        return null;
    }

    private IDataEntityProperty prop(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) throw new KDException("属性 " + name + " 不存在于实体 " + type.getName() + " 中");
        return p;
    }

    private int idx(IDataEntityProperty p) {
        int i = p.getOrdinal();
        if (i < 0 || i >= type.getProperties().size() || type.getProperties().get(i) != p) {
            IDataEntityProperty own = prop(p.getName());
            i = own.getOrdinal();
        }
        ensure(i);
        return i;
    }

    public static boolean isEmptyId(Object id) {
        if (id == null) return true;
        if (id instanceof Number) return ((Number) id).longValue() == 0 && !(id instanceof BigDecimal && ((BigDecimal) id).signum() != 0);
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    private static boolean sameId(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return a.toString().equals(b.toString());
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !type.getProperties().containsKey(name)) {
            // a loaded object answers a path of its references (parent.id) through the referenced object
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        return get(prop(name));
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty p) {
        int i = idx(p);
        Object v = values[i];
        if (p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            DynamicSimpleProperty ref = cp.getRefIdProp();
            if (ref == null) return v;
            Object id = values[idx(ref)];
            if (v != null && (isEmptyId(id) || sameId(((DynamicObject) v).getPkValue(), id))) return v;
            if (isEmptyId(id)) return null;
            v = cp.loadReference(id);
            values[i] = v;
        }
        return v;
    }

    public void set(String name, Object value) {
        set(prop(name), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        int i = idx(p);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection coll = (DynamicObjectCollection) values[i];
            if (value == coll) return;
            coll.clear();
            if (value instanceof Iterable) for (Object o : (Iterable<?>) value) coll.add((DynamicObject) o);
        } else if (p instanceof DynamicComplexProperty) {
            DynamicSimpleProperty ref = ((DynamicComplexProperty) p).getRefIdProp();
            if (value instanceof DynamicObject || value == null) {
                values[i] = value;
                if (ref != null) values[idx(ref)] = value == null ? ref.getDefaultValue() : ObjectConverter.convert(((DynamicObject) value).getPkValue(), ref.getPropertyType());
            } else if (ref != null) {
                values[idx(ref)] = isEmptyId(value) ? ref.getDefaultValue() : ObjectConverter.convert(value, ref.getPropertyType(), true);
                values[i] = null;
            } else {
                throw new KDException("属性 " + p.getName() + " 不接受值 " + value);
            }
        } else {
            values[i] = ObjectConverter.convert(value, p.getPropertyType(), true);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public DynamicObjectType getDynamicObjectType() { return type; }
    public DynamicObjectType getDataEntityType() { return type; }
    public DataEntityState getDataEntityState() { return state; }
    public DynamicObject getParent() { return parent; }
    public void setParent(Object parent) { this.parent = (DynamicObject) parent; }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        if (pk == null) pk = type.getProperties().get("id");
        return pk == null ? null : get(pk);
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty p = type.getPrimaryKey();
        set(p != null ? p : prop("id"), pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) return null;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        BigDecimal d = v == null ? null : ObjectConverter.toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Boolean b = ObjectConverter.toBoolean(get(name));
        return b != null && b;
    }

    public BigDecimal getBigDecimal(String name) {
        return ObjectConverter.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return ObjectConverter.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) return (LocaleString) v;
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type.getName())).append('{');
        for (int i = 0; i < type.getProperties().size(); i++) {
            IDataEntityProperty p = type.getProperties().get(i);
            if (p instanceof DynamicComplexProperty) continue;
            ensure(i);
            Object v = values[i];
            if (i > 0) sb.append(", ");
            sb.append(p.getName()).append('=').append(v instanceof DynamicObjectCollection ? "[" + ((DynamicObjectCollection) v).size() + " rows]" : v);
        }
        return sb.append('}').toString();
    }
}
