/* Stand-in for the Kingdee Cosmic platform: a tree control; in a tree list its clicks and child queries go to the list, written from the callers. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();

    public TreeState getTreeState() { return treeState; }
    public List<TreeNode> getNodes() { return nodes; }
    public void deleteAllNodes() { nodes.clear(); }
    public void addNode(TreeNode node) { nodes.add(node); }

    /** Clicks a node as the user would. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (view instanceof ListView) {
            ((ListView) view).clickNode(parentId, nodeId);
        }
    }

    /** Asks the host for the children of a node. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (view instanceof ListView) {
            ((ListView) view).getTreeListView().getTreeModel().refreshNode(nodeId);
        }
    }
}
