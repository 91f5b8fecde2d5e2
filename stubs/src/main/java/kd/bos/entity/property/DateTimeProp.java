/* Stand-in for the Kingdee Cosmic platform: date-time field property, written from the callers. */
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
