/* Stand-in for the Kingdee Cosmic platform: the base of list plug-ins, written from the callers. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    protected ListSelectedRowCollection getSelectedRows() { return ((IListView) getView()).getSelectedRows(); }
    public void setFilter(SetFilterEvent e) { }
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
    public void filterContainerInit(FilterContainerInitArgs args) { }
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) { }
    public void billListHyperLinkClick(HyperLinkClickArgs e) { }
    public void listRowDoubleClick(ListRowClickEvent e) { }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) { }
}
