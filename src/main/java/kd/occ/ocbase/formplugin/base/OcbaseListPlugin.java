package kd.occ.ocbase.formplugin.base;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件基类
 */
public class OcbaseListPlugin extends AbstractListPlugin {

	/**
	 * 列表选中行的主键
	 */
	protected Object[] getSelectIds() {
		return ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
	}
}
