package kd.occ.ocdbd.formplugin.salecontrol;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.util.ColMapUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.item.SaleControlExtDefineUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * @Description: 销售管控扩展定义编辑界面插件
 *
 */
public class SaleControlExtDefineEdit extends OcbaseBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These button keys also serve as the close-callback action ids handled in closedCallBack.
        this.addClickListeners("querysrccol", "querydestcol", "resultsrccol", "resultdestcol");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter params = (BaseShowParameter) e.getSource();
        // The form always opens on this fixed primary key, whatever id the caller passed, so every
        // opening edits the same record.
        params.setPkId(10000L);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setFieldColName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The row index comes from the change event, which is not always the entry's current row.
        int rowIndex = this.getRowIndex(e);
        switch (name) {
            // 查询-输入条件
            case "queryparamtype":
                changedQuerySrcCol(rowIndex);
                break;
            // 查询-输出结果
            case "resultparamtype":
                changedResultSrcCol(rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control button = (Control) evt.getSource();
        String btnKey = button.getKey();
        switch (btnKey) {
            // 查询-源标识
            case "querysrccol":
                clickQuerySrcCol();
                break;
            // 查询-目标标识
            case "querydestcol":
                clickQueryDestCol();
                break;
            // 结果-源标识
            case "resultsrccol":
                clickResultSrcCol();
                break;
            // 结果-目标标识
            case "resultdestcol":
                clickResultDestCol();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // No returned data leaves the row as it was. Any returned value is cast to String, so the
        // selection form must return the chosen field key as a string.
        Object obj = e.getReturnData();
        if (obj == null) {
            return;
        }

        String returnData = (String) obj;
        String actionId = e.getActionId();
        // The action id is the key given to CloseCallBack in showSelectFieldForm. Each button key
        // therefore routes its result to its own entry and its own three fields.
        switch (actionId) {
            // 查询-源标识
            case "querysrccol":
                callBackSetSrcCol(returnData, "queryentry", "querysrccol", "queryfullsrccol", "querysrccol_name");
                break;
            // 查询-目标标识
            case "querydestcol":
                callBackSetDestCol(returnData, "queryentry", "querydestcol", "queryfulldestcol", "querydestcol_name");
                break;
            // 结果-源标识
            case "resultsrccol":
                callBackSetSrcCol(returnData, "resultentry", "resultsrccol", "resultfullsrccol", "resultsrccol_name");
                break;
            // 结果-目标标识
            case "resultdestcol":
                callBackSetDestCol(returnData, "resultentry", "resultdestcol", "resultfulldestcol", "resultdestcol_name");
                break;
            default:
                break;
        }
    }

    private void clickQuerySrcCol() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("queryentry");
        String queryParamType = this.getStringValue("queryparamtype", rowIndex);
        // The source entity is derived from the row's parameter type, so the source picker needs
        // that type first.
        if (StringUtils.isNull(queryParamType)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入输入条件。", "SaleControlExtDefineEdit_0", "occ-ocdbd-formplugin"));
        } else {
            MainEntityType srcEntityType = getQuerySrcEntity();
            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, null);
            showSelectFieldForm(srcBillNode, "querysrccol");
        }
    }

    private void clickQueryDestCol() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("queryentry");
        String srcCol = this.getStringValue("querysrccol", rowIndex);
        // The destination can only be chosen after a source. This keeps the order type, then
        // source, then destination, the same order that changedQuerySrcCol resets.
        if (StringUtils.isNull(srcCol)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入条件属性标识。", "SaleControlExtDefineEdit_1", "occ-ocdbd-formplugin"));
        } else {
            MainEntityType destEntityType = MetadataServiceHelper.getDataEntityType("ocdbd_salecontrol");
            TreeNode destBillNode = FormTreeBuilder.buildDynamicPropertyTree(destEntityType, new PropTreeBuildOption());
            showSelectFieldForm(destBillNode, "querydestcol");
        }
    }

    private void clickResultSrcCol() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("resultentry");
        String queryParamType = this.getStringValue("resultparamtype", rowIndex);
        if (StringUtils.isNull(queryParamType)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入输出结果。", "SaleControlExtDefineEdit_2", "occ-ocdbd-formplugin"));
        } else {
            MainEntityType srcEntityType = getResultSrcEntity();
            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, null);
            showSelectFieldForm(srcBillNode, "resultsrccol");
        }
    }

    private void clickResultDestCol() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("resultentry");
        String srcCol = this.getStringValue("resultsrccol", rowIndex);
        if (StringUtils.isNull(srcCol)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入结果属性标识。", "SaleControlExtDefineEdit_3", "occ-ocdbd-formplugin"));
        } else {
            MainEntityType destEntityType = MetadataServiceHelper.getDataEntityType("ocdbd_salecontrol");
            TreeNode destBillNode = FormTreeBuilder.buildDynamicPropertyTree(destEntityType, new PropTreeBuildOption());
            showSelectFieldForm(destBillNode, "resultdestcol");
        }
    }

    private void showSelectFieldForm(TreeNode billNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The picker gets the property tree as JSON in the "treenodes" custom parameter.
        String nodesJson = SerializationUtils.toJsonString(billNode);

        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The source control key is reused as the action id so that closedCallBack can tell the
        // four pickers apart.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 设置源字段：标识、完整属性路径、名称
     */
    private void callBackSetSrcCol(String returnCol, String entityKey, String colKey, String fullColKey,
                                   String colNameKey) {
        // An empty selection leaves the row's key, full path and name as they were.
        if (StringUtils.isEmpty(returnCol)) {
            return;
        }
        // The row and the source entity are read from the entry's current row when the picker
        // closes, not when it opened.
        MainEntityType srcEntity = "queryentry".equals(entityKey) ? this.getQuerySrcEntity()
            : this.getResultSrcEntity();
        int rowIndex = getModel().getEntryCurrentRowIndex(entityKey);

        // The key, full path and display name are written together, so they always describe the
        // same field.
        setValue(colKey, returnCol, rowIndex);
        setValue(fullColKey, ColMapUtil.getFullCol(srcEntity, returnCol), rowIndex);
        setValue(colNameKey, ColMapUtil.getColFullName(srcEntity, returnCol), rowIndex);
    }

    /**
     * 设置目标字段：标识、完整属性路径、名称
     */
    private void callBackSetDestCol(String returnCol, String entityKey, String colKey, String fullColKey,
                                    String colNameKey) {
        if (StringUtils.isEmpty(returnCol)) {
            return;
        }
        // Destination keys are resolved against ocdbd_salecontrol, whatever row or entry they came
        // from.
        MainEntityType entity = MetadataServiceHelper.getDataEntityType("ocdbd_salecontrol");
        int rowIndex = getModel().getEntryCurrentRowIndex(entityKey);
        setValue(colKey, returnCol, rowIndex);
        setValue(fullColKey, ColMapUtil.getFullCol(entity, returnCol), rowIndex);
        setValue(colNameKey, ColMapUtil.getColFullName(entity, returnCol), rowIndex);
    }

    /**
     * A new parameter type can change the source entity, so the earlier source field may not exist
     * on it. The destination is cleared as well, because it was picked to match that source. Each
     * cleared field raises propertyChanged again, but those names fall to the default case, so no
     * loop occurs.
     */
    private void changedQuerySrcCol(int rowIndex) {
        setValue("querysrccol", null, rowIndex);
        setValue("queryfullsrccol", null, rowIndex);
        setValue("querysrccol_name", null, rowIndex);

        setValue("querydestcol", null, rowIndex);
        setValue("queryfulldestcol", null, rowIndex);
        setValue("querydestcol_name", null, rowIndex);
    }

    private void changedResultSrcCol(int rowIndex) {
        setValue("resultsrccol", null, rowIndex);
        setValue("resultfullsrccol", null, rowIndex);
        setValue("resultsrccol_name", null, rowIndex);

        setValue("resultdestcol", null, rowIndex);
        setValue("resultfulldestcol", null, rowIndex);
        setValue("resultdestcol_name", null, rowIndex);
    }

    private void setFieldColName() {
        // Names are rebuilt from the stored field keys on every load. They are set directly on the
        // data entity before binding, so this raises no propertyChanged and clears nothing. Rows
        // with an empty key keep their name unchanged.
        DynamicObjectCollection queryEntryColl = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("queryentry");
        if (!CommonUtils.isNull(queryEntryColl)) {
            // Destination fields always belong to ocdbd_salecontrol, while each row resolves its
            // own source entity.
            MainEntityType saleControlEntityType = MetadataServiceHelper.getDataEntityType("ocdbd_salecontrol");
            for (DynamicObject mapEntryDynObj : queryEntryColl) {
                // The source entity is resolved per row, because rows can have different parameter
                // types.
                MainEntityType queryMainType = SaleControlExtDefineUtils.getQuerySrcEntity(mapEntryDynObj);
                String querySrcFieldKey = mapEntryDynObj.getString("querysrccol");
                if (StringUtils.isNotEmpty(querySrcFieldKey)) {
                    mapEntryDynObj.set("querysrccol_name",
                        ColMapUtil.getColFullName(queryMainType, querySrcFieldKey));
                }

                String queryDestFieldKey = mapEntryDynObj.getString("querydestcol");
                if (StringUtils.isNotEmpty(queryDestFieldKey)) {
                    mapEntryDynObj.set("querydestcol_name",
                        ColMapUtil.getColFullName(saleControlEntityType, queryDestFieldKey));
                }
            }
        }

        DynamicObjectCollection resultEntryColl = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("resultentry");
        if (!CommonUtils.isNull(resultEntryColl)) {
            MainEntityType saleControlEntityType = MetadataServiceHelper.getDataEntityType("ocdbd_salecontrol");

            for (DynamicObject mapEntryDynObj : resultEntryColl) {
                MainEntityType resultMainType = SaleControlExtDefineUtils.getResultSrcEntity(mapEntryDynObj);
                String resultSrcFieldKey = mapEntryDynObj.getString("resultsrccol");
                if (StringUtils.isNotEmpty(resultSrcFieldKey)) {
                    mapEntryDynObj.set("resultsrccol_name",
                        ColMapUtil.getColFullName(resultMainType, resultSrcFieldKey));
                }

                String resultDestFieldKey = mapEntryDynObj.getString("resultdestcol");
                if (StringUtils.isNotEmpty(resultDestFieldKey)) {
                    mapEntryDynObj.set("resultdestcol_name",
                        ColMapUtil.getColFullName(saleControlEntityType, resultDestFieldKey));
                }
            }
        }
    }

    private MainEntityType getQuerySrcEntity() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("queryentry");
        // The source entity is taken from the currently selected row of the query entry.
        DynamicObject queryExtDynObj = this.getModel().getEntryRowEntity("queryentry", rowIndex);
        return SaleControlExtDefineUtils.getQuerySrcEntity(queryExtDynObj);
    }

    private MainEntityType getResultSrcEntity() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("resultentry");
        DynamicObject resultExtDynObj = this.getModel().getEntryRowEntity("resultentry", rowIndex);
        return SaleControlExtDefineUtils.getResultSrcEntity(resultExtDynObj);
    }
}
