/*
 * Drives an item-label page with a tree and a list. The tree lists labels one level under the
 * root, and the list shows records filtered by the clicked node. The chosen business org is kept
 * in the page cache under createOrg: filterContainerSearchClick writes it, and queries, form
 * opening and ownership checks read it. beforeItemClick cancels the platform handling of six
 * toolbar keys and routes them to openBill, delLabel, updateLabel or a tree rebuild. Deleting
 * takes two steps: delLabel asks for confirmation and confirmCallBack performs it.
 */
package kd.occ.ocdbd.formplugin.itemlabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.common.constants.OP;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseTreeListPlugin;

/**
 * @Entity
 * ocdbd_item_label
 * 商品标签 树形列表
 **/
public class ItemLabelTreeList extends OcbaseTreeListPlugin {
    private static final Log log = LogFactory.getLog(ItemLabelTreeList.class);
    public static final String BILLLISTID = "billlistap";
    /**
     * Field name matched against the first FieldName of each custom filter to find the org picked
     * in the filter panel.
     */
    private static final String USEORG_FIELDNAME = "useorg.id";
    /**
     * Page-cache key for the org id, held as a string.
     */
    private static final String CREATEORG = "createOrg";
    private static final String LIST_NEW = "tblnew";
    private static final String LIST_EDIT = "tbledit";
    private static final String LIST_DEL = "tbldel";
    private static final String LIST_REFRESH = "tblrefresh";
    private static final String LIST_ENABLE = "tblenable";
    private static final String LIST_DISABLE = "tbldisable";
    /**
     * Ties the confirm box raised by delLabel to the branch in confirmCallBack that deletes.
     */
    private static final String CALLBACKID_DELETE_LABEL = "deletelabelcallback";


    private String getNeedSelectedNodeMsg() {
        return ResManager.loadKDString("请先选择一个标签节点", "ItemLabelTreeList_0", "occ-ocdbd-formplugin");
    }

