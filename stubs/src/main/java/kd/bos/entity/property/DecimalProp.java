/* Stand-in for the Kingdee Cosmic platform: decimal field property, written from the callers. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = BigDecimal.class;
        defaultValue = BigDecimal.ZERO;
    }
}
