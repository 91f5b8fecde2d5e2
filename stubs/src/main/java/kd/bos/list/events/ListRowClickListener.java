/* Stand-in for the Kingdee Cosmic platform: the listener of list row clicks, written from the callers. */
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) { }
    default void listRowDoubleClick(ListRowClickEvent e) { }
}
