/*
 * Builds parts of a ticket code: a fixed value cased by a format code, and a run of random decimal
 * digits.
 */
package kd.occ.ocdbd.business.helper;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 券编码规则
 */
public class TicketRuleCodeHelper {

	/** 格式：不变 */
	public static final String FORMAT_NONE = "0";
	/** 格式：大写 */
	public static final String FORMAT_UPPER = "1";
	/** 格式：小写 */
	public static final String FORMAT_LOWER = "2";

	/**
	 * 按格式转换固定值
	 */
	public static String getStrFormat(String value, String format) {
		// Both null and the literal text "null" give an empty string; an unknown format code
		// returns the value unchanged.
		if (value == null || "null".equals(value)) {
			return "";
		}
		if (FORMAT_UPPER.equals(format)) {
			return value.toUpperCase();
		}
		if (FORMAT_LOWER.equals(format)) {
			return value.toLowerCase();
		}
		return value;
	}

	/**
	 * 指定位数的随机数字
	 */
	public static String getRandom(int len) {
		StringBuilder random = new StringBuilder();
		// len 0 or less gives ""; each digit is drawn on its own, so "042" is possible for len 3.
		for (int i = 0; i < len; i++) {
			random.append(ThreadLocalRandom.current().nextInt(10));
		}
		return random.toString();
	}
}
