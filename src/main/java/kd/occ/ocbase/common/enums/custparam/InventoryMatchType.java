/*
 * Holds the no-control inventory match code for customer parameters, returned by toString.
 */
package kd.occ.ocbase.common.enums.custparam;

/**
 * 库存匹配方式（客户参数）
 */
public enum InventoryMatchType {
	NO_CONTROL("A");

	private final String value;

	InventoryMatchType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
