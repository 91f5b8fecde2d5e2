package kd.occ.ocbase.common.enums.channel;

/**
 * 渠道属性
 */
public enum ChannelProperty {
	/** 直接渠道 */
	DIRECT_CHANNEL("1"),
	/** 间接渠道 */
	INDIRECT_CHANNEL("2"),
	/** 混合渠道 */
	MIX_CHANNEL("3");

	private final String value;

	ChannelProperty(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
