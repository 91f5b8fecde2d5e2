/*
 * Checks whether an entity has a coding rule for the current request organization, and generates a
 * random 32-character code.
 */
package kd.occ.ocbase.common.util;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则
 */
public class CodeRuleUtil {

	/**
	 * 当前组织下该实体是否有编码规则
	 */
	public static boolean isExist(String entity) {
		return CodeRuleServiceHelper.isExist(entity, BusinessDataServiceHelper.newDynamicObject(entity),
				String.valueOf(RequestContext.get().getOrgId()));
	}

	/**
	 * 没有编码规则时用作编码的UUID（32位）
	 */
	public static String getUUID() {
		// Removing the four hyphens from the 36-character UUID text leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
