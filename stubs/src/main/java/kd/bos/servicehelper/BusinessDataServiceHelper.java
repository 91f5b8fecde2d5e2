/* Stand-in for the Kingdee Cosmic platform: loading full business objects from the store, written from the callers. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.H2Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so every field is loaded, while the platform fills
     * only the listed properties; a top of -1 sets no row limit.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return QueryEngine.find(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        MainEntityType t = type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
        return H2Store.load(t, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return H2Store.loadOne(entityName, pk);
    }

    /**
     * selectProperties is ignored here, and the full object is read from the store.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return H2Store.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return H2Store.loadOne(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> l = QueryEngine.find(entityName, filters, null, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * This stub keeps no cache: each FromCache method reads the store again through the matching
     * non-cached call.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(QueryEngine.find(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(QueryEngine.find(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return toMap(QueryEngine.find(entityName, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(H2Store.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return toMap(Arrays.asList(load(pks, type)));
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> list) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : list) m.put(o.getPkValue(), o);
        return m;
    }

    /** Drops cached references so that basedata fields are read again from the store on next access. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        if (dataEntities == null) return;
        for (Object o : dataEntities) if (o instanceof DynamicObject) refresh((DynamicObject) o);
    }

    private static void refresh(DynamicObject o) {
        List<IDataEntityProperty> props = new ArrayList<>(o.getDynamicObjectType().getProperties());
        for (IDataEntityProperty p : props) {
            if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                DynamicComplexProperty cp = (DynamicComplexProperty) p;
                Object id = o.get(cp.getRefIdProp());
                if (!DynamicObject.isEmptyId(id)) o.set(cp, id);
            } else if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) refresh(r);
            }
        }
    }
}
