/* Stand-in for the Kingdee Cosmic platform: string helpers, written from the callers. */
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }
}
