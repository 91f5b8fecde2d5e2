/*
 * Holds a shared BigDecimal constant for 100.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

	/**
	 * Built from an int, so the value is exactly 100 with scale 0.
	 */
	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
