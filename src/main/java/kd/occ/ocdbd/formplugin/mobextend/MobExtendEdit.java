/*
 * Lets the user pick a field for the current row of the entryentity grid, in either the mobcol or
 * the pccol column set. Clicking the mobcol or pccol control builds a property tree of the entity
 * named by the mobentity or pcentity field. It serializes that tree to JSON and opens
 * botp_selectfield as a modal dialog. The control key travels as the close-callback action id, so
 * closedCallBack knows which three columns to fill from the returned value.
 */
package kd.occ.ocdbd.formplugin.mobextend;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.occ.ocbase.common.util.ColMapUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class MobExtendEdit extends OcbaseBillPlugin implements BeforeF7SelectListener,
        EntryGridBindDataListener {
    @Override
    public void registerListener(EventObject e) {
        // These keys must match the case labels in both click and closedCallBack, because the same
        // key is reused as the callback action id.
        this.addClickListeners("mobcol", "pccol");
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control button = (Control) evt.getSource();
        String btnKey = button.getKey();
        switch (btnKey) {
            case "mobcol":
                MainEntityType entityType = ColMapUtil.getMainEntityType(this.getModel(), "mobentity");
                // 实体下的所有属性
                PropTreeBuildOption option = new PropTreeBuildOption();
                // Only this branch sets setOnlyPhysicsField(false) explicitly; the pccol tree
                // keeps the option object's initial setting.
                option.setOnlyPhysicsField(false);
                // Both branches exclude base-data reference properties from the tree offered for
                // selection.
                option.setIncludeBDRefProp(false);
                TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
                // 字段选择页面
                this.showSelectFieldForm(srcBillNode, "mobcol");
                break;
            case "pccol":
                // Switch cases share one scope, so this reuses the variables declared in the
                // mobcol case.
                entityType = ColMapUtil.getMainEntityType(this.getModel(), "pcentity");
                // 实体下的所有属性
                option = new PropTreeBuildOption();
                option.setIncludeBDRefProp(false);
                srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
                // 字段选择页面
                this.showSelectFieldForm(srcBillNode, "pccol");
                break;
            default:
                break;

        }
    }

    /**
     * 显示字段选择页面
     *
     * @param srcBillNode
     * @param sourceCtrlKey
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // sourceCtrlKey becomes the callback's action id, which closedCallBack switches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * 字段选择回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A null return, for example when the dialog closes without a choice, leaves the row
        // untouched.
        if (returnData == null) {
            return;
        }
        // 接收参数
        String actionId = e.getActionId();
        switch (actionId) {
            case "mobcol":
                // The entity is looked up again at close time, so the names resolve against
                // whatever mobentity holds now.
                MainEntityType entityType = ColMapUtil.getMainEntityType(this.getModel(), "mobentity");

                // The row is read when the dialog closes, so the values land on whichever
                // entryentity row is current at that moment.
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("mobcol", returnData, index);

                // The returned value must be a String, or these casts throw; it yields both the
                // full column path and its display name.
                this.getModel().setValue("fullmobcol", ColMapUtil.getFullCol(entityType, (String) returnData), index);
                this.getModel().setValue("mobcol_name", ColMapUtil.getColFullName(entityType, (String) returnData), index);
                break;
            case "pccol":

                entityType = ColMapUtil.getMainEntityType(this.getModel(), "pcentity");

                index = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("pccol", returnData, index);

                this.getModel().setValue("fullpccol", ColMapUtil.getFullCol(entityType, (String) returnData), index);
                this.getModel().setValue("pccol_name", ColMapUtil.getColFullName(entityType, (String) returnData), index);

                break;
            default:
                break;

        }

    }


}
