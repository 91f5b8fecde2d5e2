/*
 * Builds an id filter covering a channel plus every order channel authorized under it.
 */
package kd.occ.ocbase.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户（渠道）工具
 */
public class CustomerUtil {

	/**
	 * 归属渠道及其已授权的下级渠道过滤
	 */
	public static QFilter getAuthSubsIdsQFilter(Object ownerChannelId) {
		Set<Object> ids = new HashSet<>();
		// A null owner leaves the set empty, so the filter becomes id in an empty set.
		if (ownerChannelId != null) {
			ids.add(ownerChannelId);
			QFilter filter = new QFilter("salechannel", "=", ownerChannelId);
			filter.and("enable", "=", "1");
			// Authorization rows with enable 1 where the owner is the sale channel supply the
			// order channel ids. The owner itself is included even when no rows exist.
			for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel", filter.toArray())) {
				ids.add(row.getLong("orderchannel"));
			}
		}
		return new QFilter("id", "in", ids);
	}
}
