package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道用户
 */
public class CUserHelper {

	private static List<DynamicObject> getChannelUsers(long userId) {
		QFilter filter = new QFilter("sysuser", "=", userId);
		filter.and("enable", "=", "1");
		return QueryServiceHelper.query("ocdbd_channeluser", "owner,isdefault", filter.toArray(), "isdefault desc,id");
	}

	/**
	 * 用户的归属渠道：默认的渠道用户所属渠道，没有时为0
	 */
	public static long getAgencyChannelId(long userId) {
		List<DynamicObject> users = getChannelUsers(userId);
		return users.isEmpty() ? 0L : users.get(0).getLong("owner");
	}

	/**
	 * 用户有权限的渠道：其各渠道用户所属的渠道
	 */
	public static List<Long> getAuthorizedChannelIdList(long userId) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject user : getChannelUsers(userId)) {
			if (!ids.contains(user.getLong("owner"))) {
				ids.add(user.getLong("owner"));
			}
		}
		return ids;
	}

	/**
	 * 当前用户有权限的渠道
	 */
	public static List<Long> getAuthorizedChannelIdList() {
		return getAuthorizedChannelIdList(RequestContext.get().getCurrUserId());
	}

	public static QFilter getAuthorizedChannelFilter() {
		return new QFilter("id", "in", getAuthorizedChannelIdList());
	}
}
