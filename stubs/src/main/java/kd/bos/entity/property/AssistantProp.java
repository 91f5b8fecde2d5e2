/* Stand-in for the Kingdee Cosmic platform: assistant data reference field property, written from the callers. */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
