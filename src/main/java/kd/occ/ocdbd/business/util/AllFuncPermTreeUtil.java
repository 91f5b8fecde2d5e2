/*
 * Fills the left tree view with every cloud, app, form and permission item in one pass; a search
 * clears it and refills it with only the nodes PermCommonUtil.buildTree keeps for the text.
 */
package kd.occ.ocdbd.business.util;

import kd.bos.form.control.TreeView;

/**
 * 所有功能权限树（左树）的工具类
 */
public class AllFuncPermTreeUtil {

	private final TreeView treeView;

	public AllFuncPermTreeUtil(TreeView treeView) {
		this.treeView = treeView;
	}

	/**
	 * 左树无需响应节点事件：整树一次加载
	 */
	public void initListener() {
		// 整树一次加载，不需要展开时查询下级
	}

	/**
	 * 加载所有功能权限：云、应用、表单、权限项
	 */
	public void initTree() {
		treeView.addNodes(PermCommonUtil.buildTree(PermCommonUtil.getAllFuncPermNodes(), null));
	}

	/**
	 * 按文本过滤左树
	 */
	public void searchAllFuncPermTreeByText(String searchText) {
		treeView.deleteAllNodes();
		treeView.addNodes(PermCommonUtil.buildTree(PermCommonUtil.getAllFuncPermNodes(), searchText));
	}
}
