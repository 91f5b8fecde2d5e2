package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品工具
 */
public class PosItemUtil {

	/**
	 * 商品的分类（分类分录第一行），没有时为0
	 */
	public static Long queryItemClass(DynamicObject item) {
		return item == null ? 0L : queryItemClass(item.getPkValue());
	}

	/**
	 * 按商品主键查商品的分类，没有时为0
	 */
	public static Long queryItemClass(Object itemId) {
		DynamicObject row = QueryServiceHelper.queryOne("ocdbd_iteminfo", "itemclassentity.goodsclasssid",
				new QFilter("id", "=", itemId).toArray());
		return row == null ? 0L : row.getLong("itemclassentity.goodsclasssid");
	}
}
