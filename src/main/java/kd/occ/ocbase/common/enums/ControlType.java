/*
 * Holds the no-control code for transfer control, returned by toString.
 */
package kd.occ.ocbase.common.enums;

/**
 * 控制方式（调拨控制方式的取值）
 */
public enum ControlType {
	NO_CONTROL("A");

	private final String value;

	ControlType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
