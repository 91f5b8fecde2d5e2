package kd.occ.ocbase.common.util;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件
 */
public class FilterConditionUtil {

	/**
	 * 把过滤条件的简单条件行转为QFilter，没有条件时为null
	 */
	public static QFilter translateInfoSqlFilter(String entityNumber, FilterCondition condition) {
		QFilter filter = null;
		for (SimpleFilterRow row : condition == null ? new FilterCondition().getFilterRow() : condition.getFilterRow()) {
			QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
			filter = filter == null ? rowFilter : filter.and(rowFilter);
		}
		return filter;
	}
}
