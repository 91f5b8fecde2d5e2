/* Stand-in for the Kingdee Cosmic platform: multi-select combo field property (",a,b," string), written from the callers. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
