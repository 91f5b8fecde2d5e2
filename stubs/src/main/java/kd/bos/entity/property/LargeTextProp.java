/* Stand-in for the Kingdee Cosmic platform: large text field property, written from the callers. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
