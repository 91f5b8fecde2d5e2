/* Stand-in for the Kingdee Cosmic platform: the view of a list, written from the callers. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView extends kd.bos.form.IFormView {
    String getBillFormId();
    ListSelectedRowCollection getSelectedRows();
    ListSelectedRowCollection getCurrentSelectedRowInfo();
    ControlFilters getControlFilters();
    ITreeListView getTreeListView();
    ListSelectedRowCollection getCurrentListAllRowCollection();
    void refresh();
}
