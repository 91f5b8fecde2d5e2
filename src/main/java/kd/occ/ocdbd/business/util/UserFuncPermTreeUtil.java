/*
 * Keeps the right tree's node table, id to parent id and text, as JSON in the page cache of the
 * right tree's view, and rebuilds the tree from it after each change. Entries come from a role's
 * saved permission rows or from nodes selected in the left tree; removal drops checked permission
 * items and then prunes ancestors left empty. Each change reads the table, edits it, writes it
 * back and refreshes the tree.
 */
package kd.occ.ocdbd.business.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 角色功能权限树（右树）的工具类：右树节点表（节点ID -> {parentid, text}）存于页面缓存
 */
public class UserFuncPermTreeUtil {

	private static final String CACHE_PARENT_MAP = "userFuncPermParentMap";

	private final TreeView allTreeView;

	private final TreeView userTreeView;

	public UserFuncPermTreeUtil(TreeView allTreeView, TreeView userTreeView) {
		this.allTreeView = allTreeView;
		this.userTreeView = userTreeView;
	}

	/**
	 * 右树无需响应节点事件：整树一次加载
	 */
	public void initListener() {
		// 整树一次加载，不需要展开时查询下级
	}

	/**
	 * 当前右树上的权限项，每项含 #cloud、#app、#entity、#permItem
	 */
	public List<Map<String, String>> getCurPermData() {
		List<Map<String, String>> permData = new ArrayList<>();
		// Reads from the page cache, so it reflects the last add, remove or load.
		for (String nodeId : this.getParentMap().keySet()) {
			if (PermCommonUtil.isPermItemNode(nodeId)) {
				permData.add(PermCommonUtil.getPermData(nodeId));
			}
		}
		return permData;
	}

	/**
	 * 左树勾选的节点（含下级权限项）加入右树
	 */
	public void addFuncPermNode() {
		List<String> selectedIds = allTreeView.getTreeState().getSelectedNodeId();
		if (selectedIds == null || selectedIds.isEmpty()) {
			return;
		}
		Map<String, Map<String, String>> allNodes = PermCommonUtil.getAllFuncPermNodes();
		Map<String, Map<String, String>> parentMap = this.getParentMap();
		// Each selected node is expanded to its permission items, then each item's ancestors up to
		// the cloud are copied from the full table, e.g. selecting an app adds all its forms'
		// items plus the app and cloud nodes.
		for (String permItemId : PermCommonUtil.getPermItemNodeIds(selectedIds, allNodes.keySet())) {
			for (String id = permItemId; allNodes.containsKey(id); id = allNodes.get(id).get("parentid")) {
				// putIfAbsent keeps existing entries, so re-adding a node leaves its place in the
				// right tree's order unchanged.
				parentMap.putIfAbsent(id, allNodes.get(id));
			}
		}
		// Left-tree selection is cleared after copying, so the next add starts empty.
		allTreeView.uncheckNodes(selectedIds);
		this.putParentMap(parentMap);
		this.refreshTreeByParentMap();
	}

	/**
	 * 移除右树勾选的节点（含下级），移除后没有下级的上级一并移除
	 */
	public void removeFuncPermNode(List<Map<String, Object>> checkedNodes) {
		Map<String, Map<String, String>> parentMap = this.getParentMap();
		List<String> checkedIds = new ArrayList<>(checkedNodes.size());
		for (Map<String, Object> node : checkedNodes) {
			checkedIds.add(PermCommonUtil.getTreeNodeId(node));
		}
		// Only permission items are removed directly; a checked cloud, app or form goes through
		// its items and the pruning below.
		for (String permItemId : PermCommonUtil.getPermItemNodeIds(checkedIds, new ArrayList<>(parentMap.keySet()))) {
			parentMap.remove(permItemId);
		}
		// 自下而上移除没有权限项的上级
		for (int level = PermCommonUtil.LEVEL_KEYS.length - 1; level > 0; level--) {
			// Levels 3, 2, 1 in turn: forms that lost their last item go first, so their apps can
			// be found empty in the next pass, e.g. removing the only item of c#a#f removes c#a#f,
			// then c#a, then c if nothing else remains under it.
			final int parentLevel = level;
			parentMap.keySet().removeIf(id -> id.split(PermCommonUtil.SPLIT).length == parentLevel
					&& parentMap.keySet().stream().noneMatch(child -> child.startsWith(id + PermCommonUtil.SPLIT)));
		}
		this.putParentMap(parentMap);
		this.refreshTreeByParentMap();
	}

	/**
	 * 按页面缓存的节点表重建右树
	 */
	public void refreshTreeByParentMap() {
		userTreeView.deleteAllNodes();
		userTreeView.addNodes(PermCommonUtil.buildTree(this.getParentMap(), null));
	}

	/**
	 * 按文本过滤右树
	 */
	public void searchUserFuncPermTreeByText(String searchText) {
		userTreeView.deleteAllNodes();
		userTreeView.addNodes(PermCommonUtil.buildTree(this.getParentMap(), searchText));
	}

	/**
	 * 读取角色已保存的权限项，加载右树
	 */
	public void loadRolePermFromDB(long roleId) {
		Map<String, Map<String, String>> parentMap = new LinkedHashMap<>();
		// A roleId of 0 or below stores an empty table, clearing the right tree.
		if (roleId > 0) {
			Map<String, Map<String, String>> allNodes = PermCommonUtil.getAllFuncPermNodes();
			QFilter filter = new QFilter("id", "=", roleId);
			String fields = "entryentity.appid,entryentity.menuid,entryentity.formid,entryentity.operationid";
			for (DynamicObject row : QueryServiceHelper.query("ocdbd_role", fields, filter.toArray(), "entryentity.seq")) {
				if (StringUtils.isBlank(row.getString("entryentity.operationid"))) {
					continue;
				}
				String permItemId = PermCommonUtil.getPermItemNodeId(row.getString("entryentity.appid"),
						row.getString("entryentity.menuid"), row.getString("entryentity.formid"),
						row.getString("entryentity.operationid"));
				String[] ids = permItemId.split(PermCommonUtil.SPLIT);
				String parentId = "";
				// Rebuilds each level's id from the saved parts, e.g. parts c, a, f, p give c,
				// c#a, c#a#f, c#a#f#p, each placed under the previous one.
				for (int i = 0; i < ids.length; i++) {
					String id = i == 0 ? ids[0] : parentId + PermCommonUtil.SPLIT + ids[i];
					Map<String, String> node = allNodes.get(id);
					if (node == null) {
						// 权限项已不存在时以标识显示
						node = new LinkedHashMap<>(2);
						node.put("parentid", parentId);
						node.put("text", ids[i]);
					}
					parentMap.putIfAbsent(id, node);
					parentId = id;
				}
			}
		}
		this.putParentMap(parentMap);
		this.refreshTreeByParentMap();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, String>> getParentMap() {
		String cache = this.getPageCache().get(CACHE_PARENT_MAP);
		Map<String, Map<String, String>> parentMap = new LinkedHashMap<>();
		// A missing or blank cache entry gives an empty table.
		if (StringUtils.isNotBlank(cache)) {
			parentMap.putAll(SerializationUtils.fromJsonString(cache, LinkedHashMap.class));
		}
		return parentMap;
	}

	private void putParentMap(Map<String, Map<String, String>> parentMap) {
		this.getPageCache().put(CACHE_PARENT_MAP, SerializationUtils.toJsonString(parentMap));
	}

	private IPageCache getPageCache() {
		return userTreeView.getView().getPageCache();
	}
}
