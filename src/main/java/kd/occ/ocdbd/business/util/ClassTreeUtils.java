/*
 * Searches a lazily loaded class tree whose root is kept as JSON in the page cache. The search
 * first queries customer classes (tree key customerclasstree) or channel classes whose names
 * contain the text. It then asks the tree view to load each missing level along their long-number
 * paths. Next it walks the cached root, collects every matching node path, and expands and focuses
 * one of them. Searching again with the same text moves to the next match, using one page cache
 * entry per tree view.
 */
package kd.occ.ocdbd.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocdbd.common.pagemodel.ClassTreeSearchParam;

/**
 * 分类树工具类
 */
public class ClassTreeUtils {

	/**
	 * Prefix of the page cache key that holds the last search as its text, a newline and the match
	 * index.
	 */
	private static final String CACHE_SEARCH_RESULT = "_classtree_search_";

	private static final String CUSTOMER_CLASS_TREE = "customerclasstree";

	/**
	 * 在懒加载的分类树中按名称搜索：先加载库中匹配分类的上级路径，再依次定位到下一个匹配的节点，展开其上级
	 */
	public static void searchFromLazyOrgTree(ClassTreeSearchParam param) {
		String searchText = param.getSearchText();
		if (StringUtils.isBlank(searchText)) {
			return;
		}
		IPageCache pageCache = param.getView().getPageCache();
		// Runs first so that the root read afterwards includes the levels it asked the tree to
		// load.
		loadFromStore(param);
		List<List<TreeNode>> matches = new ArrayList<>();
		findNodes(getRootNode(param), searchText, new ArrayList<>(), matches);
		TreeView treeView = param.getTreeView();
		if (matches.isEmpty()) {
			param.getView().showTipNotification(ResManager.loadKDString("未找到匹配的分类。", "ClassTreeUtils_0", "occ-ocdbd-formplugin"));
			return;
		}
		// 同一文本再次搜索时定位下一个
		String cacheKey = CACHE_SEARCH_RESULT + treeView.getKey();
		String last = pageCache.get(cacheKey);
		int index = 0;
		// With last "abc\n1" and 3 matches, searching abc again gives (1 + 1) % 3 = 2, and the
		// next search gives 0. A different text, or nothing cached, starts at 0.
		if (last != null && last.startsWith(searchText + "\n")) {
			index = (Integer.parseInt(last.substring(searchText.length() + 1)) + 1) % matches.size();
		}
		pageCache.put(cacheKey, searchText + "\n" + index);
		List<TreeNode> path = matches.get(index);
		// Every node on the path except the match is expanded, and the match, the last element,
		// gets focus. A match at the root has a one-element path and expands nothing.
		for (int i = 0; i < path.size() - 1; i++) {
			treeView.expand(path.get(i).getId());
		}
		treeView.focusNode(path.get(path.size() - 1));
	}

	//按分类标准从库中按名称查找分类，逐级加载其上级未加载的下级节点
	private static void loadFromStore(ClassTreeSearchParam param) {
		boolean isCustomerClass = CUSTOMER_CLASS_TREE.equals(param.getTreeView().getKey());
		// Customer classes filter bd_customergroup on standard, and channel classes filter
		// ocdbd_channel_class on classstandard; results are ordered by long number.
		QFilter filter = new QFilter(isCustomerClass ? "standard" : "classstandard", "=", param.getStandardId());
		filter = filter.and(new QFilter("name", "like", "%" + param.getSearchText() + "%"));
		DynamicObjectCollection classes = QueryServiceHelper.query(isCustomerClass ? "bd_customergroup" : "ocdbd_channel_class", "longnumber", filter.toArray(), "longnumber");
		for (DynamicObject matchedClass : classes) {
			String longNumber = matchedClass.getString("longnumber");
			TreeNode node = getRootNode(param);
			// Walks from the root toward the matched long number. A node whose children list is
			// empty but not null is asked to load its children and is then re-read from the cache.
			// The walk ends at null once no child lies on the path.
			while (node != null && !longNumber.equals(node.getLongNumber())) {
				if (node.getChildren() != null && node.getChildren().isEmpty()) {
					param.getTreeView().queryTreeNodeChildren(node.getParentid(), node.getId());
					node = getNode(getRootNode(param), node.getId());
				}
				node = getChild(node, longNumber);
			}
		}
	}

	//取长编码为指定长编码或其上级的下级节点
	private static TreeNode getChild(TreeNode node, String longNumber) {
		if (node == null || node.getChildren() == null) {
			return null;
		}
		for (TreeNode child : node.getChildren()) {
			String childLongNumber = child.getLongNumber();
			// A child lies on the path when its long number equals the target or is a '!'-ended
			// prefix of it: for 01!02!03, child 01!02 matches but 01!0 does not.
			if (childLongNumber != null && (longNumber.equals(childLongNumber) || longNumber.startsWith(childLongNumber + "!"))) {
				return child;
			}
		}
		return null;
	}

	private static TreeNode getRootNode(ClassTreeSearchParam param) {
		String rootCache = param.getView().getPageCache().get(param.getRootNodeCacheKey());
		// Deserialised afresh on each call, so changes to the returned nodes are not written back
		// to the cache.
		return StringUtils.isBlank(rootCache) ? null : SerializationUtils.fromJsonString(rootCache, TreeNode.class);
	}

	private static void findNodes(TreeNode node, String text, List<TreeNode> path, List<List<TreeNode>> matches) {
		if (node == null) {
			return;
		}
		// path is shared across the recursion: each node is pushed on entry and popped on exit,
		// and every match stores a copy, so later pops leave recorded paths intact.
		path.add(node);
		// Any loaded node whose text contains the search text matches, case-sensitively.
		if (node.getText() != null && node.getText().contains(text)) {
			matches.add(new ArrayList<>(path));
		}
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				findNodes(child, text, path, matches);
			}
		}
		path.remove(path.size() - 1);
	}

	/**
	 * 在树中查找节点，根节点为空时返回空
	 */
	public static TreeNode getNode(TreeNode root, String id) {
		if (root == null || id == null) {
			return null;
		}
		// Depth-first search: the first node found with the id is returned.
		if (id.equals(root.getId())) {
			return root;
		}
		if (root.getChildren() != null) {
			for (TreeNode child : root.getChildren()) {
				TreeNode node = getNode(child, id);
				if (node != null) {
					return node;
				}
			}
		}
		return null;
	}
}
