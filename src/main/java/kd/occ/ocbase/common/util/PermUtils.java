/*
 * Checks whether the current request's user holds a permission item on an entity. With an
 * organization given, the check is scoped to that organization; with a blank organization, the
 * platform's specific-permission lookup is used instead.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具类
 */
public class PermUtils {

	/**
	 * 当前用户在组织下是否有实体的权限项；组织为空时判断是否在任一组织下有该权限项
	 */
	public static boolean checkUserPermItemId(String orgId, String appNumber, String entity, String permItemId) {
		// The user id and, below, a non-blank orgId go through Long.parseLong, so non-numeric text
		// throws NumberFormatException.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		if (StringUtils.isEmpty(orgId)) {
			return PermissionServiceHelper.hasSpecificPerm(userId, entity, permItemId);
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		// When the app number is not in the metadata cache, the number itself is passed as the app
		// id; only a result of exactly 1 counts as granted.
		String appId = appInfo == null ? appNumber : appInfo.getId();
		return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(orgId), appId, entity, permItemId) == 1;
	}
}
