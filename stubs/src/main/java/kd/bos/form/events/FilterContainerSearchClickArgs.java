/* Stand-in for the Kingdee Cosmic platform: the event of a search in a list's filter bar, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final List<QFilter> fastQFilters;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        this(source, searchClickEvent, new ArrayList<>());
    }
    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent, List<QFilter> fastQFilters) {
        super(source);
        this.searchClickEvent = searchClickEvent;
        this.fastQFilters = fastQFilters;
    }
    /** The filters of the fast-search texts. */
    public List<QFilter> getFastQFilters() { return fastQFilters; }
    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }
}
