/* Stand-in for the Kingdee Cosmic platform: picture field property, written from the callers. */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        propertyType = String.class;
        defaultValue = "";
    }
}
