package kd.occ.ocdbd.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.occ.ocdbd.common.pagemodel.ClassTreeSearchParam;

/**
 * 分类树工具类
 */
public class ClassTreeUtils {

	private static final String CACHE_SEARCH_RESULT = "_classtree_search_";

	/**
	 * 在懒加载的分类树中按名称搜索：依次定位到下一个匹配的已加载节点，展开其上级
	 */
	public static void searchFromLazyOrgTree(ClassTreeSearchParam param) {
		String searchText = param.getSearchText();
		if (StringUtils.isBlank(searchText)) {
			return;
		}
		IPageCache pageCache = param.getView().getPageCache();
		String rootCache = pageCache.get(param.getRootNodeCacheKey());
		TreeNode rootNode = StringUtils.isBlank(rootCache) ? null : SerializationUtils.fromJsonString(rootCache, TreeNode.class);
		List<List<TreeNode>> matches = new ArrayList<>();
		findNodes(rootNode, searchText, new ArrayList<>(), matches);
		TreeView treeView = param.getTreeView();
		if (matches.isEmpty()) {
			param.getView().showTipNotification(ResManager.loadKDString("未找到匹配的分类。", "ClassTreeUtils_0", "occ-ocdbd-formplugin"));
			return;
		}
		// 同一文本再次搜索时定位下一个
		String cacheKey = CACHE_SEARCH_RESULT + treeView.getKey();
		String last = pageCache.get(cacheKey);
		int index = 0;
		if (last != null && last.startsWith(searchText + "\n")) {
			index = (Integer.parseInt(last.substring(searchText.length() + 1)) + 1) % matches.size();
		}
		pageCache.put(cacheKey, searchText + "\n" + index);
		List<TreeNode> path = matches.get(index);
		for (int i = 0; i < path.size() - 1; i++) {
			treeView.expand(path.get(i).getId());
		}
		treeView.focusNode(path.get(path.size() - 1));
	}

	private static void findNodes(TreeNode node, String text, List<TreeNode> path, List<List<TreeNode>> matches) {
		if (node == null) {
			return;
		}
		path.add(node);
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
