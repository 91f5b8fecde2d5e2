package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaleOrderUtil {

	/**
	 * 库存组织下的仓库 id
	 */
	public static Set<Long> getWarehouseIdByStockOrgId(long stockOrgId) {
		Set<Long> warehouseIds = new LinkedHashSet<>();
		for (DynamicObject warehouse : QueryServiceHelper.query("bd_warehouse", "id",
				new QFilter("createorg", "=", stockOrgId).toArray())) {
			warehouseIds.add(warehouse.getLong("id"));
		}
		return warehouseIds;
	}
}
