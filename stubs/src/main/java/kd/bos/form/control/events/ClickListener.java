/* Stand-in for the Kingdee Cosmic platform: the click listener, written from the callers. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent e) { }
    default void click(EventObject e) { }
}
