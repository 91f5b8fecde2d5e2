/* Stand-in for the Kingdee Cosmic platform: the event of a search in a list's filter bar, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }
    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }
}
