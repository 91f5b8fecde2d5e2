/*
 * Turns a FilterCondition into a QFilter by running FilterBuilder over the entity's metadata. A
 * null condition is replaced with an empty one so the builder still runs.
 */
package kd.occ.ocbase.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件
 */
public class FilterConditionUtil {

	/**
	 * 把过滤条件的简单条件行转为QFilter，没有条件时为null
	 */
	public static QFilter translateInfoSqlFilter(String entityNumber, FilterCondition condition) {
		FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
				condition == null ? new FilterCondition() : condition);
		// buildFilter must run before getQFilter, which only reads what was built.
		builder.buildFilter();
		return builder.getQFilter();
	}
}
