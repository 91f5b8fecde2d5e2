package kd.occ.ocbase.common.enums.channel;

/**
 * 渠道类型标识（渠道类型的 typeid）
 */
public enum ChannelTypeId {
	/** 分销商 */
	FENXIAOSHANG("001"),
	/** 分销门店 */
	FENXIAOMENDIAN("002"),
	/** 分销商兼门店 */
	FENXIAOSHANGJIANMENDIAN("003");

	private final String value;

	ChannelTypeId(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * 按 typeid 取渠道类型标识，没有时为 null
	 */
	public static ChannelTypeId ChannelTypeId(String value) {
		for (ChannelTypeId typeId : values()) {
			if (typeId.value.equals(value)) {
				return typeId;
			}
		}
		return null;
	}
}
