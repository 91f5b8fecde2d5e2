/* Stand-in for the Kingdee Cosmic platform: boolean field property, written from the callers. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        defaultValue = Boolean.FALSE;
    }
}
