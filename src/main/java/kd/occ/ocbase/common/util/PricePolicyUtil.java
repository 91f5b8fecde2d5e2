/*
 * Tells whether another price policy of the same sales org already marks any of the given channels
 * as a default customer, using an existence query on the policy entity.
 */
package kd.occ.ocbase.common.util;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品价格策略
 */
public class PricePolicyUtil {

	/**
	 * 同一销售组织的其他价格策略是否已把这些渠道设为默认客户
	 */
	public static boolean defaultCustomerIsRepeat(Object policyPk, Object saleOrgPk, Set<Object> channelIds) {
		QFilter filter = new QFilter("saleorg", "=", saleOrgPk);
		filter.and("customers.isdefault", "=", true);
		filter.and("customers.channel", "in", channelIds);
		// A null policyPk, as for a policy not yet saved, skips the self-exclusion, so every
		// policy of the org counts.
		if (policyPk != null) {
			filter.and("id", "!=", policyPk);
		}
		return QueryServiceHelper.exists("ocdbd_pricepolicy", filter.toArray());
	}
}
