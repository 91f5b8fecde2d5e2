/*
 * Blank and null checks on any object's toString, plus a separator join.
 */
package kd.occ.ocbase.common.util;

public class StringUtils {

	public static boolean isEmpty(Object obj) {
		return obj == null || obj.toString().trim().isEmpty();
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/**
	 * Unlike isEmpty, this does not trim, so "  " counts as not null even though isEmpty("  ") is
	 * true.
	 */
	public static boolean isNotNull(Object obj) {
		return obj != null && !obj.toString().isEmpty();
	}

	public static boolean isNull(String str) {
		return isEmpty(str);
	}

	public static boolean isNull(Object obj) {
		return isEmpty(obj);
	}

	public static String join(String separator, Object... values) {
		StringBuilder result = new StringBuilder();
		for (Object value : values) {
			// The separator is added only after the builder holds text, so leading empty values
			// vanish: join(",", "", "a", "b") gives "a,b". A null value is appended as "null".
			result.append(result.length() == 0 ? "" : separator).append(value);
		}
		return result.toString();
	}
}
