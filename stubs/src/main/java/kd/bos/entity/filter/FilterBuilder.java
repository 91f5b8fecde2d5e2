/* Stand-in for the Kingdee Cosmic platform: turns the simple rows of a filter into a QFilter, written from the callers. */
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    /** The rows joined with AND (a row's compare type is the operator here); one value compares as itself, more as their list. */
    public void buildFilter() {
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<String> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), values.size() == 1 ? values.get(0) : values);
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
    }

    public QFilter getQFilter() { return filter; }
}
