/* Stand-in for the Kingdee Cosmic platform: the tree of a tree list (by default the groups of the list entity's "treeField"), written from the callers. */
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
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.Recorder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel implements ITreeModel {
    public static final String ROOT_ID = "0";
    private final ListView view;
    private final String rootId;
    private final String textFormat;
    private final String groupField;
    private final String groupEntity;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(ListView view, String listEntity) {
        this.view = view;
        this.groupField = FormMeta.of(listEntity).getString("treeField");
        String rootId = FormMeta.of(listEntity).getString("treeRootId");
        this.rootId = rootId == null ? ROOT_ID : rootId;
        this.textFormat = FormMeta.of(listEntity).getString("treeTextFormat");
        this.groupEntity = groupField == null ? null
                : ((BasedataProp) EntityMetadataCache.getDataEntityType(listEntity).findProperty(groupField)).getBaseEntityId();
        this.root = createRootNode();
        this.currentNodeId = this.rootId;
    }

    public String getGroupField() { return groupField; }
    public String getGroupEntity() { return groupEntity; }
    public TreeNode getRoot() { return root; }
    public void setRoot(TreeNode root) { this.root = root; }
    public TreeNode createRootNode() { return new TreeNode(null, rootId, "root"); }
    public Object getCurrentNodeId() { return currentNodeId; }
    public void setCurrentNodeId(Object id) { this.currentNodeId = id; }
    public List<QFilter> getTreeFilter() { return treeFilter; }
    public Map<String, Object> getQueryParas() { return queryParas; }
    public void setQueryParas(Map<String, Object> queryParas) { this.queryParas = queryParas; }
    public boolean isRoot(Object nodeId) { return root.getId().equals(String.valueOf(nodeId)); }
    /** The node text format of the tree ("{name}", "{code}"; list entity metadata "treeTextFormat"). */
    public String getTextFormat() { return textFormat; }

    /** Loads a node's children (printed with " +" when they have children still to load): the groups by default, then what the plug-ins' refreshNode set. */
    public TreeNode refreshNode(Object id) {
        TreeNode node = root.getTreeNode(String.valueOf(id), Integer.MAX_VALUE);
        if (node == null) {
            return null;
        }
        RefreshNodeEvent event = new RefreshNodeEvent(view, node.getId(), queryGroups(node));
        view.fireTree(p -> p.refreshNode(event));
        if (event.getChildNodes() == null) {
            return node;
        }
        node.setChildren(new ArrayList<>(event.getChildNodes()));
        node.setIsOpened(true);
        Recorder.print("tree " + node.getText() + ": " + Recorder.show(node.getChildren().stream()
                .map(n -> n.getText() + (n.getChildren() != null && n.getChildren().isEmpty() ? " +" : "")).toArray()));
        return node;
    }

    private List<TreeNode> queryGroups(TreeNode node) {
        if (groupEntity == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(treeFilter);
        boolean hierarchic = EntityMetadataCache.getDataEntityType(groupEntity).getProperties().containsKey("parent");
        if (hierarchic) {
            filters.add(new QFilter("parent", "=", isRoot(node.getId()) ? 0L : Long.valueOf(node.getId())));
        } else if (!isRoot(node.getId())) {
            return null;
        }
        Object order = queryParas.get("order");
        DynamicObject[] groups = BusinessDataServiceHelper.load(groupEntity, "id,number,name",
                filters.toArray(new QFilter[0]), order == null ? "number" : order.toString());
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject group : groups) {
            children.add(new TreeNode(node.getId(), String.valueOf(group.getPkValue()), group.getString("name")));
        }
        return children;
    }
}
