/* Stand-in for the Kingdee Cosmic platform: multi-language text field property (plain String here), written from the callers. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
