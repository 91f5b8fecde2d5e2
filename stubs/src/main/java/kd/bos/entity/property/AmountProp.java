/* Stand-in for the Kingdee Cosmic platform: amount field property, written from the callers. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
