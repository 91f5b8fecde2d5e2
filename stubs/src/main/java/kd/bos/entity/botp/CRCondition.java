/* Stand-in for the Kingdee Cosmic platform: a conversion condition: simple filter rows or an advanced expression, written from the callers. */
package kd.bos.entity.botp;

import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;

public class CRCondition {
    private String expression;
    private String exprDesc;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public String getExprDesc() { return exprDesc; }
    public void setExprDesc(String exprDesc) { this.exprDesc = exprDesc; }
    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }

    /** The whole condition as a formula over the entity: the simple rows joined, then the advanced expression. */
    public String buildFullFormula(MainEntityType entityType) {
        String rows = filterCondition.getFilterRow().stream()
                .map(r -> r.getFieldName() + " " + r.getCompareType() + " "
                        + r.getValue().stream().map(FilterValue::getValue).collect(Collectors.joining(","))).collect(Collectors.joining(" AND "));
        if (expression == null || expression.isEmpty()) {
            return rows;
        }
        return rows.isEmpty() ? expression : "(" + rows + ") AND (" + expression + ")";
    }
}
