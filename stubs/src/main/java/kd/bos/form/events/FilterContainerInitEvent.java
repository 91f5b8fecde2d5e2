/* Stand-in for the Kingdee Cosmic platform: the columns of a list's filter bar as it is set up, written from the callers. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
}
