/*
 * Lenient conversion of numbers, base data objects and text to long ids, with null and blank text
 * mapping to 0.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 类型转换
 */
public class Convert {

	public static long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		// Fractional numbers are truncated by longValue; for example, 3.9 gives 3.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof DynamicObject) {
			return DynamicObjectUtils.getPkValue((DynamicObject) value);
		}
		String str = value.toString().trim();
		return str.isEmpty() ? 0L : Long.parseLong(str);
	}

	public static Long[] toLongArray(Object[] values) {
		// A null array gives an empty result, and null elements become 0.
		Long[] result = new Long[values == null ? 0 : values.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = toLong(values[i]);
		}
		return result;
	}
}
