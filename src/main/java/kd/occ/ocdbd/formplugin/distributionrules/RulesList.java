/*
 * Handles the toolbar and operation events of a list that has a tree on its left and a combo field
 * that sets the tree's mode. It cancels the platform's own "new" and "modify" operations. Instead
 * it opens the form "ocdbd_distributrules_add" in a new tab, passing either the focused tree
 * node's path or the selected rules serialized. That form and `updateRules` share the close
 * callback id "updateRules". A "Success" return then shows a notice, queues the "updateCache"
 * client callback and refreshes the list. Successful delete, disable and enable also queue
 * "updateCache", and `clientCallBack` hands every client callback to `Common.clientCallBack`.
 */
package kd.occ.ocdbd.formplugin.distributionrules;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.business.handle.GetDistributionRulesHelper;

/**
 * @program: occ.ocdbd
 * @description: 库存共享规则列表插件
 */
public class RulesList extends AbstractListPlugin {

    /**
     * Combo field whose value, "stock_resource" or "admindivision", decides how the focused tree
     * node is read; RulesTreeList reads the same key to build the tree.
     */
    private static final String PROP_STANDARDLST = "cmbstandardlst"; // 标准下拉框

    /**
     * 注册事件
     * @param e 事件属性
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the "toolbarap" toolbar never reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 初始化过滤
     * @param e 事件属性
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        // Clears the default value of the first common filter on the sale organization name, so
        // the list opens without a preset organization; the loop stops at that first match.
        List<FilterColumn> filterColumns = e.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "saleorg.name")) {
                filterColumn.setDefaultValue(null);
                break;
            }
        }
    }

    /**
     * 点击事件
     * @param e 点击事件属性
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        // '更新缓存'按钮点击事件
        if (StringUtils.equals(e.getOperationKey(), "updatecache")) {
            // Only a client callback id is queued here; when the client answers, clientCallBack
            // forwards the event to Common.clientCallBack.
            this.getView().addClientCallBack("updateRules");
        }
    }

    /**
     * 执行按钮前事件
     * @param e 事件属性
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String actionId = op.getOperateKey();
        if (StringUtils.equals(actionId, "new")) {
            // Cancelling stops the platform's default new form, and addNewRules opens a custom one
            // instead; if the view has no tree list, nothing opens at all.
            e.setCancel(true);
            ITreeListView treeListView = ((IListView) this.getView()).getTreeListView();
            if (treeListView != null) {
                ITreeModel treeModel = treeListView.getTreeModel();
                TreeNode rootNode = treeModel.getRoot();
                String focusNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
                String value = (String) this.getModel().getValue(PROP_STANDARDLST);
                // In stock-resource mode a resource node must be focused, so no focus or the root
                // gives a tip and stops; in administrative-division mode the root is allowed and
                // simply passes no region ids.
                if ("stock_resource".equals(value)
                        && (focusNodeId == null || StringUtils.equals(focusNodeId, rootNode.getId()))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选中一个节点", "RulesList_0",
                                    "occ-ocdbd-formplugin",new Object[0]));
                    return;
                }
                // addNewRules reads element 0 of this path as the root and elements 1 to 4 as
                // country, province, city and county.
                List<TreeNode> childPathNodes = rootNode.getChildPathNodes(focusNodeId);
                addNewRules(actionId, focusNodeId, childPathNodes);
            }
        } else if (StringUtils.equals(actionId, "modify")) {
            // Modify is cancelled the same way; updateRules loads the selected rows and opens the
            // same custom form.
            e.setCancel(true);
            updateRules(actionId);
        }
    }

    /**
     * 执行按钮后事件
     * @param e 事件属性
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey(); // 操作编码
        // Only these three operations, and only when a result exists and reports success, queue
        // the cache update; a failed or missing result leaves the cache alone.
        if (StringUtils.equals(opKey, "delete") || StringUtils.equals(opKey, "disable")
                || StringUtils.equals(opKey, "enable")) {
            OperationResult result = e.getOperationResult();
            if (result != null && result.isSuccess()) {
                this.getView().addClientCallBack("updateCache");
            }
        }
    }

    /**
     * 确认关闭表单事件
     * @param e 事件属性
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // The return value is compared by its string form, and the action id must be the
        // "updateRules" id that both addNewRules and updateRules set. On a match the list shows a
        // notice, queues "updateCache" and then refreshes.
        if (returnData != null && StringUtils.equals("Success", returnData.toString())
                && StringUtils.equals(e.getActionId(), "updateRules")) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "RulesList_1",
                            "occ-ocdbd-formplugin", new Object[0]));
            this.getView().addClientCallBack("updateCache");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 客户端回调事件
     * @param e 事件属性
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        Common.clientCallBack(e);
    }

    /**
     * 新增规则
     * @param actionId 操作编码
     * @param currentNodeId 当前树形节点ID
     * @param childPathNodes 子节点集合
     */
    private void addNewRules(String actionId, String currentNodeId, List<TreeNode> childPathNodes) {
        // The form opens only when this resource text is not empty, as checked below.
        String caption = ResManager.loadKDString("新增库存共享规则", "RulesList_2",
                "occ-ocdbd-formplugin", new Object[0]);
        // Parameters for the add form: actionId, currentNodeId, displayType and, in
        // administrative-division mode, four region ids.
        Map<String, Object> customParams = new HashMap<>(7);
        customParams.put("actionId", actionId);
        customParams.put("currentNodeId", currentNodeId);
        String value = (String) this.getModel().getValue(PROP_STANDARDLST);
        customParams.put("displayType", value);
        // The path length sets how many region levels are known, and missing levels get "0". For
        // example, a path [root, country, province] of size 3 gives country and province ids with
        // city and county "0". Sizes outside 2 to 5 add no region keys.
        if (!"stock_resource".equals(value) && "admindivision".equals(value)) {
            switch (childPathNodes.size()) {
                case 5:
                    customParams.put("country", childPathNodes.get(1).getId());
                    customParams.put("province", childPathNodes.get(2).getId());
                    customParams.put("city", childPathNodes.get(3).getId());
                    customParams.put("county", childPathNodes.get(4).getId());
                    break;
                case 4:
                    customParams.put("country", childPathNodes.get(1).getId());
                    customParams.put("province", childPathNodes.get(2).getId());
                    customParams.put("city", childPathNodes.get(3).getId());
                    customParams.put("county", "0");
                    break;
                case 3:
                    customParams.put("country", childPathNodes.get(1).getId());
                    customParams.put("province", childPathNodes.get(2).getId());
                    customParams.put("city", "0");
                    customParams.put("county", "0");
                    break;
                case 2:
                    customParams.put("country", childPathNodes.get(1).getId());
                    customParams.put("province", "0");
                    customParams.put("city", "0");
                    customParams.put("county", "0");
                    break;
                default:
                    break;
            }
        }
        if (StringUtils.isNotEmpty(caption)) {
            FormShowParameter param = FormShowUtils.openNewForm(caption, "ocdbd_distributrules_add",
                    ShowType.MainNewTabPage, OperationStatus.ADDNEW, customParams);
            // This close callback routes the add form's return data into closedCallBack under the
            // "updateRules" id.
            param.setCloseCallBack(new CloseCallBack(this, "updateRules"));
            this.getView().showForm(param);
        }
    }

