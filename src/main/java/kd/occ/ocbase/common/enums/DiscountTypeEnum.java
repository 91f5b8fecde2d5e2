/*
 * Maps the two discount methods to their stored codes, which are read through getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {

	/** 单位折扣率 */
	DISRATE("A"),
	/** 单位折扣额 */
	UNITDIS("B");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
