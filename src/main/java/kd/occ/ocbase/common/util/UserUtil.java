package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

/**
 * 用户
 */
public class UserUtil {

	public static long getCurrUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 当前登录用户 id
	 */
	public static long getUserID() {
		return RequestContext.get().getCurrUserId();
	}
}
