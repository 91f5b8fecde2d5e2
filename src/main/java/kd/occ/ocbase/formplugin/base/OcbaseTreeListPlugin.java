/*
 * Tree-list base with a root-node check and a lookup-mode check.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * 树形列表插件基类
 */
public class OcbaseTreeListPlugin extends StandardTreeListPlugin {

	/**
	 * 是否根节点
	 */
	protected boolean isRootNode(String nodeId) {
		// Compares the root node's id string with nodeId, so a null nodeId gives false.
		return this.getTreeModel().getRoot().getId().equals(nodeId);
	}

	/**
	 * 是否被查找（F7）打开
	 */
	protected boolean isLookup() {
		// The cast fails for a view that was not opened with a ListShowParameter.
		return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
	}
}
