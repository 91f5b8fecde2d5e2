/* Stand-in for the Kingdee Cosmic platform: string helpers, written from the callers. */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }

    public static String join(Object[] items, String separator) {
        return kd.bos.dataentity.utils.StringUtils.join(items, separator);
    }

    public static String join(Iterable<?> items, String separator) {
        return kd.bos.dataentity.utils.StringUtils.join(items, separator);
    }
}
