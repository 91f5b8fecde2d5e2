/*
 * Reads the logged-in user's default channel from the enabled channel-user records, and shows the
 * current user's attention-item count as a badge on a form control.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.BadgeInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道用户
 */
public class B2BUserHelper {

	/**
	 * 当前登录用户的默认渠道，没有时为0
	 */
	public static long getLoginChannelId() {
		QFilter filter = new QFilter("sysuser", "=", RequestContext.get().getCurrUserId());
		filter.and("isdefault", "=", true);
		filter.and("enable", "=", "1");
		// With no enabled default row for the user the method returns 0, so callers treat 0 as "no
		// channel".
		DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "owner", filter.toArray());
		return channelUser == null ? 0L : channelUser.getLong("owner");
	}

	/**
	 * 页面页脚显示关注商品数量
	 */
	public static void setAttentionBadgeInfo(IFormView view) {
		// The count is of distinct item ids from ItemBusinessHelper, so an item recorded twice
		// adds only one to the badge.
		int count = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid").size();
		BadgeInfo badgeInfo = new BadgeInfo();
		badgeInfo.setCount(count);
		view.getControl("myattention").setBadgeInfo(badgeInfo);
	}
}
