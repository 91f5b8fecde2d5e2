/*
 * Sales-order lookups: the ids of warehouses created by a stock org, and channel authorizations
 * filtered by sales org, order channel, sale channel and supply relation. Both authorization
 * queries build on getAuthFilter, which always requires enable = "1" and adds one clause per
 * supplied argument. The default lookup narrows further to rows that are marketable and default,
 * and loads a business object instead of plain query rows.
 */
package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaleOrderUtil {

	private static final String CHANNEL_AUTHORIZE = "ocdbd_channel_authorize";

	/**
	 * 库存组织下的仓库 id
	 */
	public static Set<Long> getWarehouseIdByStockOrgId(long stockOrgId) {
		Set<Long> warehouseIds = new LinkedHashSet<>();
		// Warehouses are matched on createorg, so the set holds those the stock org created, in
		// query order.
		for (DynamicObject warehouse : QueryServiceHelper.query("bd_warehouse", "id",
				new QFilter("createorg", "=", stockOrgId).toArray())) {
			warehouseIds.add(warehouse.getLong("id"));
		}
		return warehouseIds;
	}

	/**
	 * 可用的渠道授权（供货关系），参数为空时不作条件
	 */
	public static DynamicObjectCollection getChannelAuthColl(Object saleOrgId, Object orderChannelId,
			Object saleChannelId, String supplyRelation) {
		return QueryServiceHelper.query(CHANNEL_AUTHORIZE, "id,saleorg,orderchannel,salechannel,marketability,isdefault",
				getAuthFilter(saleOrgId, orderChannelId, saleChannelId, supplyRelation).toArray());
	}

	/**
	 * 开启可销控制的默认渠道授权
	 */
	public static DynamicObject getDefaultItemControlAuthDynObj(Object saleOrgId, Object orderChannelId,
			Object saleChannelId, String supplyRelation) {
		QFilter filter = getAuthFilter(saleOrgId, orderChannelId, saleChannelId, supplyRelation);
		filter.and("marketability", "=", Boolean.TRUE);
		filter.and("isdefault", "=", Boolean.TRUE);
		// Only id and saleorg are loaded on the returned object.
		return BusinessDataServiceHelper.loadSingle(CHANNEL_AUTHORIZE, "id,saleorg", filter.toArray());
	}

	private static QFilter getAuthFilter(Object saleOrgId, Object orderChannelId, Object saleChannelId,
			String supplyRelation) {
		// Each null id adds no clause, so passing all nulls matches every enabled authorization;
		// supplyRelation counts as absent when it is blank after trimming, per
		// StringUtils.isEmpty.
		QFilter filter = new QFilter("enable", "=", "1");
		if (saleOrgId != null) {
			filter.and("saleorg", "=", saleOrgId);
		}
		if (orderChannelId != null) {
			filter.and("orderchannel", "=", orderChannelId);
		}
		if (saleChannelId != null) {
			filter.and("salechannel", "=", saleChannelId);
		}
		if (!StringUtils.isEmpty(supplyRelation)) {
			filter.and("supplyrelation", "=", supplyRelation);
		}
		return filter;
	}
}
