/*
 * Maps the three sales-flow control methods to their codes, returned by toString.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 销售流向控制方式
 */
public enum SaleControlMode {
	/** 销量开单 */
	XIAOLIANGKAIDAN("1"),
	/** 不管销量 */
	BUGUANXIAOLIANG("2"),
	/** POS收银 */
	POS_SHOUYIN("3");

	private final String value;

	SaleControlMode(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
