/* Stand-in for the Kingdee Cosmic platform: basedata reference field property, written from the callers. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.H2Store;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    protected String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        return complexType;
    }

    @Override
    public DynamicObject loadReference(Object id) {
        return H2Store.loadOne(baseEntityId, id);
    }
}
