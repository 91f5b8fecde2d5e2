/*
 * Holds the stored code for the enabled state, returned by toString.
 */
package kd.occ.ocbase.common.enums;

/**
 * 启用状态
 */
public enum Enable {
	/** 可用 */
	ENABLE("1");

	private final String value;

	Enable(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