    /**
     * 修改规则
     * @param actionId 操作编码
     */
    private void updateRules(String actionId) {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // Primary keys of every selected row; the helper loads the matching rule objects.
        List<Object> lstPkValue = Arrays.asList(rows.getPrimaryKeyValues());
        DynamicObject[] rules = GetDistributionRulesHelper.getRules(lstPkValue);
        // If no rules are loaded (null or empty array), the method returns without opening a form
        // or showing a message.
        if (rules != null && rules.length > 0) {
            // A single rule whose "enable" field equals the disabled status value blocks the whole
            // edit.
            boolean isExistDisable = Arrays.stream(rules).anyMatch(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "enable"),
                    EnableStatusEnum.DISABLE.getValue()));
            if (isExistDisable) {
                NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("所选内容包含禁用数据，无法进行修改，请移除后重新操作。", "RulesList_4",
                        "occ-ocdbd-formplugin", new Object[0]), this.getView());
                return;
            }
            String caption = ResManager.loadKDString("修改库存共享规则", "RulesList_3",
                    "occ-ocdbd-formplugin", new Object[0]);
            Map<String, Object> customParams = new HashMap<>(2);
            customParams.put("actionId", actionId);
            MainEntityType ruleType = EntityMetadataCache.getDataEntityType(Common.ENTITY_RULES);
            // The loaded rules are serialized with the metadata of Common.ENTITY_RULES and passed
            // under "ocdbd_distributionrules". The form itself still opens in ADDNEW status, the
            // same as a new rule.
            customParams.put("ocdbd_distributionrules", DynamicObjectSerializeUtil.serialize(rules, ruleType));
            if (StringUtils.isNotEmpty(caption)) {
                FormShowParameter param = FormShowUtils.openNewForm(caption, "ocdbd_distributrules_add",
                        ShowType.MainNewTabPage, OperationStatus.ADDNEW, customParams);
                param.setCloseCallBack(new CloseCallBack(this, "updateRules"));
                this.getView().showForm(param);
            }
        }
    }

}
