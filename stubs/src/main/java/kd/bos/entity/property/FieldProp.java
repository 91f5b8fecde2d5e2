/* Stand-in for the Kingdee Cosmic platform: base of stored field properties, written from the callers. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    protected String fieldType;

    public Object getDefValue() { return getDefaultValue(); }
    public void setDefValue(Object v) { setDefaultValue(v); }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
}
