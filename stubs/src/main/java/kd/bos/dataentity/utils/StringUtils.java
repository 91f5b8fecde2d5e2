/* Stand-in for the Kingdee Cosmic platform: string helpers, written from the callers. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
    public static boolean isBlank(Object o) { return o == null || isBlank(o.toString()); }
    public static boolean isNotBlank(CharSequence s) { return s != null && !isBlank(s.toString()); }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) for (int i = 0; i < items.length; i++) sb.append(i > 0 ? separator : "").append(items[i] == null ? "" : items[i]);
        return sb.toString();
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) for (Object o : items) sb.append(sb.length() > 0 ? separator : "").append(o == null ? "" : o);
        return sb.toString();
    }
}
