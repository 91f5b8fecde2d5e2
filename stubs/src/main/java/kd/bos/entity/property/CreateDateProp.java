/* Stand-in for the Kingdee Cosmic platform: creation time field property, written from the callers. */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
