/* Stand-in for the Kingdee Cosmic platform: the listener of an entry grid's data binding, written from the callers. */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
