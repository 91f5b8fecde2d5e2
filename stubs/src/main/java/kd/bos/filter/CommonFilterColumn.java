/* Stand-in for the Kingdee Cosmic platform: a common (always shown) filter column, written from the callers. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private String type;
    private boolean entityField = true;
    private boolean multi = true;

    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isMulti() { return multi; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public boolean isEntityField() { return entityField; }
    public void setEntityField(boolean entityField) { this.entityField = entityField; }
}
