/*
 * Maps channel type ids, which are three-digit zero-padded strings, to constants, and finds a
 * constant again from its id.
 */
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
	FENXIAOSHANGJIANMENDIAN("003"),
	/** 内部组织 */
	NEIBUZUZHI("004"),
	/** 其它 */
	QITA("005"),
	/** 直营网点 */
	WANGDIAN("006"),
	/** 直营门店：独立核算 */
	ZHIYINGMENDIAN_DULIHESUAN("007"),
	/** 加盟门店：独立核算 */
	JIAMENGMENDIAN_DULIHESUAN("008"),
	/** 直营门店：非独立核算 */
	ZHIYINGMENDIAN_FEIDULIHESUAN("009"),
	/** 加盟门店：非独立核算 */
	JIAMENGMENDIAN_FEIDULIHESUAN("010");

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
		// The match is exact string equality, so "1" does not match "001"; a null or unknown value
		// gives null.
		for (ChannelTypeId typeId : values()) {
			if (typeId.value.equals(value)) {
				return typeId;
			}
		}
		return null;
	}
}
