/* Stand-in for the Kingdee Cosmic platform: the values of a filter-bar search ("customfilter" / "fastfilter": FieldName, Value), written from the callers. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) { this.filterValues = filterValues; }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }
}
