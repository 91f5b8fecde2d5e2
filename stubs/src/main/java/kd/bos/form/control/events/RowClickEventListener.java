/* Stand-in for the Kingdee Cosmic platform: the listener of entry row clicks, written from the callers. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) { }
    default void entryRowDoubleClick(RowClickEvent e) { }
}
