/* Stand-in for the Kingdee Cosmic platform: the listener of a mobile search box, written from the callers. */
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    void click(MobileSearchTextChangeEvent e);
}
