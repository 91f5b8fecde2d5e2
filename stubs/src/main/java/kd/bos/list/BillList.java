/* Stand-in for the Kingdee Cosmic platform: the grid of a list, written from the callers. */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() { return ((IListView) view).getSelectedRows(); }

    /** Every row the list shows now. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : ((ListView) view).getRows()) {
            rows.add(new ListSelectedRow(row.getPkValue()));
        }
        return rows;
    }
}
