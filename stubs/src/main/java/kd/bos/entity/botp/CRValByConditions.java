/* Stand-in for the Kingdee Cosmic platform: values by conditions, written from the callers. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();
    private String description;

    public List<CRValByCondition> getItems() { return items; }
    public void setItems(List<CRValByCondition> items) { this.items = items; }
    public void setDescription(String description) { this.description = description; }

    /** The description given by the editor, else each condition with its formula. */
    public String getDescription() {
        if (description != null) {
            return description;
        }
        return items.stream().map(i -> (i.getCondition() == null ? "" : i.getCondition().getExprDesc()) + ": "
                + (i.getFormula() == null ? "" : i.getFormula().getExprDesc())).collect(Collectors.joining("; "));
    }
}
