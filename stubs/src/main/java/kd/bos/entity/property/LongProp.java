/* Stand-in for the Kingdee Cosmic platform: long field property, written from the callers. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }
}
