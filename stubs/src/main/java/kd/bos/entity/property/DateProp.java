/* Stand-in for the Kingdee Cosmic platform: date field property, written from the callers. */
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
        propertyType = Date.class;
        defaultValue = null;
    }
}
