/* Stand-in for the Kingdee Cosmic platform: a click on a list row's link, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;
    private EventObject hyperLinkClickEvent;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }
    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex, EventObject hyperLinkClickEvent) {
        this(source, fieldName, rowIndex);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }
    public String getFieldName() { return fieldName; }
    /** The click on the list row (a BillListHyperLinkClickEvent on a list). */
    public EventObject getHyperLinkClickEvent() { return hyperLinkClickEvent; }
    public int getRowIndex() { return rowIndex; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
