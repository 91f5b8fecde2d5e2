package kd.occ.ocbase.common.enums.item;

/**
 * 商品可销控制方式
 */
public enum ItemSaleControlTypeEnum {
	/** 本渠道的自有商品 */
	BYMYITEM
}
