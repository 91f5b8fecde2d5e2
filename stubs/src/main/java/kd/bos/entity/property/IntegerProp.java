/* Stand-in for the Kingdee Cosmic platform: integer field property, written from the callers. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        defaultValue = 0;
    }
}
