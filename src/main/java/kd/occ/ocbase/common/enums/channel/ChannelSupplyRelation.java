/*
 * Holds the supply-organisation relation code, read through getValue.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 渠道供货关系
 */
public enum ChannelSupplyRelation {
	/** 供货组织 */
	SUPPLY_ORG("A");

	private final String value;

	ChannelSupplyRelation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
