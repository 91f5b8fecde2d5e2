/* Stand-in for the Kingdee Cosmic platform: a tree control with the nodes the client holds and its state; in a tree list its clicks and child queries go to the list, written from the callers. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.Recorder;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {
    /** The nodes shown on the client by id, each with its parent id and text (children by parent links). */
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState(this);
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickNodeListeners = new ArrayList<>();
    /** The nodes as the server added them, for binding. */
    private final List<TreeNode> added = new ArrayList<>();
    private boolean multi;
    private boolean bound;

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) { queryListeners.add(listener); }
    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) { checkListeners.add(listener); }
    public void addTreeNodeClickListener(TreeNodeClickListener listener) { clickNodeListeners.add(listener); }
    public TreeState getTreeState() { return treeState; }

    @Override
    public void clearListeners() {
        super.clearListeners();
        queryListeners.clear();
        checkListeners.clear();
        clickNodeListeners.clear();
    }

    /** What the server sends a bound tree; a tree list prints its tree itself. */
    private void print(String line) {
        if (bound && !(view instanceof ListView)) {
            Recorder.print(line);
        }
    }
    public boolean isMulti() { return multi; }

    public void setMulti(boolean multi) { this.multi = multi; }

    public void addNode(TreeNode node) {
        added.add(node);
        put(node, node.getParentid());
        print("tree " + key + " add: " + describe(node));
    }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            added.add(node);
            put(node, node.getParentid());
        }
        print("tree " + key + " add: " + list.stream().map(TreeView::describe).collect(Collectors.joining(", ", "[", "]")));
    }

    private void put(TreeNode node, String parentId) {
        TreeNode copy = new TreeNode(parentId, node.getId(), node.getText());
        copy.setLongNumber(node.getLongNumber());
        copy.setData(node.getData());
        nodes.put(node.getId(), copy);
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            put(child, node.getId());
        }
    }

    private static String describe(TreeNode node) {
        String text = node.getId() + " " + node.getText();
        List<TreeNode> children = node.getChildren();
        return children == null || children.isEmpty() ? text
                : text + children.stream().map(TreeView::describe).collect(Collectors.joining(", ", "[", "]"));
    }

    public void updateNode(TreeNode node) {
        TreeNode old = nodes.get(node.getId());
        put(node, old == null ? node.getParentid() : old.getParentid());
        print("tree " + key + " update: " + describe(node));
    }

    public void updateNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            updateNode(node);
        }
    }

    public void deleteNode(String nodeId) {
        remove(nodeId);
        print("tree " + key + " delete: " + nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        nodeIds.forEach(this::remove);
        print("tree " + key + " delete: " + nodeIds);
    }

    private void remove(String nodeId) {
        if (nodes.remove(nodeId) == null) {
            return;
        }
        treeState.forget(nodeId);
        for (TreeNode child : children(nodeId)) {
            remove(child.getId());
        }
    }

    public void deleteAllNodes() {
        added.clear();
        nodes.clear();
        treeState.clear();
    }

    /** The server highlights a node; the client reports as focus only the node the user clicks. */
    public void focusNode(TreeNode node) {
        print("tree " + key + " focus: " + node.getId());
    }

    public void expand(String nodeId) {
        print("tree " + key + " expand: " + nodeId);
    }

    public void checkNodes(List<TreeNode> list) {
        List<String> ids = list.stream().map(TreeNode::getId).collect(Collectors.toList());
        treeState.check(ids, true);
        print("tree " + key + " check: " + ids);
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.check(nodeIds, false);
        if (!nodeIds.isEmpty()) {
            print("tree " + key + " uncheck: " + nodeIds);
        }
    }

    public TreeNode getNode(String nodeId) { return nodes.get(nodeId); }

    public List<TreeNode> children(String parentId) {
        return nodes.values().stream().filter(n -> parentId.equals(n.getParentid())).collect(Collectors.toList());
    }

    /** The nodes as the server added them. */
    public List<TreeNode> getNodes() { return added; }

    /** Asks for the children of a node (as when the user expands it): in a tree list the list loads them, else the listeners. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (view instanceof ListView) {
            ((ListView) view).getTreeListView().getTreeModel().refreshNode(nodeId);
            return;
        }
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        queryListeners.forEach(l -> l.queryTreeNodeChildren(event));
    }

    /** The user checks or unchecks a node. */
    public void checkByUser(String nodeId, boolean checked) {
        treeState.check(java.util.Collections.singletonList(nodeId), checked);
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, parentOf(nodeId), nodeId, checked);
        checkListeners.forEach(l -> l.treeNodeCheck(event));
    }

    /** Clicks a node as the user would: it becomes the focus; in a tree list the list shows the node's rows. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (view instanceof ListView) {
            ((ListView) view).clickNode(parentId, nodeId);
            return;
        }
        treeState.setFocusNodeId(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        clickNodeListeners.forEach(l -> l.treeNodeClick(event));
    }

    public String parentOf(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        return node == null ? null : node.getParentid();
    }

    /** The user ticks the nodes (in place of the ones ticked before). */
    public void selectNodes(List<String> nodeIds) {
        treeState.select(multi ? nodeIds : nodeIds.subList(0, Math.min(1, nodeIds.size())));
    }

    @Override
    public void bindData() {
        Recorder.print("tree " + key + (multi ? " multi" : "") + ": " + show(added));
        bound = true;
    }

    private static String show(List<TreeNode> nodes) {
        return nodes.stream().map(n -> n.getId() + " " + n.getText()
                + (n.getChildren() == null ? "" : show(n.getChildren()))).collect(Collectors.joining(", ", "[", "]"));
    }

    /** The client's tree, one node a line, indented by level. */
    public List<String> dump() {
        List<String> lines = new ArrayList<>();
        nodes.values().stream().filter(n -> !nodes.containsKey(n.getParentid())).forEach(n -> dump(n, "", lines));
        return lines;
    }

    private void dump(TreeNode node, String indent, List<String> lines) {
        lines.add(indent + node.getId() + " " + node.getText() + (treeState.isChecked(node.getId()) ? " [x]" : ""));
        children(node.getId()).forEach(c -> dump(c, indent + "  ", lines));
    }
}
