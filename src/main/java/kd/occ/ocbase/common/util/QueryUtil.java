/*
 * Query helpers over QueryServiceHelper: an id "in" filter, the measurement units a material may
 * use, and the distinct values of one field.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询工具
 */
public class QueryUtil {

	public static QFilter getIdQFilter(List<Object> ids) {
		return new QFilter("id", "in", ids);
	}

	/**
	 * 物料可用的计量单位：基本单位及按换算类型（1固定，0浮动）维护的辅助单位
	 */
	public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String convertType) {
		// The base unit always comes first, then each unit from the conversion rows in query
		// order, without repeats. Example: base 10 with rows 20, 10, 20 gives [10, 20].
		List<Long> unitIds = new ArrayList<>();
		unitIds.add(baseUnitId);
		QFilter filter = new QFilter("material", "=", materialId);
		filter.and("converttype", "=", convertType);
		for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunit", filter.toArray())) {
			if (!unitIds.contains(row.getLong("measureunit"))) {
				unitIds.add(row.getLong("measureunit"));
			}
		}
		return unitIds;
	}

	/**
	 * 查询单个字段的值集合（去重）
	 */
	public static Set<Object> querySingleCol(String entity, String field, QFilter[] filters) {
		// LinkedHashSet keeps first-seen order and drops repeats; a null field value ends up in
		// the set at most once.
		Set<Object> values = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, field, filters)) {
			values.add(row.get(field));
		}
		return values;
	}
}
