/*
 * Holds the global-share control strategy code, exposed through toString rather than a getter.
 */
package kd.occ.ocbase.common.enums;

/**
 * 管控策略
 */
public enum ControlStrategy {
	/** 全局共享 */
	SHARE_IN_GLOBAL("5");

	private final String value;

	ControlStrategy(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
