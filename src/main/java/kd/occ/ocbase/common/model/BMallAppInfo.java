/*
 * Tells whether the current request's client identifier equals the custom portal client name.
 */
package kd.occ.ocbase.common.model;

import kd.bos.context.RequestContext;

/**
 * 订货门户应用信息
 */
public class BMallAppInfo {

	/** 自定义的OCC门户客户端 */
	public static final String CLIENT_CUSTOM_OCC_PORTAL = "occportal";

	/**
	 * 当前请求是否来自自定义的OCC门户
	 */
	public static boolean isFromCustomOccPortal() {
		// Putting the constant first makes a null client give false instead of throwing.
		return CLIENT_CUSTOM_OCC_PORTAL.equals(RequestContext.get().getClient());
	}
}
