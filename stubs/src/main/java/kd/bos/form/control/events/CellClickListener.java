/* Stand-in for the Kingdee Cosmic platform: the listener of entry cell clicks, written from the callers. */
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);
    void cellDoubleClick(CellClickEvent e);
}
