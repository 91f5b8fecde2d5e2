/*
 * Maps the three point-gift methods to their base-data codes "001", "002" and "003".
 */
package kd.occ.ocdbd.common.enums;

/**
 * 积分赠送方式（赠送方式基础资料编码）
 */
public enum PresentTypeEnum {

	/** 固定分值 */
	FIXED("001"),
	/** 比例系数 */
	RATE("002"),
	/** 随机赠送 */
	RANDOM("003");

	private final String number;

	PresentTypeEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
