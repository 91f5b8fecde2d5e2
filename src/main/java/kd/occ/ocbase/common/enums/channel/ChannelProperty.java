/*
 * Maps channel properties to stored codes, and finds a property again from its code.
 */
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
	MIX_CHANNEL("3"),
	/** 内部组织 */
	INNER_ORG("4");

	private final String value;

	ChannelProperty(String value) {
		this.value = value;
	}

	/**
	 * 按取值找渠道属性，找不到时为null
	 */
	public static ChannelProperty ChannelProperty(String value) {
		// A linear search over values(); a null or unknown value returns null, e.g. "3" gives
		// MIX_CHANNEL.
		for (ChannelProperty property : values()) {
			if (property.value.equals(value)) {
				return property;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return value;
	}
}