    //扩展树型列表加载数据
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Only the root receives children; any other node gets an empty list, so the tree never
        // goes deeper than one level. For example, expanding a label node yields zero children.
        TreeNode root = this.getTreeModel().getRoot();
        String currNodeId = (String) e.getNodeId();
        if(StringUtils.equals(currNodeId,root.getId())){
            e.setChildNodes(this.queryItemLabel());
        }else{
            e.setChildNodes(new ArrayList<>(0));
        }
    }


    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // All six toolbar keys are cancelled, so the platform's own actions for them never run.
        // Other keys return here and keep their default handling.
        if (key.equals(LIST_NEW) || key.equals(LIST_EDIT) || key.equals(LIST_DEL) || key.equals(LIST_ENABLE) ||
                key.equals(LIST_DISABLE) || key.equals(LIST_REFRESH)) {
            evt.setCancel(true);
        } else {
            // 非待处理的事务不处理
            return;
        }

        switch (key) {
            case LIST_NEW:
            case LIST_EDIT:
                //判断是否有新建、修改权限
                String permId = LIST_NEW.equals(key) ? "47156aff000000ac" : "4715a0df000000ac";
                boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "ocdbd_item_label", permId);
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("你没有单据的操作权限", "ItemLabelTreeList_1", "occ-ocdbd-formplugin"));
                    // When the permission is missing, break skips openBill after the notice.
                    break;
                }
                this.openBill(key);
                break;
            case LIST_DEL:
                this.delLabel();
                break;
            case LIST_ENABLE:
            case LIST_DISABLE:
                // getSelectPkId prefers a selected list row, then a non-root tree node; null means
                // neither is available.
                Object pkId = this.getSelectPkId();
                if (pkId != null) {
                    String keyEnable = key.equals(LIST_ENABLE) ? "enable" : "disable";
                    this.updateLabel(keyEnable, pkId.toString());
                } else {
                    // 未选中任何节点
                    this.getView().showErrorNotification(this.getNeedSelectedNodeMsg());
                }
                break;
            case LIST_REFRESH:
                // A freshly created root replaces every node and is then clicked. If no root can
                // be created, the whole tree view is refreshed instead.
                TreeView treeView = this.getTreeListView().getTreeView();
                TreeNode root = this.getTreeModel().createRootNode();
                if (root == null) {
                    treeListView.refreshTreeView();
                } else {
                    treeView.deleteAllNodes();
                    treeView.addNode(root);
                    treeView.treeNodeClick("", root.getId());
                }
                break;
            default:
                break;
        }
    }

    //打开商品标签单据界面
    private void openBill(String key) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("ocdbd_item_label");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (StringUtils.equals(key, LIST_EDIT)) {
            //如果是编辑并且列表中选择了多个标签， 不允许修改
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
            if (!CommonUtils.isNull(listSelectedRowCollection)) {
                Set<Object> pkIdSet = listSelectedRowCollection.stream().map(obj -> obj.getPrimaryKeyValue()).collect(Collectors.toSet());
                if (pkIdSet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行修改。", "ItemLabelTreeList_8", "occ-ocdbd-formplugin"));
                    return;
                }
            }
            Object pkId = getSelectPkId();
            if (pkId == null) {
                //未选择一个节点，不允许编辑
                this.getView().showErrorNotification(this.getNeedSelectedNodeMsg());
                return;
            }

            // Editing continues only when the label's create org matches the cached org.
            if (!this.validateLabelCreateOrg(pkId)) {
                return;
            }
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkId);
        } else {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        // Both new and edit pass the cached org to the opened form as useorgId.
        showParameter.getCustomParams().put("useorgId", this.getPageCache().get(CREATEORG));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true only when a cached org exists and equals the label's createorg id as a string.
     * With no cached org it returns false without a notice, so callers stop silently. Example:
     * cached "100" with createorg 100 gives true; createorg 200 shows the error and gives false.
     */
    private boolean validateLabelCreateOrg(Object pkId) {
        String createOrg = this.getPageCache().get(CREATEORG);
        if (!StringUtils.isEmpty(createOrg)) {
            // Loads only the createorg field of the label.
            DynamicObject label = BusinessDataServiceHelper.loadSingle(pkId, "ocdbd_item_label", "createorg");
            Object cuOrg = DynamicObjectUtils.getDynamicObjectID(label, "createorg");
            if (!createOrg.equals(cuOrg.toString())) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织不是该基础资料的创建组织,不允许修改数据", "ItemLabelTreeList_2", "occ-ocdbd-formplugin"));
                return false;
            }
            return true;
        }
        return false;
    }

    //树节点单击事件
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode rootNode = this.getTreeModel().getRoot();
        // Ids not found under the root within depth 20 are ignored. Otherwise the clicked node's
        // children are queried, and refreshNode fills them only for the root.
        if (rootNode == null || rootNode.getTreeNode(nodeId, 20) == null) {
            return;
        }
        this.treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
    }

    //按选中的树节点过滤列表
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String labelId = e.getNodeId().toString();
        // Keeps the list to records with an entry row. The root shows all such records, while a
        // label node adds id = its id; for example, node "123" adds id = 123.
        QFilter filter = QFilter.isNotNull("entryentity.id");
        if (!isRootNode(labelId)) {
            // parseLong relies on non-root node ids being numeric. queryItemLabel builds each node
            // id from the label's primary key.
            filter.and("id", "=", Long.parseLong(labelId));
        }
        e.addQFilter(filter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // A filter is dropped only when it is on id and uses in. An id filter with = or an in
        // filter on another property is kept.
        qFilters = qFilters.stream().filter(m -> (!"id".equals(m.getProperty())) || (!"in".equals(m.getCP()))
        ).collect(Collectors.toList());
        e.setQFilters(qFilters);
    }

    /**
     * 查询列表上过滤项触发，比如切换组织，
     * 查询时切换需要加载的树型列表使用组织
     *
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        if (isLookup()) {
            // 查询界面是否被查找页面打开
            return;
        }
        // Only the customfilter group is read; without it the cache is left as it was before the
        // tree rebuild.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
        if (customFilterList != null) {
            String orgId = null;
            for (Map<String, List<Object>> customFilter : customFilterList) {
                List<Object> fieldNames = customFilter.get("FieldName");
                if (!CommonUtils.isNull(fieldNames)) {
                    // Only a filter whose first field name is useorg.id counts. An empty Value
                    // list skips that filter.
                    if (USEORG_FIELDNAME.equals(fieldNames.get(0))) {
                        List<Object> orgIds = customFilter.get("Value");
                        if (CommonUtils.isNull(orgIds)) {
                            continue;
                        }
                        orgId = String.valueOf(orgIds.get(0));
                        String createOrg = this.getPageCache().get(CREATEORG);
                        // If the org equals the cached one, the loop stops early. A different org
                        // replaces the cache entry, and a later matching filter would overwrite it
                        // again.
                        if (orgId.equals(createOrg)) {
                            break;
                        }
                        this.getPageCache().put(CREATEORG, orgId);
                    }
                }
            }
        }

        // The tree is rebuilt the same way as the refresh button, so labels reload for the org
        // just cached.
        TreeView treeView = this.getTreeListView().getTreeView();
        TreeNode root = this.getTreeModel().createRootNode();
        if (root == null) {
            treeListView.refreshTreeView();
        } else {
            treeListView.getTreeView().deleteAllNodes();
            treeView.addNode(root);
            treeView.treeNodeClick("", root.getId());
        }
    }

    //树形列表扩展加载数据
    protected List<TreeNode> queryItemLabel() {
        List<QFilter> qFilters = new ArrayList<>();
        TreeNode root = this.getTreeModel().getRoot();
        String cuOrg = this.getPageCache().get(CREATEORG);
        // Selects the label ids available to the cached org; the cached value must parse as a long
        // here.
        QFilter filter = BaseDataServiceHelper.getBaseDataIdInFilter("ocdbd_item_label", Long.valueOf(cuOrg));
        qFilters.add(filter);
        // When the list's enable filter has a non-empty first value, the tree is limited to labels
        // with that status too.
        List<Object> enableValue = ((IListView) this.getView()).getControlFilters().getFilter("enable");
        if (!CollectionUtils.isEmpty(enableValue) && kd.occ.ocbase.common.util.StringUtils.isNotEmpty(enableValue.get(0))) {
            QFilter qFilter = new QFilter("enable", "=", enableValue.get(0));
            qFilters.add(qFilter);
        }
        // Loads only id, name, number and enable, sorted by number.
        DynamicObject[] itemLabels = BusinessDataServiceHelper.load("ocdbd_item_label", "id,name,number,enable",
                qFilters.toArray(new QFilter[qFilters.size()]), "number");
        List<TreeNode> datas = new ArrayList<>(itemLabels.length);
        for (DynamicObject dynamicObject : itemLabels) {
            // Node text is the name plus a status word: the enabled value gives 可用 and any other
            // value gives 禁用, for example name(可用).
            String enableStateText = dynamicObject.getString("enable").equals(EnableStatusEnum.ENABLE.getValue()) ?
                    ResManager.loadKDString("可用","ItemLabelTreeList_3","occ-ocdbd-formplugin")
                    : ResManager.loadKDString("禁用","ItemLabelTreeList_4","occ-ocdbd-formplugin") ;
            String text = dynamicObject.getString("name") + "(" + enableStateText + ")";
            // Each node sits directly under the root, with the label's primary key as its id.
            // buildTreeListFilter and getSelectPkId read that id back.
            TreeNode node = new TreeNode(root.getId(), dynamicObject.getPkValue().toString(), text);
            datas.add(node);
        }
        return datas;
    }

    //删除标签
    private void delLabel() {
        ITreeModel treeModel = this.getTreeModel();
        Object pkId = this.getSelectPkId();
        if (pkId == null) {
            this.getView().showErrorNotification(this.getNeedSelectedNodeMsg());
            return;
        }
        if (!this.validateLabelCreateOrg(pkId)) {
            return;
        }
        // The node text for the confirm message is looked up within depth 1 under the root.
        String msg = treeModel.getRoot().getTreeNode(pkId.toString(), 1).getText();
        // Nothing is deleted here; the user's answer comes back to confirmCallBack under
        // CALLBACKID_DELETE_LABEL.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID_DELETE_LABEL, this);
        this.getView().showConfirm(String.format(ResManager.loadKDString("删除被选中的商品标签:%1$s", "ItemLabelTreeList_10", "occ-ocdbd-formplugin"), msg),
                MessageBoxOptions.YesNo, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (StringUtils.equals(CALLBACKID_DELETE_LABEL, event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // The label to delete is read from the tree's current node when the answer arrives.
            Object labelId = this.getTreeModel().getCurrentNodeId();
            BillList billList = this.getControl(BILLLISTID);
            ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();

            //如果当前列表有数据, 提示不允许删除
            if (!CommonUtils.isNull(currentListAllRowCollection)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该标签下存在关联的商品，不允许删除", "ItemLabelTreeList_9", "occ-ocdbd-formplugin"));
            } else {
                this.updateLabel("delete", labelId.toString());
            }
        }
    }

    //执行标签操作（启用、禁用、删除）
    private void updateLabel(String key, String labelId) {
        // Enable and disable reach here without an earlier ownership check; delete is checked a
        // second time.
        if (!this.validateLabelCreateOrg(labelId)) {
            return;
        }
        // The key names the operation (enable, disable or delete), which runs on this single label
        // id.
        OperationResult result = OperationServiceHelper.executeOperate(key, "ocdbd_item_label", new Object[]{labelId});
        // A null or failed result is shown as it is, and the tree is left unchanged.
        if (result == null || !result.isSuccess()) {
            this.getView().showOperationResult(result);
            return;
        }
        ITreeModel treeModel = this.getTreeModel();
        Object rootNodeId = treeModel.getRoot().getId();
        // After success the root becomes the current node, and the tree is refreshed after the
        // notice. The notice is the operation name from OP.getName followed by 成功.
        treeModel.setCurrentNodeId(rootNodeId);
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s成功", "ItemLabelTreeList_11", "occ-ocdbd-formplugin"), OP.getName(key)));
        this.getTreeListView().refreshTreeView();
    }

    //获取选中的商品标签节点 返回Id
    private Object getSelectPkId() {
        Object pkId;
        // A selected list row wins over the tree, and only the first row's key is used even when
        // several rows are selected.
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        if (!CommonUtils.isNull(listSelectedRowCollection)) {
            return listSelectedRowCollection.get(0).getPrimaryKeyValue();
        }
        pkId = this.getTreeModel().getCurrentNodeId();
        // With no current node or the root selected, this returns null, which callers report with
        // the select-a-node message.
        if (pkId != null && !this.isRootNode(pkId.toString())) {
            return pkId;
        } else {
            return null;
        }
    }
}
