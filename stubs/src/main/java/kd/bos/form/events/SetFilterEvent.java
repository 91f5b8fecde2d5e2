/* Stand-in for the Kingdee Cosmic platform: the event that sets a list filter, written from the callers. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private List<QFilter> qFilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source) { super(source); }
    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> filters) { this.customQFilters = new ArrayList<>(filters); }
    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
