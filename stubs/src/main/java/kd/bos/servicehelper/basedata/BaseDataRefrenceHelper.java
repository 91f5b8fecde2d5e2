/* Stand-in for the Kingdee Cosmic platform: which stored records reference a base-data record, looked up over every entity of the metadata, written from the callers. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityNum, Object pk) {
        return !getAllRefs(entityNum, pk).isEmpty();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entityNum, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String id : EntityMetadataCache.getAllEntityIds()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(id);
            if (!type.hasTable()) {
                continue;
            }
            for (EntityType et : type.getAllEntities().values()) {
                String prefix = et == type ? "" : et.getName() + ".";
                for (IDataEntityProperty p : et.getProperties()) {
                    String path = p instanceof MulBasedataProp && entityNum.equals(((MulBasedataProp) p).getBaseEntityId())
                            ? prefix + p.getName() + ".fbasedataid.id"
                            : p instanceof BasedataProp && entityNum.equals(((BasedataProp) p).getBaseEntityId())
                            ? prefix + p.getName() + ".id" : null;
                    if (path != null && QueryServiceHelper.exists(id, new QFilter(path, "=", pk).toArray())) {
                        refs.add(new BaseDataRefenceKey(id, prefix + p.getName()));
                    }
                }
            }
        }
        return refs;
    }
}
