/* Stand-in for the Kingdee Cosmic platform: a combo field editor, written from the callers. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
        StringBuilder text = new StringBuilder();
        for (ComboItem item : this.comboItems) {
            text.append(text.length() == 0 ? "" : ", ").append(item.getValue()).append("=").append(item.getCaption());
        }
        // Only prints the items; the platform sends them to the client.
        kd.bos.mvc.Recorder.print("combo " + key + ": " + text);
    }
    public List<ComboItem> getComboItems() { return comboItems; }
}
