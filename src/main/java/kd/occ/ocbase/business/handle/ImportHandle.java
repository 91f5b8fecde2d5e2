/*
 * Extracts a trimmed number from an import row field, whether the field holds the number itself or
 * a map with a number key.
 */
package kd.occ.ocbase.business.handle;

import java.util.Map;

/**
 * 引入数据处理
 */
public class ImportHandle {

	/**
	 * 引入数据中基础资料字段的编码，没有时为null
	 */
	public String getNumber(Map<String, Object> data, String key) {
		Object value = data.get(key);
		if (value instanceof Map) {
			value = ((Map<?, ?>) value).get("number");
		}
		// Blank values become null, e.g. " A01 " gives "A01" and "  " gives null.
		return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
	}
}
