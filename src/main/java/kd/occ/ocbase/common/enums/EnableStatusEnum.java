/*
 * Maps the enabled and disabled states to stored codes read with getValue; ItemBusinessHelper uses
 * ENABLE.
 */
package kd.occ.ocbase.common.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {

	/** 可用 */
	ENABLE("1"),
	/** 禁用 */
	DISABLE("0");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
