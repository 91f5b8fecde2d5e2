/* Stand-in for the Kingdee Cosmic platform: price field property, written from the callers. */
package kd.bos.entity.property;

public class PriceProp extends AmountProp {
}
