/* Stand-in for the Kingdee Cosmic platform: text field property, written from the callers. */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
    public VarcharProp() {
        propertyType = String.class;
        defaultValue = "";
    }
}
