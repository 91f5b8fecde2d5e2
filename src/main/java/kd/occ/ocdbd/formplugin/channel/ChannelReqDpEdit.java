/*
 * Handles the edit page for channel requests opened from a logged-in channel's portal, building on
 * ChannelReqEdit. A new request is defaulted to the login channel as parent, takes that channel's
 * sales org, and gets the indirect channel property. Which toolbar buttons show depends on the
 * "ishomepage" custom parameter and a system parameter. The cp_save, cp_submit and
 * oneclickauthsuccess operations are handled in beforeDoOperation. Each first runs a duplicate
 * name or credit-code check, which can cancel the operation and open a Yes/No confirm whose
 * callback id is the operation key. confirmCallBack then runs the real save, submit or
 * authentication once the user answers Yes.
 */
package kd.occ.ocdbd.formplugin.channel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.ChannelTypeId;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdbd.business.handle.ChannelHandler;

/**
 * Most hooks call the ChannelReqEdit version first and then add this page's own behaviour.
 */
public class ChannelReqDpEdit extends ChannelReqEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on btn_logout reach itemClick only because of this registration, and the F7
        // listener is what makes beforeF7Select run for channeltype.
        this.addClickListeners("btn_logout");
        addF7Listener(this, new String[]{"channeltype"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent defaults to the channel of the current login user.
        long orderChannelId = B2BUserHelper.getLoginChannelId();
        this.getModel().setValue("parent", orderChannelId);
        DynamicObject currentChannel = BusinessDataServiceHelper.loadSingle(orderChannelId,
                "ocdbd_channel");
        // If no ocdbd_channel record is found for that id, saleorg is left unset rather than
        // failing.
        if (currentChannel != null) {
            this.getModel().setValue("saleorg", currentChannel.get("saleorg"));
        }
        // propertyChanged resets the indirect property whenever channeltype changes, so it holds
        // even after the user picks a type.
        this.getModel().setValue("channelproperty",
                ChannelProperty.INDIRECT_CHANNEL.toString());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String isHomePage = (String) this.getView().getFormShowParameter().getCustomParam("ishomepage");
        // Any value that StringUtils treats as present hides the cp_* buttons and bar_close and
        // keeps the bar_* buttons and logout. Without it the page does the reverse.
        if (StringUtils.isNotNull(isHomePage)) {
            this.getView().setVisible(false,
                    new String[]{"cp_save", "cp_authsuccess", "cp_submit", "cp_unsubmit", "bar_close"});
        } else {
            this.getView().setVisible(false, new String[]{"bar_save", "bar_submit", "btn_logout"});
            String channelReqMobType = SysParamsUtil.getChannelReqMobileType();
            // "A" keeps submit/unsubmit and hides the auth-success button. Any other value,
            // including null, hides submit/unsubmit and keeps auth success.
            if ("A".equals(channelReqMobType)) {
                this.getView().setVisible(false, new String[]{"cp_authsuccess"});
            } else {
                this.getView().setVisible(false, new String[]{"cp_submit", "cp_unsubmit"});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        switch (key) {
            case "channeltype":
                List<String> channelTypeList = new ArrayList<>();
                channelTypeList.add(ChannelTypeId.FENXIAOSHANG.toString());
                channelTypeList.add(ChannelTypeId.FENXIAOMENDIAN.toString());
                channelTypeList.add(ChannelTypeId.FENXIAOSHANGJIANMENDIAN.toString());
                // The channel type picker offers only these three type ids.
                F7Utils.addF7Filter(evt, new QFilter("typeid", "in", channelTypeList));
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, String key) {
        super.propertyChanged(e, key);
        switch (key) {
            case "channeltype":
                // This overwrites whatever channelproperty held before the type change.
                this.getModel().setValue("channelproperty",
                        ChannelProperty.INDIRECT_CHANNEL.toString());
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("btn_logout".equals(itemKey)) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map<String, String> mpURL = new HashMap<>();
            // On the non-portal path the URL becomes
            // "auth/logout.do?redirect=index.html?formId=b2b_main".
            String redirect = "redirect=index.html?formId=b2b_main";
            // 退出
            String logoutUrl = "auth/logout.do";
            // From the custom portal, a client "openUrl" action with openStyle "0" is sent without
            // the redirect parameter. Otherwise the view opens the logout URL with the redirect
            // appended.
            if (BMallAppInfo.isFromCustomOccPortal()) {
                mpURL.put("url", logoutUrl);
                mpURL.put("openStyle", "0");
                proxy.addAction("openUrl", mpURL);
            } else {
                this.getView().openUrl(logoutUrl + "?" + redirect);
            }
        }
        // The parent handler runs for every item, including btn_logout.
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opkey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (opkey) {
            // This case has no break, so cp_save runs the same duplicate check and save as
            // oneclickauthsuccess.
            case "cp_save":
                // 校验重复的渠道名称或信用代码
            case "oneclickauthsuccess":    //一键认证成功
                String checkRepeatControlType = SysParamsUtil.getCheckRepateControlType();
                boolean isRepeatName = this.checkRepeatNameCreditCode(this.getModel().getDataEntity(true),
                        checkRepeatControlType, ((AbstractOperate) e.getSource()).getOperateKey());
                // A true result means a confirm dialog is open. The operation is cancelled here
                // and resumed in confirmCallBack under the same operation key.
                if (isRepeatName) {
                    e.setCancel(true);
                    return;
                }
                // The save runs with warnings, interaction and messages suppressed, so only the
                // explicit notification below reaches the user.
                OperateOption operateOption = CommonUtils.getOperateOption();
                operateOption.setVariableValue("ignorewarn", String.valueOf(true));
                operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                operateOption.setVariableValue("isshowmessage", String.valueOf(false));
                this.getView().getPageCache().put("hasRight", "true");
                // The form's own save operation does the persisting, not the triggering operation.
                OperationResult result = this.getView().invokeOperation("save", operateOption);
                if (!result.isSuccess()) {
                    e.setCancel(true);
                    // The operation is cancelled before the exception is thrown, so the triggering
                    // operation does not run after a failed save.
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
                }
                // cp_save stops after a successful save. oneclickauthsuccess is not cancelled, so
                // it goes on to run and afterDoOperation refreshes the page.
                if ("cp_save".equals(((AbstractOperate) e.getSource()).getOperateKey())) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("保存成功", "ChannelReqDpEdit_0",
                                    "occ-ocdbd-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            // Same pattern as save, but it invokes submit and always cancels cp_submit itself
            // after success.
            case "cp_submit":
                // 校验重复的渠道名称或信用代码
                String submitRepeatControlType = SysParamsUtil.getCheckRepateControlType();
                boolean isSubmitRepeatName = this.checkRepeatNameCreditCode(this.getModel().getDataEntity(true),
                        submitRepeatControlType, ((AbstractOperate) e.getSource()).getOperateKey());
                if (isSubmitRepeatName) {
                    e.setCancel(true);
                    return;
                }
                OperateOption submitOption = CommonUtils.getOperateOption();
                submitOption.setVariableValue("ignorewarn", String.valueOf(true));
                submitOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                submitOption.setVariableValue("isshowmessage", String.valueOf(false));
                this.getView().getPageCache().put("hasRight", "true");
                OperationResult submitResult = this.getView().invokeOperation("submit", submitOption);
                if (!submitResult.isSuccess()) {
                    e.setCancel(true);
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(submitResult));
                }
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("提交成功", "ChannelReqDpEdit_1",
                                "occ-ocdbd-formplugin", new Object[0]));
                e.setCancel(true);
                break;
        }
        super.beforeDoOperation(e);
    }

    /**
     * Only control types "1" and "2" check anything, and the method returns true only when it has
     * opened a confirm. Hits in ocdbd_channel take precedence. For type "2" they prompt, but for
     * type "1" the method returns false without looking at request hits. Request hits prompt under
     * either type. Example: type "1", channel list [x] gives false and the operation continues.
     * Type "1", channel list empty, request list [ownId, other] becomes [other] after removal and
     * prompts.
     */
    private boolean checkRepeatNameCreditCode(DynamicObject channelReq, String checkRepeatControlType, String opKey) {
        if ("2".equals(checkRepeatControlType) || "1".equals(checkRepeatControlType)) {
            Object channelReqId = channelReq.getPkValue();
            String name = channelReq.getString("name");
            String creditCode = channelReq.getString("creditcode");
            Map<String, List<Object>> queryResult = ChannelHandler.queryRepateNameOrCreditCode(name, creditCode,
                    new String[]{"ocdbd_channelreq", "ocdbd_channel"});
            List<Object> channelReqIdList = queryResult.get("ocdbd_channelreq");
            List<Object> channelIdList = queryResult.get("ocdbd_channel");
            if (!CollectionUtils.isEmpty(channelIdList)) {
                if ("2".equals(checkRepeatControlType)) {
                    // The operation key becomes the callback id that confirmCallBack switches on.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(opKey, this);
                    this.getView().showConfirm(ResManager.loadKDString("渠道档案已有重复,是否继续。", "ChannelReqDpEdit_2",
                            "occ-ocdbd-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, confirmCallBacks);
                    return true;
                }
            } else if (!CollectionUtils.isEmpty(channelReqIdList)) {
                // The request's own primary key is removed so that re-saving an existing request
                // does not count as a duplicate of itself. This relies on the query returning ids
                // equal to getPkValue().
                channelReqIdList.remove(channelReqId);
                if (!CollectionUtils.isEmpty(channelReqIdList)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(opKey, this);
                    this.getView().showConfirm(ResManager.loadKDString("渠道申请已有重复,是否继续。", "ChannelReqDpEdit_3",
                            "occ-ocdbd-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, confirmCallBacks);
                    return true;
                }
            }

        }
        return false;

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        // Only oneclickauthsuccess reloads the page after it runs, to show state the operation
        // changed.
        switch (opKey) {
            case "oneclickauthsuccess"://一键认证成功
                this.getView().invokeOperation("refresh");
                break;
        }

        super.afterDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        boolean isYes = messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes);
        // On No, the method returns before super.confirmCallBack, so the parent never sees a
        // declined confirm.
        if (!isYes) {
            return;
        }

        switch (callBackId) {
            case "cp_save":
                // 保存
                OperateOption operateOption = CommonUtils.getOperateOption();
                operateOption.setVariableValue("ignorewarn", String.valueOf(true));
                operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                OperationResult result = this.getView().invokeOperation("save", operateOption);
                if (!result.isSuccess()) {
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
                }
                break;
            case "cp_submit":
                // 提交
                OperateOption submitOption = CommonUtils.getOperateOption();
                submitOption.setVariableValue("ignorewarn", String.valueOf(true));
                submitOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                OperationResult submitResult = this.getView().invokeOperation("submit", submitOption);
                if (!submitResult.isSuccess()) {
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(submitResult));

                }
                break;
            case "oneclickauthsuccess":
                // Authentication first saves the form, then runs oneclickauthsuccess on
                // ocdbd_channelreq through OperationServiceHelper with the current data entity.
                // After that it notifies the user and refreshes, and it throws at the first
                // failing step.
                OperateOption authOption = CommonUtils.getOperateOption();
                authOption.setVariableValue("ignorewarn", String.valueOf(true));
                authOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                authOption.setVariableValue("isshowmessage", String.valueOf(false));
                OperationResult authResult = this.getView().invokeOperation("save", authOption);
                if (!authResult.isSuccess()) {
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(authResult));
                }
                authResult = OperationServiceHelper.executeOperate("oneclickauthsuccess",
                        "ocdbd_channelreq",
                        new DynamicObject[]{this.getModel().getDataEntity(true)}, CommonUtils.getOperateOption());
                if (!authResult.isSuccess()) {
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(authResult));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("认证成功", "ChannelReqDpEdit_4",
                        "occ-ocdbd-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                break;
        }
        super.confirmCallBack(messageBoxClosedEvent);
    }
}
