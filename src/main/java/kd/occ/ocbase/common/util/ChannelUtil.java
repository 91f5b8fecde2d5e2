/*
 * Channel helpers that build preset function id arrays and the sale channel query filter, and look
 * up a sale organization's default order customer.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;

/**
 * 渠道
 */
public class ChannelUtil {

	/**
	 * 预置渠道功能的主键，用作渠道功能（多选基础资料）的值
	 */
	public static Object[] getCustomerFunctionIds(SystemPresetChannelFuction... functions) {
		// Keeps the argument order; calling with no arguments gives an empty array.
		Object[] ids = new Object[functions.length];
		for (int i = 0; i < functions.length; i++) {
			ids[i] = functions[i].toLong();
		}
		return ids;
	}

	/**
	 * 销售渠道过滤：直接渠道由内部组织渠道供货，间接渠道由外部渠道供货，不能选自己
	 */
	public static QFilter getSaleChannelFilter(DynamicObject channel, ChannelProperty channelProperty) {
		QFilter filter = F7Utils.getEnableFilter();
		long channelId = DynamicObjectUtils.getPkValue(channel);
		// A null or unsaved channel yields 0 here, so no self-exclusion is added.
		if (channelId > 0) {
			filter.and("id", "!=", channelId);
		}
		// Any other property, including null, leaves isinnerorg unfiltered, so both internal and
		// external channels remain.
		if (channelProperty == ChannelProperty.DIRECT_CHANNEL) {
			filter.and("isinnerorg", "=", Boolean.TRUE);
		} else if (channelProperty == ChannelProperty.INDIRECT_CHANNEL) {
			filter.and("isinnerorg", "=", Boolean.FALSE);
		}
		return filter;
	}

	/**
	 * 销售组织默认的订货客户：该组织对应的内部组织渠道
	 */
	public static DynamicObject getDefaultOrderCustomer(long saleOrgId) {
		QFilter filter = new QFilter("saleorg", "=", saleOrgId);
		filter.and("isinnerorg", "=", Boolean.TRUE);
		filter.and("enable", "=", Enable.ENABLE.toString());
		// The returned row holds only the id column, not the full channel record.
		return QueryServiceHelper.queryOne("ocdbd_channel", "id", filter.toArray());
	}
}
