/*
 * Maps the three preset goods types to their stored keys, read through getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 商品类型（预置的商品类型主键）
 */
public enum GoodsTypeEnum {
	NORMALGOODS("1"), COMBINEGOODS("2"), WEIGHTGOODS("3");

	private final String value;

	GoodsTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
