/*
 * Holds the entry-in-sale inventory control code, returned by toString.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 库存控制模式
 */
public enum InventoryControlMode {
	/** 录入销售模式 */
	ENTRY_IN_SALE_MODE("A");

	private final String value;

	InventoryControlMode(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
