/* Stand-in for the Kingdee Cosmic platform: direct delete of business objects, written from the callers. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.H2Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : QueryEngine.find(entityName, filters, null, -1)) ids.add(o.getPkValue());
        return H2Store.delete(EntityMetadataCache.getDataEntityType(entityName), ids);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        H2Store.delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
