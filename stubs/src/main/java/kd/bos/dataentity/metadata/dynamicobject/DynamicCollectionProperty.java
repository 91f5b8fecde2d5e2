/* Stand-in for the Kingdee Cosmic platform: collection (entry) dynamic property, written from the callers. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        propertyType = DynamicObjectCollection.class;
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() { return itemType; }
    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }
    public void setItemType(DynamicObjectType t) { this.itemType = t; }
}
