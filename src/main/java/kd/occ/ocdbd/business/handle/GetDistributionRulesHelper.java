/*
 * Loads complete distribution-rule objects for the given primary keys.
 */
package kd.occ.ocdbd.business.handle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存共享规则查询
 */
public class GetDistributionRulesHelper {

	/**
	 * 按主键加载完整的库存共享规则
	 */
	public static DynamicObject[] getRules(List<Object> pkValues) {
		// A null or empty list returns an empty array without loading anything.
		if (pkValues == null || pkValues.isEmpty()) {
			return new DynamicObject[0];
		}
		return BusinessDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType("ocdbd_distributionrules"));
	}
}
