/* Stand-in for the Kingdee Cosmic platform: the hyperlink click of a list row, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends EventObject {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, ListSelectedRow currentRow) {
        super(source);
        this.currentRow = currentRow;
    }
    public ListSelectedRow getCurrentRow() { return currentRow; }
}
