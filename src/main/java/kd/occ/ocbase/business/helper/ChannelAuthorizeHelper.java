/*
 * Collects the order channels authorized under a sales organisation and sales channel, optionally
 * narrowed by an extra filter from the caller.
 */
package kd.occ.ocbase.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道授权
 */
public class ChannelAuthorizeHelper {

	/**
	 * 销售组织（及销售渠道，0为不经销售渠道）下已经授权的订货渠道
	 */
	public static Set<Object> getExistOrderChannel(long saleOrgId, long saleChannelId) {
		return getExistOrderChannel(saleOrgId, saleChannelId, null);
	}

	/**
	 * 销售组织、销售渠道下已授权的订货渠道
	 */
	public static Set<Object> getExistOrderChannel(long saleOrgId, long saleChannelId, QFilter filter) {
		QFilter authFilter = new QFilter("saleorg", "=", saleOrgId);
		// saleChannelId is compared by equality, so 0 matches only rows stored with 0.
		authFilter.and("salechannel", "=", saleChannelId);
		if (filter != null) {
			authFilter.and(filter);
		}
		Set<Object> orderChannelIds = new HashSet<>();
		for (DynamicObject auth : QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel",
				authFilter.toArray())) {
			// The set keeps each order channel once, even when several authorization rows point to
			// it.
			orderChannelIds.add(auth.get("orderchannel"));
		}
		return orderChannelIds;
	}
}
