/* Stand-in for the Kingdee Cosmic platform: user reference field property (bos_user), written from the callers. */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
