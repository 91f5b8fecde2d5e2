/*
 * Builds the list's left tree lazily and turns the chosen node into the list filter. The
 * "cmbstandardlst" combo picks the data source: enabled resource-stock records as flat children of
 * the root, or administrative divisions nested as country, province, city, county. refreshNode
 * supplies each node's children through queryTreeNodeChildren, and buildTreeListFilter swaps the
 * platform filter for genRefreshFilter's filter for that node. Loading the root in division mode
 * stores the country ids in the page cache key "countryTreeData", which isCountry reads back, so
 * country checks depend on the root's children being loaded first. Changing the combo discards the
 * tree and rebuilds it from a fresh root.
 */
package kd.occ.ocdbd.formplugin.distributionrules;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * @program: occ.ocdbd
 * @description: 库存共享规则树形列表插件
 */
public class RulesTreeList extends StandardTreeListPlugin {

    /**
     * Node id treated as the root: its children are the top-level nodes, and a filter for it
     * matches every rule.
     */
    private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689"; // 构建树形根节点ID
    private static final String PROP_STANDARDLST = "cmbstandardlst"; // 标准下拉框

    /**
     * 构建树形列表过滤事件
     * @param e 事件参数
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Cancelling drops the platform's own tree filter, so only the filter from
        // genRefreshFilter applies.
        e.setCancel(true);
        e.addQFilter(genRefreshFilter(e.getNodeId().toString()));
    }

    /**
     * 刷新树形节点事件
     * @param e 事件参数
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String currNodeId = (String) e.getNodeId();

        // 查询节点下子节点
        List<TreeNode> treeNodes = queryTreeNodeChildren(currNodeId);
        // Children are queried again on every refresh; nothing is kept between refreshes.
        e.setChildNodes(treeNodes);


    }

    /**
     * 展开树形节点事件
     * @param e 事件参数
     */
    @Override
    public void expendTreeNode(TreeNodeEvent e) {
        String nodeId = (String) e.getNodeId();
        // No query runs here; the node is looked up in the cached tree model, marked opened and
        // returned, and its children come from refreshNode.
        TreeNode node = this.treeListView.getTreeModel().getRoot().getTreeNode(nodeId, 10);
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }

    /**
     * 树形节点控件单击事件
     * @param evt 事件参数
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // Asks the tree view to load the children of the clicked node under its parent.
        this.treeListView.getTreeView().queryTreeNodeChildren(evt.getParentNodeId().toString(), nodeId);
    }

    /**
     * 值改变事件
     * @param e 事件属性
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 标准下拉框
        if (PROP_STANDARDLST.equals(propertyName)) {
            // A combo change throws the tree away. A new root is made current, all nodes are
            // removed, the root is re-added and its children are queried under the new mode.
            ITreeModel treeModel = getTreeModel();
            TreeNode rootNode = treeModel.createRootNode();
            treeModel.setRoot(rootNode);
            treeModel.setCurrentNodeId(rootNode.getId());
            TreeView treeView = getTreeListView().getTreeView();
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            this.treeListView.getTreeView().queryTreeNodeChildren(rootNode.getParentid(),
                    rootNode.getId());
        }
    }

    /**
     * 生成过滤filter
     * @param nodeId 节点ID
     * @return kd.bos.orm.query.QFilter
     */
    private QFilter genRefreshFilter(String nodeId) {
        Object value = getModel().getValue(PROP_STANDARDLST);
        // The root matches all rules, whatever the mode.
        if (ROOTNODEID.equals(nodeId)) {
            return QFilter.of("1=1");
        }
        QFilter qFilter = QFilter.of("1=1");
        if ("stock_resource".equals(value)) {
            // Matches rules linked directly to the resource, or rules whose inventory org and ERP
            // stock equal the resource's. For example, resource 100 with stockorg 7 and stock 9
            // gives stock_resource=100 OR (inventoryorg=7 AND erpstock=9).
            qFilter = new QFilter("stock_resource", "=", Long.parseLong(nodeId));
            DynamicObject resourceStock = QueryServiceHelper.queryOne("ococic_resourcestock",
                    String.join(",", "stockorg", "stock"),
                    new QFilter("id", "=", Long.parseLong(nodeId)).toArray());
            QFilter stockOrgFilter = new QFilter("inventoryorg", "=", resourceStock.getLong("stockorg"));
            QFilter erpStockFilter = new QFilter("erpstock", "=", resourceStock.getLong("stock"));
            qFilter = qFilter.or(stockOrgFilter.and(erpStockFilter));
        } else if ("admindivision".equals(value)) {
            // Countries are found through the cached id list, not by tree level, and filter on the
            // country field alone.
            if (this.isCountry(nodeId)) {
                return new QFilter("country", "=", Long.parseLong(nodeId));
            }
            int nodeLevel = this.treeListView.getTreeModel().getRoot().getNodeLevel(nodeId, 0);
            // Tree levels 2, 3 and 4 map to province, city and county; any other level keeps the
            // 1=1 filter, as do combo values other than the two modes.
            switch (nodeLevel) {
                case 2:
                    qFilter = new QFilter("province", "=", Long.parseLong(nodeId));
                    break;
                case 3:
                    qFilter = new QFilter("city", "=", Long.parseLong(nodeId));
                    break;
                case 4:
                    qFilter = new QFilter("county", "=", Long.parseLong(nodeId));
                    break;
                default:
            }
        }
        return qFilter;
    }

