/*
 * Holds the stored value for a checked flag, returned by toString.
 */
package kd.occ.ocbase.common.enums;

/**
 * 勾选值
 */
public enum Checked {
	YES("1");

	private final String value;

	Checked(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
