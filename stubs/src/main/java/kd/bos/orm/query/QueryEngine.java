/* Stand-in for the Kingdee Cosmic platform: in-memory evaluation of property paths, filters, sorting and projections, written from the callers. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.db.H2Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Answers queries by loading every stored object of the entity from H2Store and then filtering,
 * binding entry rows, sorting and cutting to top in Java, unlike the platform, whose ORM turns a
 * query into SQL that the database runs.
 */
public final class QueryEngine {
    public static final Map<DynamicObjectType, DynamicObject> NO_BINDING = Collections.emptyMap();

    private QueryEngine() {
    }

    /** Values reached by a property path; several when the path crosses unbound entry rows, [null] when nothing. */
    public static List<Object> values(DynamicObject obj, String path, Map<DynamicObjectType, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        String[] parts = path.trim().split("\\.");
        if (parts.length > 1 && parts[0].equals(obj.getDynamicObjectType().getName()) && !obj.getDynamicObjectType().getProperties().containsKey(parts[0]))
            parts = Arrays.copyOfRange(parts, 1, parts.length);
        resolve(obj, parts, 0, bound == null ? NO_BINDING : bound, out);
        if (out.isEmpty()) out.add(null);
        return out;
    }

    public static Object value(DynamicObject obj, String path, Map<DynamicObjectType, DynamicObject> bound) {
        return values(obj, path, bound).get(0);
    }

    private static void resolve(DynamicObject obj, String[] parts, int i, Map<DynamicObjectType, DynamicObject> bound, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        if (i == parts.length) {
            out.add(obj);
            return;
        }
        DynamicObjectType t = obj.getDynamicObjectType();
        IDataEntityProperty p = t.getProperties().get(parts[i]);
        if (p == null) {
            if (t.getProperties().containsKey("fbasedataid")) {
                resolve((DynamicObject) obj.get("fbasedataid"), parts, i, bound, out);
                return;
            }
            for (IDataEntityProperty cp : t.getProperties()) {
                if (cp instanceof DynamicCollectionProperty && !(cp instanceof MulBasedataProp) && reaches(((DynamicCollectionProperty) cp).getItemType(), parts[i])) {
                    expand(obj, (DynamicCollectionProperty) cp, parts, i, bound, out);
                    return;
                }
            }
            throw new KDBizException("实体 " + t.getName() + " 不存在属性 " + String.join(".", parts));
        }
        boolean last = i + 1 == parts.length;
        if (p instanceof DynamicCollectionProperty) {
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            if (last && !(p instanceof MulBasedataProp) && !bound.containsKey(cp.getItemType())) {
                out.add(obj.get(p));
                return;
            }
            if (last) {
                String[] more = Arrays.copyOf(parts, parts.length + 1);
                more[parts.length] = "fbasedataid_id";
                expand(obj, cp, more, i + 1, bound, out);
            } else {
                expand(obj, cp, parts, i + 1, bound, out);
            }
            return;
        }
        if (p instanceof DynamicComplexProperty) {
            DynamicSimpleProperty ref = ((DynamicComplexProperty) p).getRefIdProp();
            if (ref != null && (last || i + 2 == parts.length && "id".equals(parts[i + 1]))) {
                out.add(obj.get(ref));
                return;
            }
            if (last) {
                out.add(obj.get(p));
                return;
            }
            resolve((DynamicObject) obj.get(p), parts, i + 1, bound, out);
            return;
        }
        Object v = obj.get(p);
        if (last) out.add(v);
        else if (v instanceof DynamicObject) resolve((DynamicObject) v, parts, i + 1, bound, out);
        else out.add(null);
    }

