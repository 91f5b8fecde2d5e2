/*
 * Serves the edit form for the system parameters table, which holds one record. When the form
 * opens, it is pointed at that record's id. Empty fields are given defaults before binding. Two
 * balance flags are guarded by a confirmation dialog. propertyChanged shows the dialog with a
 * callback id, and confirmCallBack uses that id to either undo the user's change or switch off the
 * other flag. Both steps read and write the same data model.
 */
package kd.occ.ocdbd.formplugin.params;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

public class SysParamsEdit extends OcbaseBasePlugin {
    /**
     * Callback ids that route each dialog result to its branch in confirmCallBack; the strings
     * must match between the listener and that check.
     */
    private final static String ACTION_ENABLEBALMODEL_CONFIRM = "enablebalmodel_confirm";
    private final static String ACTION_ISUSEREBATEAMOUNT_CONFIRM = "isuserebateamount_confirm";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Setting the primary key here makes the form load the existing parameter record rather
        // than a blank one.
        BaseShowParameter params = (BaseShowParameter)e.getSource();
        Object id = this.getPkId();
        params.setPkId(id);
    }

    /**
     * Queries with no filter and returns the id of the row found, or null when the table has no
     * rows.
     */
    private Object getPkId() {
        // 参数表只有一条记录，取其 id 打开
        DynamicObject one = QueryServiceHelper.queryOne("ocdbd_sys_params","id", null);
        if(one==null){
            return null;
        }
        return one.get("id");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only when the model creates new data, not when an existing record is loaded.
        this.initDefaultVal();
    }

    private void initDefaultVal(){
        setUnEnable("salechannel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When the org pattern reference is empty, writes the id 4 into the foreign key field.
        // loadRefence then fills in the referenced object so the field shows a value.
        // setDataChanged(false) stops this default from marking the record as edited.
        if(this.getModel().getDataEntity().getDynamicObject("orgpatternid")==null){
            this.getModel().getDataEntity().set("orgpatternid_id",4L);
            BusinessDataServiceHelper.loadRefence(new Object[]{this.getModel().getDataEntity()}, this.getModel().getDataEntityType());
            this.getModel().setDataChanged(false);
        }
        if(StringUtils.isEmpty(getModel().getDataEntity().getString("itemstatuscontrol"))){
            // String.join with empty first and last parts yields ",0,1,2,3,", with a comma at both
            // ends.
            this.getModel().getDataEntity().set("itemstatuscontrol",String.join(",","","0","1","2","3",""));
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // The model already holds the new value here, so each flag read below reflects the user's
        // change.
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        if (StringUtil.equals("isenablebalmodel", propertyName)) {
            boolean isEnableBalModel = DynamicObjectUtils.getBoolean(dataEntity, "isenablebalmodel");
            boolean isUseRebateAmount = DynamicObjectUtils.getBoolean(dataEntity, "isuserebateamount");
            ConfirmCallBackListener confirmCallBacks =new ConfirmCallBackListener(ACTION_ENABLEBALMODEL_CONFIRM,this);
            String tip;
            // Picks the warning from the new value and the other flag. Example: ticking
            // isenablebalmodel while isuserebateamount is true uses SysParamsEdit_0, the text that
            // also covers the interface flag.
            if (isEnableBalModel) {
                if(isUseRebateAmount){
                    tip = ResManager.loadKDString("请慎重在已使用资金池的情况下更改资金池余额参数，有可能导致部分存量业务单据更新资金池错误，启用资金池余额服务后，将禁用启用资金池余额接口参数，历史已经更新余额的单据无法回退处理，请谨慎切换该参数，同时开启该参数需要对资金池进如下行设置：1.资金池维度设置；2. 影响资金池的单据更新规则。请确认！确认，则继续，取消则不启用。", "SysParamsEdit_0", "occ-ocdbd-formplugin", new Object[0]);
                }else {
                    tip = ResManager.loadKDString("请慎重在已使用资金池的情况下更改资金池余额参数，有可能导致部分存量业务单据更新资金池错误，启用资金池余额服务后，历史已经更新余额的单据无法回退处理，请谨慎切换该参数，同时开启该参数需要对资金池进如下行设置：1.资金池维度设置；2. 影响资金池的单据更新规则。请确认！确认，则继续，取消则不启用。", "SysParamsEdit_1", "occ-ocdbd-formplugin", new Object[0]);
                }
            } else {
                tip =ResManager.loadKDString("请慎重在已使用资金池的情况下更改资金池余额参数，有可能导致部分存量业务单据更新资金池错误，关闭该参数后，将无法按照余额更新规则更新资金池余额，系统自动采用原有逻辑更新，该模式不支持自定义维度，若自定义维度已经存在余额数据，更新可能会影响余额表数据的准确性，请确认！确认，则继续，取消则不启用。", "SysParamsEdit_2", "occ-ocdbd-formplugin", new Object[0]);
            }
            // The change is already applied; the dialog only decides whether it stays.
            getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if (StringUtil.equals("isuserebateamount", propertyName)) {
            // Mirror of the branch above, with the two flags swapped.
            boolean isUseRebateAmount = DynamicObjectUtils.getBoolean(dataEntity, "isuserebateamount");
            boolean isEnableBalModel = DynamicObjectUtils.getBoolean(dataEntity, "isenablebalmodel");
            ConfirmCallBackListener confirmCallBacks =new ConfirmCallBackListener(ACTION_ISUSEREBATEAMOUNT_CONFIRM,this);
            String tip;
            if (isUseRebateAmount) {
                if(isEnableBalModel){
                    tip = ResManager.loadKDString("请慎重在已使用资金池的情况下更改资金池余额参数，有可能导致部分存量业务单据更新资金池错误！启用资金池余额接口后，将禁用启用资金池余额服务参数，将无法按照余额更新规则更新资金池余额，系统自动采用原有逻辑更新，该模式不支持自定义维度，若自定义维度已经存在余额数据，更新可能会影响余额表数据的准确性，请确认！确认，则继续，取消则不启用。", "SysParamsEdit_3", "occ-ocdbd-formplugin", new Object[0]);
                }else {
                    tip =ResManager.loadKDString("请慎重在已使用资金池的情况下更改资金池余额参数，有可能导致部分存量业务单据更新资金池错误！请确认！确认，则继续，取消则不启用。", "SysParamsEdit_4", "occ-ocdbd-formplugin", new Object[0]);
                }
            } else {
                tip =ResManager.loadKDString("请慎重在已使用资金池的情况下更改资金池余额参数，有可能导致部分存量业务单据更新资金池错误！请确认！确认，则继续，取消则不启用。", "SysParamsEdit_4", "occ-ocdbd-formplugin", new Object[0]);
            }
            getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Each branch handles one of the two flags; any other callback id falls through untouched.
        String callBackId = e.getCallBackId();
        if (StringUtil.equals(ACTION_ENABLEBALMODEL_CONFIRM, callBackId)) {
            boolean isEnableBalModel = (boolean)getView().getModel().getValue("isenablebalmodel");
            boolean isUseRebateAmount = (boolean)getView().getModel().getValue("isuserebateamount");
            // Cancel restores the old value by inverting the current one. For example, a box just
            // ticked to true is set back to false. The write sits inside beginInit/endInit, so it
            // does not run propertyChanged again and reopen the dialog. updateView then redraws
            // the control.
            if (e.getResult() == MessageBoxResult.Cancel) {
                getView().getModel().beginInit();
                getView().getModel().setValue("isenablebalmodel", !isEnableBalModel);
                getView().getModel().endInit();
                getView().updateView("isenablebalmodel");
            } else if (e.getResult() == MessageBoxResult.Yes) {
                // On Yes, if both flags are now on, this clears isuserebateamount so the two never
                // stay on together. The write goes through beginInit/endInit so that clearing it
                // raises no second dialog.
                if(isEnableBalModel && isUseRebateAmount){
                    getView().getModel().beginInit();
                    // 启用余额服务时关闭余额接口参数
                    getView().getModel().setValue("isuserebateamount", false);
                    getView().getModel().endInit();
                    getView().updateView("isuserebateamount");
                }
            }
        } else if  (StringUtil.equals(ACTION_ISUSEREBATEAMOUNT_CONFIRM, callBackId)) {
            // Reads the same two flags as the branch above but with the roles swapped: here
            // isuserebateamount is the one the user changed.
            boolean isEnableBalModel = (boolean)getView().getModel().getValue("isenablebalmodel");
            boolean isUseRebateAmount = (boolean)getView().getModel().getValue("isuserebateamount");
            // Cancel reverts isuserebateamount the same way the branch above reverts
            // isenablebalmodel.
            if (e.getResult() == MessageBoxResult.Cancel) {
                getView().getModel().beginInit();
                getView().getModel().setValue("isuserebateamount", !isUseRebateAmount);
                getView().getModel().endInit();
                getView().updateView("isuserebateamount");
            } else if (e.getResult() == MessageBoxResult.Yes) {
                // On Yes with both flags on, clears isenablebalmodel instead, so whichever flag
                // was confirmed last is the one kept.
                if(isUseRebateAmount && isEnableBalModel){
                    getView().getModel().beginInit();
                    // 启用余额接口时关闭余额服务参数
                    getView().getModel().setValue("isenablebalmodel", false);
                    getView().getModel().endInit();
                    getView().updateView("isenablebalmodel");
                }
            }
        }
    }
}
