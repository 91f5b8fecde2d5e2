/*
 * Holds the stored code for internal goods, read through getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 商品属性：内部商品、渠道商品
 */
public enum GoodsBelongEnum {
	INNER("0");

	private final String value;

	GoodsBelongEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
