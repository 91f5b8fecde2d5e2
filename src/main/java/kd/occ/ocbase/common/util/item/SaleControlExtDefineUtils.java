/*
 * Maps the parameter type stored on a sale-control query row or result row to the entity type its
 * values come from, looked up through the metadata service.
 */
package kd.occ.ocbase.common.util.item;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 销售管控扩展定义：参数类型对应的来源实体
 */
public class SaleControlExtDefineUtils {

	/**
	 * 查询条件行的来源实体
	 */
	public static MainEntityType getQuerySrcEntity(DynamicObject queryEntryRow) {
		return getSrcEntity(queryEntryRow == null ? null : queryEntryRow.getString("queryparamtype"));
	}

	/**
	 * 输出结果行的来源实体
	 */
	public static MainEntityType getResultSrcEntity(DynamicObject resultEntryRow) {
		return getSrcEntity(resultEntryRow == null ? null : resultEntryRow.getString("resultparamtype"));
	}

	/**
	 * 参数类型：1订货渠道，2商品，3销售组织
	 */
	private static MainEntityType getSrcEntity(String paramType) {
		// A null row or a blank type yields null, as does any code other than "1", "2" or "3".
		if (StringUtils.isEmpty(paramType)) {
			return null;
		}
		switch (paramType) {
			case "1":
				return MetadataServiceHelper.getDataEntityType("ocdbd_channel");
			case "2":
				return MetadataServiceHelper.getDataEntityType("ocdbd_iteminfo");
			case "3":
				return MetadataServiceHelper.getDataEntityType("bos_org");
			default:
				return null;
		}
	}
}
