/*
 * Works out which channels a platform user belongs to through enabled channel-user rows, and turns
 * them into id lists and "id in" filters. The default row is ordered first, so the first owner is
 * the user's home channel, and the include-sub variant walks the channel parent field level by
 * level to add descendants. Two page-cache helpers store the authorized ids and a system parameter
 * as strings on the form view, so repeated calls on one page skip the queries.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 渠道用户
 */
public class CUserHelper {

	private static final String CACHE_AUTHORIZED_CHANNEL_IDS = "cuser_authorizedchannelids";

	private static final String CACHE_CHANNEL_FILTER_BY_CUSER = "cuser_channelfilterbycuser";

	private static List<DynamicObject> getChannelUsers(long userId) {
		QFilter filter = new QFilter("sysuser", "=", userId);
		filter.and("enable", "=", "1");
		// Sorting by isdefault descending puts the default row first, and id then keeps the
		// remaining rows in a stable order.
		return QueryServiceHelper.query("ocdbd_channeluser", "owner,isdefault", filter.toArray(), "isdefault desc,id");
	}

	/**
	 * 用户的归属渠道：默认的渠道用户所属渠道，没有时为0
	 */
	public static long getAgencyChannelId(long userId) {
		List<DynamicObject> users = getChannelUsers(userId);
		// If no row is marked default, the enabled row with the lowest id supplies the channel.
		return users.isEmpty() ? 0L : users.get(0).getLong("owner");
	}

	/**
	 * 用户有权限的渠道：其各渠道用户所属的渠道
	 */
	public static List<Long> getAuthorizedChannelIdList(long userId) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject user : getChannelUsers(userId)) {
			// contains keeps the first-seen order while dropping repeated owners, e.g. owners 8,
			// 5, 8 give [8, 5].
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

	/**
	 * 当前用户作为渠道用户被授权的渠道
	 *
	 * @param isIncludeSub 是否包含下级渠道
	 */
	public static List<Long> getAuthorizedChannelIdList(boolean isIncludeSub) {
		// The LinkedHashSet keeps the direct channels first and rejects ids it has already seen.
		Set<Long> channelIds = new LinkedHashSet<>(getAuthorizedChannelIdList(UserUtil.getCurrUserId()));
		List<Long> parentIds = new ArrayList<>(channelIds);
		// Each pass queries the children of the previous level, and only ids not yet in the set
		// feed the next pass, so a cycle in the parent links cannot loop forever.
		while (isIncludeSub && !parentIds.isEmpty()) {
			QFilter subFilter = new QFilter("parent", "in", parentIds);
			parentIds = new ArrayList<>();
			for (DynamicObject sub : QueryServiceHelper.query("ocdbd_channel", "id", subFilter.toArray())) {
				// e.g. start with {10}; children 11 and 12 are added, then the children of 11 and
				// 12 are fetched, until a level adds nothing new.
				if (channelIds.add(sub.getLong("id"))) {
					parentIds.add(sub.getLong("id"));
				}
			}
		}
		return new ArrayList<>(channelIds);
	}

	/**
	 * 授权渠道过滤
	 */
	public static QFilter getAuthorizedChannelFilter(boolean isIncludeSub) {
		return new QFilter("id", "in", getAuthorizedChannelIdList(isIncludeSub));
	}

	/**
	 * 授权渠道过滤，授权渠道在页面缓存中只取一次
	 */
	public static QFilter getAuthorizedChannelFilterFromPageCache(IFormView view) {
		// The cache holds a comma-joined id string; an empty string means the user has no channels
		// and still counts as a hit.
		String cached = view.getPageCache().get(CACHE_AUTHORIZED_CHANNEL_IDS);
		if (cached == null) {
			StringBuilder ids = new StringBuilder();
			// Only direct channels are cached here, without sub-channels.
			for (Long channelId : getAuthorizedChannelIdList(false)) {
				ids.append(ids.length() == 0 ? "" : ",").append(channelId);
			}
			cached = ids.toString();
			view.getPageCache().put(CACHE_AUTHORIZED_CHANNEL_IDS, cached);
		}
		List<Long> channelIds = new ArrayList<>();
		for (String id : cached.split(",")) {
			// Skips the empty piece that splitting an empty string yields, so a user with no
			// channels gets an empty in-list.
			if (!id.isEmpty()) {
				channelIds.add(Long.valueOf(id));
			}
		}
		return new QFilter("id", "in", channelIds);
	}

	/**
	 * 系统参数“按渠道用户过滤渠道”，在页面缓存中只取一次
	 */
	public static boolean isChannelFilterByCUserFromPageCache(IFormView view) {
		String cached = view.getPageCache().get(CACHE_CHANNEL_FILTER_BY_CUSER);
		if (cached == null) {
			// The boolean is stored as "true" or "false" and parsed back on later calls.
			cached = String.valueOf(SysParamsUtil.isChannelFilterByCUser());
			view.getPageCache().put(CACHE_CHANNEL_FILTER_BY_CUSER, cached);
		}
		return Boolean.parseBoolean(cached);
	}
}
