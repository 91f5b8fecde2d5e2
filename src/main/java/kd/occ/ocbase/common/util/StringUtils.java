package kd.occ.ocbase.common.util;

public class StringUtils {

	public static boolean isEmpty(Object obj) {
		return obj == null || obj.toString().trim().isEmpty();
	}
}
