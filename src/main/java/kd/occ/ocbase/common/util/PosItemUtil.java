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
		if (item == null) {
			return 0L;
		}
		DynamicObject row = QueryServiceHelper.queryOne("ocdbd_iteminfo", "itemclassentity.goodsclasssid",
				new QFilter("id", "=", item.getPkValue()).toArray());
		return row == null ? 0L : row.getLong("itemclassentity.goodsclasssid");
	}
}
