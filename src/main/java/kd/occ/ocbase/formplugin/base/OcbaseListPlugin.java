/*
 * Gives list plug-ins shortcuts to the list view: each helper casts getView() to IListView and
 * reads the selected rows, their primary keys, or all rows of the current page. The cast assumes
 * the plug-in is bound to a list form.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件基类
 */
public class OcbaseListPlugin extends AbstractListPlugin {

	/**
	 * 列表视图
	 */
	protected IListView getListView() {
		return (IListView) this.getView();
	}

	protected ListSelectedRowCollection getSelectedRows() {
		return getListView().getSelectedRows();
	}

	/**
	 * 列表当前页的全部行
	 */
	protected ListSelectedRowCollection getCurrentListAllRowCollection() {
		return getListView().getCurrentListAllRowCollection();
	}

	protected Object[] getSelectIds() {
		return ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
	}
}
