/* Stand-in for the Kingdee Cosmic platform: the event that sets up a list's filter bar, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent event) {
        super(source);
        this.event = event;
    }
    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }
}
