/* Stand-in for the Kingdee Cosmic platform: the tab select listener, written from the callers. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
