/*
 * Holds the optional bill-type control code, returned by toString.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 单据类型控制
 */
public enum BillTypeControl {
	/** 可选 */
	OPTIONAL("A");

	private final String value;

	BillTypeControl(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
