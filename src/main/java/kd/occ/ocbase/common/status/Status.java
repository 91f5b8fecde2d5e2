/*
 * Data status whose toString yields the stored code, A or C, rather than the constant name.
 */
package kd.occ.ocbase.common.status;

/**
 * 数据状态
 */
public enum Status {
	/** 暂存 */
	SAVED("A"),
	/** 已审核 */
	AUDITED("C");

	private final String value;

	Status(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
