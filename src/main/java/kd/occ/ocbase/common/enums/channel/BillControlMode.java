/*
 * Holds the code for internal billing with internal ordering, returned by toString.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 单据控制模式
 */
public enum BillControlMode {
	/** 内部开单内部下单 */
	I_BILL_I_ORDER("A");

	private final String value;

	BillControlMode(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
