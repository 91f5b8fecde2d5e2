/*
 * Carrier of what a class-tree search needs: the text, the form view and tree, the page-cache key
 * under which the tree's root node is kept, and the class standard id; it only stores the five
 * values passed to its constructor in final fields.
 */
package kd.occ.ocdbd.common.pagemodel;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

/**
 * 分类树搜索参数
 */
public class ClassTreeSearchParam {

	private final String searchText;

	private final IFormView view;

	private final TreeView treeView;

	/** 页面缓存中树根节点的key */
	private final String rootNodeCacheKey;

	/** 分类标准 */
	private final long standardId;

	public ClassTreeSearchParam(String searchText, IFormView view, TreeView treeView, String rootNodeCacheKey, long standardId) {
		this.searchText = searchText;
		this.view = view;
		this.treeView = treeView;
		this.rootNodeCacheKey = rootNodeCacheKey;
		this.standardId = standardId;
	}

	public String getSearchText() {
		return searchText;
	}

	public IFormView getView() {
		return view;
	}

	public TreeView getTreeView() {
		return treeView;
	}

	public String getRootNodeCacheKey() {
		return rootNodeCacheKey;
	}

	public long getStandardId() {
		return standardId;
	}
}
