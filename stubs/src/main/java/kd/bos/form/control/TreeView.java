/* Stand-in for the Kingdee Cosmic platform: a tree control; in a tree list its clicks and child queries go to the list, written from the callers. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.Recorder;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private boolean multi;

    public TreeState getTreeState() { return treeState; }
    public List<TreeNode> getNodes() { return nodes; }
    public void deleteAllNodes() { nodes.clear(); }
    public void addNode(TreeNode node) { nodes.add(node); }
    public void setMulti(boolean multi) { this.multi = multi; }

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

    /** The user ticks the nodes (in place of the ones ticked before). */
    public void selectNodes(List<String> nodeIds) {
        treeState.getSelectedNodeId().clear();
        treeState.getSelectedNodeId().addAll(multi ? nodeIds : nodeIds.subList(0, Math.min(1, nodeIds.size())));
    }

    @Override
    public void bindData() {
        Recorder.print("tree " + key + (multi ? " multi" : "") + ": " + show(nodes));
    }

    private static String show(List<TreeNode> nodes) {
        return nodes.stream().map(n -> n.getId() + " " + n.getText()
                + (n.getChildren() == null ? "" : show(n.getChildren()))).collect(Collectors.joining(", ", "[", "]"));
    }
}
