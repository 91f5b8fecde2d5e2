/* Stand-in for the Kingdee Cosmic platform: the designer plug-in of combo items, with its serializer, written from the callers. */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboItemsEditPlugin {
    public static class ComboJsonSerializer {
        private List<ValueMapItem> items = new ArrayList<>();

        public List<ValueMapItem> getItems() { return items; }
        public void setItems(List<ValueMapItem> items) { this.items = items; }
    }
}
