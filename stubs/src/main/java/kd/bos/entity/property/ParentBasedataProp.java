/* Stand-in for the Kingdee Cosmic platform: parent reference field property (same entity), written from the callers. */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
