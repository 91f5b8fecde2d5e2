/* Stand-in for the Kingdee Cosmic platform: the listener of a list's filter, written from the callers. */
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
