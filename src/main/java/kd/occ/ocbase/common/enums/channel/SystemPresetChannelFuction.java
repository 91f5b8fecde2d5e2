/*
 * Maps preset channel functions to the long primary keys of their preset records, read with
 * toLong.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 系统预置的渠道功能（预置数据的主键）
 */
public enum SystemPresetChannelFuction {
	/** 采购 */
	PURCHASE(1L),
	/** 库存 */
	STORAGE(2L),
	/** 结算 */
	BALANCE(3L);

	private final long id;

	SystemPresetChannelFuction(long id) {
		this.id = id;
	}

	public long toLong() {
		return id;
	}
}
