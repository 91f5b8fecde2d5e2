/*
 * Maps the draft and audited data states to stored codes; AUDIT feeds the item filter.
 */
package kd.occ.ocbase.common.enums;

/**
 * 数据状态
 */
public enum StatusEnum {
	DRAFT("A"), AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
