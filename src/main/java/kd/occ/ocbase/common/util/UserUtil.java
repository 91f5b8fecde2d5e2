/*
 * Current-user helpers backed by the request context, plus the department on a user's
 * non-part-time entry.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户
 */
public class UserUtil {

	/**
	 * Returns the same value as getUserID.
	 */
	public static long getCurrUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 当前登录用户 id
	 */
	public static long getUserID() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 用户的默认行政组织（主职部门），没有时为0
	 */
	public static long getDefaultAdminOrgID(long userId) {
		QFilter filter = new QFilter("id", "=", userId);
		// Part-time rows are filtered out, so the department comes from the main-job row; a user
		// without such a row, or an unknown id, gives 0.
		filter.and("entryentity.ispartjob", "=", false);
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "entryentity.dpt", filter.toArray());
		return user == null ? 0L : user.getLong("entryentity.dpt");
	}
}
