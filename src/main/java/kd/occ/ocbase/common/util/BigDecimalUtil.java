/*
 * Lenient BigDecimal conversion: a BigDecimal passes through unchanged, any other value is parsed
 * from its trimmed text, and unparsable text throws NumberFormatException.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

	/**
	 * 转为 BigDecimal，空值为 0
	 */
	public static BigDecimal toBigDecimal(Object value) {
		if (value == null || StringUtils.isEmpty(value)) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
	}
}
