/* Stand-in for the Kingdee Cosmic platform: reference (complex) dynamic property, written from the callers. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    protected DynamicObjectType complexType;
    protected DynamicSimpleProperty refIdProp;

    public DynamicComplexProperty() {
        propertyType = DynamicObject.class;
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() { return complexType; }
    public void setComplexType(DynamicObjectType t) { this.complexType = t; }
    public DynamicSimpleProperty getRefIdProp() { return refIdProp; }
    public void setRefIdProp(DynamicSimpleProperty p) { this.refIdProp = p; }
    public String getRefIdPropName() { return refIdProp == null ? null : refIdProp.getName(); }

    public DynamicObject loadReference(Object id) {
        return null;
    }
}