    /**
     * 查询节点下子节点
     * @param currNodeId 当前节点ID
     * @return 树形节点集合
     */
    private List<TreeNode> queryTreeNodeChildren(String currNodeId) {
        List<TreeNode> treeNodes = new ArrayList<>();
        String value = (String) this.getModel().getValue(PROP_STANDARDLST);
        // Root children depend on the mode; below the root only division nodes get children, so
        // resource nodes stay leaves with an empty list.
        if (StringUtils.equals(currNodeId, ROOTNODEID)) {
            switch (value) {
                case "stock_resource":
                    queryChildNodeByInvResource(treeNodes);
                    break;
                case "admindivision":
                    queryChildNodeByAdminDivision(treeNodes);
                    break;
                default:
                    break;
            }
        } else if ("admindivision".equals(value)) {
            queryChildNodeByAdminDivision(treeNodes, currNodeId);
        }
        return treeNodes;
    }

    /**
     * 根据库存资源获取子节点
     */
    private void queryChildNodeByInvResource(List<TreeNode> treeNodes) {
        //查询库存资源相关
        QFilter filter = F7Utils.getEnableFilter();
        // Only enabled resources whose class identity is one of these four codes appear; each
        // becomes a direct child of the root with no children list.
        filter.and("resourceclass.classidentity", "in", new char[]{'A', 'B', 'D', 'E'});
        String selectFields = String.join(",", "id", "name", "stock", "stockorg");
        DynamicObject[] resources = BusinessDataServiceHelper.load("ococic_resourcestock",
                selectFields, filter.toArray());
        for (DynamicObject resource : resources) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(resource.getPkValue().toString());
            treeNode.setText(resource.getString("name"));
            treeNode.setParentid(ROOTNODEID);
            treeNodes.add(treeNode);
        }
    }

    /**
     * 根据行政区域获取国家子节点
     */
    private void queryChildNodeByAdminDivision(List<TreeNode> treeNodes) {
        // Distinct country ids that have enabled division rows; only these countries get an empty
        // children list, which marks them as expandable.
        String sql = "select distinct fcountryid from t_bd_admindivision where fenable = '1'";
        Set<String> ids = DB.query(DBRoute.basedata
                , sql
                , null
                , rs -> {
                    Set<String> idSet = new HashSet<>(300);
                    while (rs.next()) {
                        idSet.add(rs.getString(1));
                    }
                    return idSet;
                }
        );

        List<String> countryIds = new ArrayList<>(16);
        // Every country is loaded with no filter, so countries without enabled divisions still
        // appear, as leaves.
        DynamicObject[] countries = BusinessDataServiceHelper.load("bd_country",
                String.join(",", "id", "name"),
                null);
        for (DynamicObject country : countries) {
            TreeNode treeNode = new TreeNode();
            String countryId = country.getString("id");
            treeNode.setId(countryId);
            treeNode.setText(country.getString("name"));
            treeNode.setParentid(ROOTNODEID);

            if (ids.contains(countryId)) {
                treeNode.setChildren(new ArrayList<TreeNode>());
            }

            treeNodes.add(treeNode);
            countryIds.add(countryId);
        }
        String countryIdListJson = JSON.toJSONString(countryIds);
        // Saved as a JSON array for isCountry; each load of the root in this mode overwrites it.
        this.getPageCache().put("countryTreeData",countryIdListJson);
    }

    /**
     * 根据行政区域获取子节点
     */
    private void queryChildNodeByAdminDivision(List<TreeNode> treeNodes, String currNodeId) {
        long nodeId = Long.parseLong(currNodeId);
        //查询行政区域相关基础资料
        QFilter filter = F7Utils.getEnableFilter();
        // A country node lists its first-level divisions; any other node lists divisions whose
        // parent is that node, up to level 3.
        if (isCountry(currNodeId)) {
            filter.and("country", "=", nodeId);
            filter.and("level", "=", 1);
        } else {
            filter.and("parent", "=", nodeId);
            filter.and("level", "<=", 3);
        }
        String selectFields = String.join(",", "id", "name", "parent", "isleaf", "country", "level");
        DynamicObject[] adminDivisions = BusinessDataServiceHelper.load("bd_admindivision",
                selectFields, filter.toArray(), "id");

        for (DynamicObject adminDivision : adminDivisions) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(adminDivision.getString("id"));
            treeNode.setText(adminDivision.getString("name"));
            DynamicObject parent = adminDivision.getDynamicObject("parent");
            // A division without a parent, such as a first-level one under a country, is attached
            // to the node being expanded.
            if (null == parent) {
                treeNode.setParentid(currNodeId);
            } else {
                treeNode.setParentid(parent.getString("id"));
            }

            String isLeaf = adminDivision.getString("isleaf");
            int level = adminDivision.getInt("level");
            // Level 3 and deeper are forced to leaves so the tree stops at county. For example, a
            // level-2 division with isleaf "false" gets an empty children list and can expand, but
            // a level-3 one never does.
            if (level >= 3) {
                isLeaf = "true";
            }
            if ("false".equals(isLeaf)) {
                treeNode.setChildren(new ArrayList<TreeNode>());
            }
            treeNodes.add(treeNode);
        }

    }

    /**
     * 判断id是否是国家
     */
    private boolean isCountry(String nodeId) {
        // Reads the id list written when the root was loaded in division mode and matches the node
        // id as a string.
        String countryTreeData = this.getPageCache().get("countryTreeData");
        List<String> countryIds =(List<String>) JSON.parse(countryTreeData);
        return countryIds.contains(nodeId);
    }

}
