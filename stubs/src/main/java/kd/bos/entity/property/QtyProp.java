/* Stand-in for the Kingdee Cosmic platform: quantity field property, written from the callers. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