    private static void expand(DynamicObject obj, DynamicCollectionProperty cp, String[] parts, int next, Map<DynamicObjectType, DynamicObject> bound, List<Object> out) {
        DynamicObjectType itemType = cp.getItemType();
        if (bound.containsKey(itemType)) {
            resolve(bound.get(itemType), parts, next, bound, out);
            return;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(cp);
        if (rows.isEmpty()) out.add(null);
        for (DynamicObject r : rows) resolve(r, parts, next, bound, out);
    }

    private static boolean reaches(DynamicObjectType t, String name) {
        if (t.getProperties().containsKey(name)) return true;
        for (IDataEntityProperty p : t.getProperties())
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) && reaches(((DynamicCollectionProperty) p).getItemType(), name)) return true;
        return false;
    }

    /** Entry types (outermost first) a path goes through, from metadata only. */
    public static List<DynamicObjectType> entryChain(DynamicObjectType t, String path) {
        List<DynamicObjectType> chain = new ArrayList<>();
        String[] parts = path.trim().split("\\.");
        int i = parts.length > 1 && parts[0].equals(t.getName()) && !t.getProperties().containsKey(parts[0]) ? 1 : 0;
        while (i < parts.length) {
            IDataEntityProperty p = t.getProperties().get(parts[i]);
            if (p == null) {
                DynamicObjectType found = null;
                for (IDataEntityProperty cp : t.getProperties())
                    if (cp instanceof DynamicCollectionProperty && !(cp instanceof MulBasedataProp) && reaches(((DynamicCollectionProperty) cp).getItemType(), parts[i]))
                        found = ((DynamicCollectionProperty) cp).getItemType();
                if (found == null) return chain;
                chain.add(found);
                t = found;
                continue;
            }
            if (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp) return chain;
            t = ((DynamicCollectionProperty) p).getItemType();
            chain.add(t);
            i++;
        }
        return chain;
    }

    /** Java type of the value a path yields (basedata -> Long id), Object when unknown. */
    public static Class<?> pathType(DynamicObjectType t, String path) {
        String[] parts = path.trim().split("\\.");
        for (int i = 0; i < parts.length && t != null; i++) {
            IDataEntityProperty p = t.getProperties().get(parts[i]);
            if (p == null) {
                if (i == 0 && parts[0].equals(t.getName())) continue;
                DynamicObjectType found = null;
                for (IDataEntityProperty cp : t.getProperties())
                    if (cp instanceof DynamicCollectionProperty && reaches(((DynamicCollectionProperty) cp).getItemType(), parts[i]))
                        found = ((DynamicCollectionProperty) cp).getItemType();
                if (found == null && t.getProperties().get("fbasedataid") instanceof DynamicComplexProperty)
                    found = ((DynamicComplexProperty) t.getProperties().get("fbasedataid")).getComplexType();
                t = found;
                i--;
                if (t == null) return Object.class;
                continue;
            }
            boolean last = i + 1 == parts.length;
            if (p instanceof DynamicComplexProperty) {
                DynamicSimpleProperty ref = ((DynamicComplexProperty) p).getRefIdProp();
                if (ref != null && (last || i + 2 == parts.length && "id".equals(parts[i + 1]))) return ref.getPropertyType();
                t = ((DynamicComplexProperty) p).getComplexType();
            } else if (p instanceof DynamicCollectionProperty) {
                if (last) return p instanceof MulBasedataProp ? Long.class : Object.class;
                t = ((DynamicCollectionProperty) p).getItemType();
            } else {
                return last ? p.getPropertyType() : Object.class;
            }
        }
        return Object.class;
    }

    public static Object norm(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        if (v instanceof LocaleString) return v.toString();
        if (v instanceof Character) return v.toString();
        return v;
    }

    public static boolean looseEquals(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) return a == b;
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Loose comparison: numbers by value, booleans vs "1"/"true", dates; null when not comparable. */
    public static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) return null;
        if (a instanceof Boolean || b instanceof Boolean) return Boolean.compare(Boolean.TRUE.equals(ObjectConverter.toBoolean(a)), Boolean.TRUE.equals(ObjectConverter.toBoolean(b)));
        if (a instanceof Date || b instanceof Date) {
            try {
                return ObjectConverter.toDate(a).compareTo(ObjectConverter.toDate(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                BigDecimal x = ObjectConverter.toDecimal(a), y = ObjectConverter.toDecimal(b);
                return x == null || y == null ? null : x.compareTo(y);
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static final Comparator<Object> ORDER = (a, b) -> {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        Integer c = compare(a, b);
        return c != null ? c : a.toString().compareTo(b.toString());
    };

    public static boolean testAll(DynamicObject obj, QFilter[] filters, Map<DynamicObjectType, DynamicObject> bound) {
        if (filters != null) for (QFilter f : filters) if (f != null && !f.test(obj, bound)) return false;
        return true;
    }

    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : H2Store.loadAll(t)) if (testAll(o, filters, NO_BINDING)) list.add(o);
        List<Ctx> ctx = new ArrayList<>();
        for (DynamicObject o : list) ctx.add(new Ctx(o, NO_BINDING));
        sort(ctx, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Ctx c : ctx) {
            if (top > 0 && result.size() >= top) break;
            result.add(c.obj);
        }
        return result;
    }

    static final class Ctx {
        final DynamicObject obj;
        final Map<DynamicObjectType, DynamicObject> bound;

        Ctx(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
            this.obj = obj;
            this.bound = bound;
        }
    }

    private static void sort(List<Ctx> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) return;
        Comparator<Ctx> cmp = null;
        for (String item : orderBy.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Ctx> c = (x, y) -> ORDER.compare(value(x.obj, w[0], x.bound), value(y.obj, w[0], y.bound));
            if (desc) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) rows.sort(cmp);
    }

    /** Flat rows: one property per selected field (named as written or by its alias), one row per entry row when entry fields are selected. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = parseSelect(t, selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            if (rowType.getProperties().containsKey(f[1])) continue;
            rowType.addProperty(new DynamicSimpleProperty(f[1], pathType(t, f[0]), null));
        }
        List<DynamicObjectType> chain = new ArrayList<>();
        for (String[] f : fields) {
            List<DynamicObjectType> c = entryChain(t, f[0]);
            if (c.size() > chain.size()) chain = c;
        }
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject o : H2Store.loadAll(t)) {
            if (!testAll(o, filters, NO_BINDING)) continue;
            List<Map<DynamicObjectType, DynamicObject>> bindings = new ArrayList<>();
            bind(o, chain, 0, new HashMap<>(), bindings);
            for (Map<DynamicObjectType, DynamicObject> b : bindings) if (b.isEmpty() || testAll(o, filters, b)) rows.add(new Ctx(o, b));
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Ctx c : rows) {
            if (top > 0 && result.size() >= top) break;
            DynamicObject r = new DynamicObject(rowType);
            for (String[] f : fields) {
                Object v = norm(value(c.obj, f[0], c.bound));
                if (v instanceof DynamicObjectCollection) v = null;
                r.set(f[1], v);
            }
            r.getDataEntityState().setFromDatabase(true);
            result.add(r);
        }
        return result;
    }

    private static void bind(DynamicObject owner, List<DynamicObjectType> chain, int level, Map<DynamicObjectType, DynamicObject> cur, List<Map<DynamicObjectType, DynamicObject>> out) {
        if (level == chain.size()) {
            out.add(new HashMap<>(cur));
            return;
        }
        DynamicObjectType et = chain.get(level);
        DynamicObjectCollection rows = null;
        if (owner != null)
            for (IDataEntityProperty p : owner.getDynamicObjectType().getProperties())
                if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() == et) rows = (DynamicObjectCollection) owner.get(p);
        if (rows == null || rows.isEmpty()) {
            for (int l = level; l < chain.size(); l++) cur.put(chain.get(l), null);
            out.add(new HashMap<>(cur));
            for (int l = level; l < chain.size(); l++) cur.remove(chain.get(l));
            return;
        }
        for (DynamicObject r : rows) {
            cur.put(et, r);
            bind(r, chain, level + 1, cur, out);
            cur.remove(et);
        }
    }

    /** [path, result name] pairs; "a as b" gives name b; "*" expands to the main fields. */
    public static List<String[]> parseSelect(MainEntityType t, String selectFields) {
        List<String[]> list = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : t.getProperties())
                if (!(p instanceof DynamicCollectionProperty) && !(p.getName().endsWith("_id") && t.getProperties().get(p.getName().substring(0, p.getName().length() - 3)) instanceof DynamicComplexProperty))
                    list.add(new String[]{p.getName(), p.getName()});
            return list;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) continue;
            String[] w = s.split("(?i)\\s+as\\s+|\\s+");
            list.add(new String[]{w[0], w.length > 1 ? w[w.length - 1] : w[0]});
        }
        return list;
    }
}
