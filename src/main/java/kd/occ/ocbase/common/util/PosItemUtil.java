/*
 * Item and material lookups. One reads an item's goods class through the query service; the other
 * runs raw SQL on the basedata route to list the material ids usable at POS, with an optional
 * caller-supplied tail.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
		// queryOne yields a single row, so an item with several classification rows returns just
		// one class; an unknown id gives 0.
		DynamicObject row = QueryServiceHelper.queryOne("ocdbd_iteminfo", "itemclassentity.goodsclasssid",
				new QFilter("id", "=", itemId).toArray());
		return row == null ? 0L : row.getLong("itemclassentity.goodsclasssid");
	}

	/**
	 * POS可用的物料：金额/服务类物料，或已维护物料库存信息的物料；extSql 以 tm 为物料表别名追加条件
	 */
	public static List<Long> getPosMaterial(String extSql) {
		StringBuilder sql = new StringBuilder("SELECT tm.fid FROM t_bd_material tm WHERE (tm.fmaterialtype IN ('7', '8')");
		sql.append(" OR EXISTS (SELECT 1 FROM t_bd_materialinventoryinfo ti WHERE ti.fmasterid = tm.fid))");
		// extSql lands after the closing parenthesis of the OR group, so it must start with its
		// own connector, e.g. " AND tm.fid > 100"; null adds nothing.
		sql.append(extSql == null ? "" : extSql);
		return DB.query(DBRoute.basedata, sql.toString(), rs -> {
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
	}
}
