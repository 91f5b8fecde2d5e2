/*
 * Tells whether a primary key counts as unset.
 */
package kd.occ.ocbase.common.util;

public class WebUtil {

	/**
	 * 主键为空：null、空串、"0"或0
	 */
	public static boolean isEmptyId(Object id) {
		if (id == null) {
			return true;
		}
		// Numbers compare by longValue, so 0.5 truncates to 0 and counts as empty. Strings are
		// trimmed, so " 0 " is empty but "00" is not.
		if (id instanceof Number) {
			return ((Number) id).longValue() == 0L;
		}
		String str = id.toString().trim();
		return str.isEmpty() || "0".equals(str);
	}
}
