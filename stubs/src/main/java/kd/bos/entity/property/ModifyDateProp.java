/* Stand-in for the Kingdee Cosmic platform: modification time field property, written from the callers. */
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
