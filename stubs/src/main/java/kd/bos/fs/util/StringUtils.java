/* Stand-in for the Kingdee Cosmic platform: string helpers of the file service, written from the callers. */
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }
}
