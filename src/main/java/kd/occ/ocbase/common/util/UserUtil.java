package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

/**
 * 用户
 */
public class UserUtil {

	public static long getCurrUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
