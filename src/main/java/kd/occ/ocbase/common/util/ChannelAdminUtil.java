/*
 * Looks up the channels a user administers, from ocdbd_channel_admin rows whose enable value is
 * ENABLE.
 */
package kd.occ.ocbase.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;

public class ChannelAdminUtil {

	/**
	 * 用户作为分销管理员管理的全部客户（渠道）id；不是分销管理员时不受限，返回 null
	 */
	public static Set<Object> getAllCustomersByAdmin(long userId) {
		QFilter filter = new QFilter("user", "=", userId);
		filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		Set<Object> customerIds = new HashSet<>();
		for (DynamicObject admin : QueryServiceHelper.query("ocdbd_channel_admin", "channel", filter.toArray())) {
			customerIds.add(admin.getLong("channel"));
		}
		// An empty result becomes null rather than an empty set, so callers must null-check before
		// using it as an in-list. Each id is a Long, and duplicates collapse in the set.
		return customerIds.isEmpty() ? null : customerIds;
	}
}
