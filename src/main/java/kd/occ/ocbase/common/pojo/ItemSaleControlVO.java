/*
 * Immutable parameters for item saleability control. The sale organization, order channel, sale
 * channel, control type and only-usable flag are all fixed in the constructor. Getters expose only
 * the sale channel, the type and the flag; the organization and order channel have no getter.
 */
package kd.occ.ocbase.common.pojo;

import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;

/**
 * 商品可销控制参数
 */
public class ItemSaleControlVO {

	private final long saleOrgId;

	private final long orderChannelId;

	private final long saleChannelId;

	private final ItemSaleControlTypeEnum type;

	/** 是否只取可用商品 */
	private final boolean onlyEnable;

	public ItemSaleControlVO(long saleOrgId, long orderChannelId, long saleChannelId, ItemSaleControlTypeEnum type,
			boolean onlyEnable) {
		this.saleOrgId = saleOrgId;
		this.orderChannelId = orderChannelId;
		this.saleChannelId = saleChannelId;
		this.type = type;
		this.onlyEnable = onlyEnable;
	}

	public long getSaleChannelId() {
		return saleChannelId;
	}

	public ItemSaleControlTypeEnum getType() {
		return type;
	}

	public boolean isOnlyEnable() {
		return onlyEnable;
	}
}
