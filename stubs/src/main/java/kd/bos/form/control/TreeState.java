/* Stand-in for the Kingdee Cosmic platform: the client state of a tree (its focused node, its ticked nodes), written from the callers. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeState {
    private final TreeView tree;
    private final Set<String> checked = new LinkedHashSet<>();
    private String focusId;

    public TreeState() { this(null); }
    TreeState(TreeView tree) { this.tree = tree; }

    void check(List<String> ids, boolean on) {
        if (on) {
            checked.addAll(ids);
        } else {
            checked.removeAll(ids);
        }
    }
    public void setFocusNodeId(String nodeId) { focusId = nodeId; }
    /** The user ticks the nodes in place of the ones ticked before. */
    void select(List<String> ids) {
        checked.clear();
        checked.addAll(ids);
    }
    void forget(String nodeId) {
        checked.remove(nodeId);
        if (nodeId.equals(focusId)) {
            focusId = null;
        }
    }
    void clear() {
        checked.clear();
        focusId = null;
    }
    boolean isChecked(String nodeId) { return checked.contains(nodeId); }

    public List<String> getSelectedNodeId() { return new ArrayList<>(checked); }
    public List<Map<String, Object>> getSelectedNodes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : checked) {
            if (tree != null && tree.getNode(id) != null) {
                list.add(toMap(tree.getNode(id)));
            }
        }
        return list;
    }
    public List<Map<String, Object>> getCheckedNodes() { return getSelectedNodes(); }
    public String getFocusNodeId() { return focusId; }
    public Map<String, Object> getFocusNode() {
        return focusId == null || tree == null || tree.getNode(focusId) == null ? null : toMap(tree.getNode(focusId));
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }
}
