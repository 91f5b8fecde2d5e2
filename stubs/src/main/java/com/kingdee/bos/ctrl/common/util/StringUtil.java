/* Stand-in for the Kingdee Cosmic platform: string helpers, written from the callers. */
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
