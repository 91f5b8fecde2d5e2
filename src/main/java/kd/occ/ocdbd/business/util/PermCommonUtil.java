/*
 * Builds the function-permission trees from form metadata as an ordered table from node id to
 * parent id and text. Each id extends its parent's id with "#" (cloud, cloud#app, cloud#app#form,
 * cloud#app#form#item), so depth is the number of parts and descendants share a prefix; buildTree
 * turns such a table into TreeNode roots, optionally filtered by text, and the other helpers split
 * or pick out four-part permission-item ids.
 */
package kd.occ.ocdbd.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能权限树公共方法：节点ID为 云#应用#表单#权限项，逐级拼接
 */
public class PermCommonUtil {

	public static final String SPLIT = "#";

	/**
	 * A node is a permission item exactly when its id has as many parts as these keys, four.
	 */
	public static final String[] LEVEL_KEYS = {"#cloud", "#app", "#entity", "#permItem"};

	public static String getTreeNodeId(Map<String, Object> treeNode) {
		return String.valueOf(treeNode.get("id"));
	}

	public static boolean isPermItemNode(String nodeId) {
		return nodeId != null && nodeId.split(SPLIT).length == LEVEL_KEYS.length;
	}

	public static String getPermItemNodeId(String appId, String menuId, String formId, String operationId) {
		return String.join(SPLIT, appId, menuId, formId, operationId);
	}

	/**
	 * 权限项节点拆为 云、应用、表单、权限项
	 */
	public static Map<String, String> getPermData(String permItemNodeId) {
		String[] ids = permItemNodeId.split(SPLIT);
		Map<String, String> data = new HashMap<>(4);
		for (int i = 0; i < LEVEL_KEYS.length; i++) {
			data.put(LEVEL_KEYS[i], ids[i]);
		}
		return data;
	}

	/**
	 * 所有功能权限：节点ID -> {parentid, text}，按 云、应用、表单、权限项 逐级
	 */
	public static Map<String, Map<String, String>> getAllFuncPermNodes() {
		Map<String, Map<String, String>> nodes = new LinkedHashMap<>();
		// Loaded sorted by number; a cloud or app put again for a later form keeps its first
		// position in the LinkedHashMap, so tree order follows the first form met.
		DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "number,name,bizapp,permitems", null, "number");
		for (DynamicObject form : forms) {
			DynamicObject app = form.getDynamicObject("bizapp");
			DynamicObject cloud = app == null ? null : app.getDynamicObject("bizcloud");
			// Forms lacking an app, cloud or permission items add no nodes, so every form in the
			// table has at least one item child.
			if (cloud == null || form.getDynamicObjectCollection("permitems").isEmpty()) {
				continue;
			}
			String cloudId = cloud.getString("number");
			String appId = cloudId + SPLIT + app.getString("number");
			String formId = appId + SPLIT + form.getString("number");
			putNode(nodes, cloudId, "", cloud.getString("name"));
			putNode(nodes, appId, cloudId, app.getString("name"));
			putNode(nodes, formId, appId, form.getString("name"));
			for (DynamicObject permItem : form.getDynamicObjectCollection("permitems")) {
				DynamicObject item = permItem.getDynamicObject("fbasedataid");
				putNode(nodes, formId + SPLIT + item.getString("number"), formId, item.getString("name"));
			}
		}
		return nodes;
	}

	private static void putNode(Map<String, Map<String, String>> nodes, String id, String parentId, String text) {
		Map<String, String> node = new HashMap<>(2);
		node.put("parentid", parentId);
		node.put("text", text);
		nodes.put(id, node);
	}

	/**
	 * 由节点表构建树，文本含搜索内容的节点连同其上级、下级保留；搜索内容为空时保留全部
	 */
	public static List<TreeNode> buildTree(Map<String, Map<String, String>> nodes, String searchText) {
		Map<String, TreeNode> treeNodes = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, String>> entry : nodes.entrySet()) {
			TreeNode node = new TreeNode(entry.getValue().get("parentid"), entry.getKey(), entry.getValue().get("text"));
			treeNodes.put(entry.getKey(), node);
		}
		List<TreeNode> roots = new ArrayList<>();
		for (TreeNode node : treeNodes.values()) {
			if (searchText != null && !isMatched(nodes, node.getId(), searchText)) {
				continue;
			}
			// Parents are looked up among all nodes; clouds, whose parent is "", become roots. A
			// child under a filtered-out parent would not be shown, but isMatched keeps every
			// ancestor of a match through its descendant check.
			TreeNode parent = treeNodes.get(node.getParentid());
			if (parent == null) {
				roots.add(node);
			} else {
				parent.addChild(node);
			}
		}
		return roots;
	}

	//节点本身、上级或下级的文本含搜索内容
	private static boolean isMatched(Map<String, Map<String, String>> nodes, String nodeId, String searchText) {
		// Walks parent ids until one is not in the table, e.g. text "Sales" on app c#a makes c#a#f
		// and its items match.
		for (String id = nodeId; nodes.containsKey(id); id = nodes.get(id).get("parentid")) {
			if (nodes.get(id).get("text").contains(searchText)) {
				return true;
			}
		}
		for (Map.Entry<String, Map<String, String>> entry : nodes.entrySet()) {
			// Prefix plus "#" keeps "c#a" from claiming "c#ab".
			if (entry.getKey().startsWith(nodeId + SPLIT) && entry.getValue().get("text").contains(searchText)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 所选节点（含下级）中的权限项节点
	 */
	public static List<String> getPermItemNodeIds(Collection<String> nodeIds, Collection<String> allNodeIds) {
		List<String> permItemIds = new ArrayList<>();
		// Result follows allNodeIds order, each id once due to the break, even if a node and its
		// ancestor are both selected.
		for (String id : allNodeIds) {
			if (!isPermItemNode(id)) {
				continue;
			}
			for (String nodeId : nodeIds) {
				if (id.equals(nodeId) || id.startsWith(nodeId + SPLIT)) {
					permItemIds.add(id);
					break;
				}
			}
		}
		return permItemIds;
	}
}
