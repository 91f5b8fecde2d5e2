/* Stand-in for the Kingdee Cosmic platform: a node of a tree, written from the callers. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private Object data;
    private String longNumber;

    public TreeNode() { }
    public TreeNode(String parentid, String id, String text) { this.parentid = parentid; this.id = id; this.text = text; }
    public TreeNode(String parentid, String id, String text, boolean isOpened) { this(parentid, id, text); this.isOpened = isOpened; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }
    public boolean isIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean getIsOpened() { return isOpened; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nodes from this one down to the node of the id (both included); empty when it is not below. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (nodeId != null && nodeId.equals(id)) {
            path.add(this);
        } else if (children != null) {
            for (TreeNode child : children) {
                List<TreeNode> below = child.getChildPathNodes(nodeId);
                if (!below.isEmpty()) {
                    path.add(this);
                    path.addAll(below);
                    break;
                }
            }
        }
        return path;
    }

    /** The level of the node of the id, counting this node as the given level; -1 when it is not below. */
    public int getNodeLevel(String nodeId, int level) {
        List<TreeNode> path = getChildPathNodes(nodeId);
        return path.isEmpty() ? -1 : level + path.size() - 1;
    }

    /** Removes the descendant with the id (at any depth); true when one was removed. */
    public boolean deleteChildNode(String nodeId) {
        if (children == null) {
            return false;
        }
        for (java.util.Iterator<TreeNode> it = children.iterator(); it.hasNext(); ) {
            TreeNode child = it.next();
            if (child.getId() != null && child.getId().equals(nodeId)) {
                it.remove();
                return true;
            }
            if (child.deleteChildNode(nodeId)) {
                return true;
            }
        }
        return false;
    }
}
