/* Stand-in for the Kingdee Cosmic platform: the group tree of a tree list, written from the callers. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.Recorder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel implements ITreeModel {
    public static final String ROOT_ID = "0";
    private final String groupField;
    private final String groupEntity;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();
    private TreeNode root;
    private Object currentNodeId = ROOT_ID;

    public TreeListModel(String listEntity, String groupField) {
        this.groupField = groupField;
        this.groupEntity = ((BasedataProp) EntityMetadataCache.getDataEntityType(listEntity).findProperty(groupField))
                .getBaseEntityId();
        this.root = createRootNode();
    }

    public String getGroupField() { return groupField; }
    public String getGroupEntity() { return groupEntity; }
    public TreeNode getRoot() { return root; }
    public void setRoot(TreeNode root) { this.root = root; }
    public TreeNode createRootNode() { return new TreeNode(null, ROOT_ID, "root"); }
    public Object getCurrentNodeId() { return currentNodeId; }
    public void setCurrentNodeId(Object id) { this.currentNodeId = id; }
    public List<QFilter> getTreeFilter() { return treeFilter; }
    public Map<String, Object> getQueryParas() { return queryParas; }
    public void setQueryParas(Map<String, Object> queryParas) { this.queryParas = queryParas; }

    public void refreshNode(Object id) {
        TreeNode node = root.getTreeNode(String.valueOf(id), Integer.MAX_VALUE);
        if (node == null) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(treeFilter);
        boolean hierarchic = EntityMetadataCache.getDataEntityType(groupEntity).getProperties().containsKey("parent");
        if (hierarchic) {
            filters.add(new QFilter("parent", "=", ROOT_ID.equals(node.getId()) ? 0L : Long.valueOf(node.getId())));
        } else if (!ROOT_ID.equals(node.getId())) {
            return;
        }
        Object order = queryParas.get("order");
        DynamicObject[] groups = BusinessDataServiceHelper.load(groupEntity, "id,number,name",
                filters.toArray(new QFilter[0]), order == null ? "number" : order.toString());
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject group : groups) {
            children.add(new TreeNode(node.getId(), String.valueOf(group.getPkValue()), group.getString("name")));
        }
        node.setChildren(children);
        node.setIsOpened(true);
        Recorder.print("tree " + node.getText() + ": " + Recorder.show(children.stream().map(TreeNode::getText).toArray()));
    }
}
