/* Stand-in for the Kingdee Cosmic platform: organization reference field property (bos_org), written from the callers. */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
