/*
 * Drives a mobile channel application form. On a new record it fills defaults and, based on the
 * request user type, locks or filters the parent, sales organization and channel type pickers.
 * Field changes then keep the channel property, sales channel, sales organization and store flag
 * in step with the chosen parent and type. Save and push operations first pass client checks that
 * can cancel them; afterwards a chain of submit, audit and push steps is folded into one
 * OperationResult that decides the tip shown. The location operation opens a map whose closed
 * callback writes the address, coordinates and area, and closing the tip closes the form through
 * the shared TIP action id.
 */
package kd.occ.ocdbd.formplugin.channel;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.customcontrol.CustomGeoMapHelper;
import kd.occ.ocbase.business.helper.common.MobTipModelHelper;
import kd.occ.ocbase.common.customcontrol.custommap.CustomGeoMapPoint;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.ChannelTypeId;
import kd.occ.ocbase.common.enums.channel.SaleControlMode;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.status.MobTipModelStatus;
import kd.occ.ocbase.common.status.PhoneType;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.common.util.ValidateUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;
import kd.occ.ocdbd.business.handle.ChannelReqHandler;

public class ChannelReqMobEdit extends OcbaseFormMobPlugin implements BeforeF7SelectListener {

    /**
     * Action id given to the result tip in saveAndPushProcess and matched in closedCallBack, so
     * dismissing the tip closes this form.
     */
    private static final String TIP = "tip";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin only for the "group" field, so of the listeners added here
        // beforeF7Select is reached for group picks alone.
        addF7Listener(this, new String[]{"group"});
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置默认值
        setDefaultData();

        // 设置字段只显、可编辑
        initFieldsSetting();
    }

    /**
     * Called only from afterCreateNewData, so it runs on new records. For user type "4" the parent
     * is set from the user's agency channel and locked, and the sales organization is copied from
     * that parent. Other users get a parent picker limited to their authorized channels. In both
     * branches the channel type picker is filtered by type id, and area, address, latitude and
     * longitude are marked mandatory.
     */
    private void initFieldsSetting() {
        RequestContext requestContext = RequestContext.get();
        String userType = requestContext.getUserType();
        String[] channelTypeIds;
        if("4".equals(userType)){
            //渠道方，隐藏销售组织字段，默认上级为渠道方归属渠道，不可编辑
            setDisVisible(new String[]{"saleorg"});
            setUnEnable(new String[]{"parent"});
            long parent = getAgencyChannel();
            getModel().setItemValueByID("parent",parent);
            // Reads back the parent just set by id; if that id matched no channel this is null and
            // the sales organization copy is skipped.
            DynamicObject parentChannel = getF7Value("parent");
            if(parentChannel != null){
                Object saleOrg = parentChannel.get("saleorg");
                if(saleOrg != null){
                    setValue("saleorg",saleOrg);
                }else{
                    getView().showErrorNotification(ResManager.loadKDString("上级渠道的销售组织为空。","ChannelReqMobEdit_0","occ-ocdbd-formplugin", new Object[0]));
                }
            }
            //渠道属性为间接渠道
            setValue("channelproperty", ChannelProperty.INDIRECT_CHANNEL);
            // Users of type "4" may choose only the two store types; the else branch also allows
            // FENXIAOSHANG.
            channelTypeIds = new String[]{ChannelTypeId.FENXIAOMENDIAN.toString(), ChannelTypeId.FENXIAOSHANGJIANMENDIAN.toString()};
        }else{
            channelTypeIds = new String[]{ChannelTypeId.FENXIAOSHANG.toString(), ChannelTypeId.FENXIAOMENDIAN.toString(), ChannelTypeId.FENXIAOSHANGJIANMENDIAN.toString()};
            //除了渠道方外都限制上级为用户有权限的渠道数据。
            setParentQFilter();
        }
        setChannelTypeQFilter(channelTypeIds);
        setMustInput("area","address","latitude","longitude");
    }

    /**
     * Runs on every data bind, existing records included, and reapplies the same type filter and,
     * for users not of type "4", the same parent filter as initFieldsSetting. It sets no defaults
     * and no mandatory marks, and it enables bar_close.
     */
    @Override
    public void afterBindData(EventObject e) {
        String userType = RequestContext.get().getUserType();
        String[] channelTypeIds;
        if("4".equals(userType)){
            //间接渠道
            channelTypeIds = new String[]{ChannelTypeId.FENXIAOMENDIAN.toString(), ChannelTypeId.FENXIAOSHANGJIANMENDIAN.toString()};
        }else{
            channelTypeIds = new String[]{ChannelTypeId.FENXIAOSHANG.toString(), ChannelTypeId.FENXIAOMENDIAN.toString(), ChannelTypeId.FENXIAOSHANGJIANMENDIAN.toString()};
            //除了渠道方外都限制上级为用户有权限的渠道数据。
            setParentQFilter();
        }
        setChannelTypeQFilter(channelTypeIds);
        setEnable(new String[]{"bar_close"});
        super.afterBindData(e);
    }

    /**
     * Varargs wrapper that marks each named field mandatory through the inherited two-argument
     * overload.
     */
    private void setMustInput(String... fieldNames) {
        for (String fieldName : fieldNames) {
            setMustInput(fieldName, true);
        }
    }

    /**
     * 设置渠道类型的过滤条件
     */
    private void setChannelTypeQFilter(String[] channelTypeIds) {
        // Builds an "in" condition on typeid over the given type id strings and applies it to the
        // channeltype picker.
        QFilter qFilter = new QFilter("typeid", "in", channelTypeIds);
        setF7Filter("channeltype", qFilter);
    }

    private void setParentQFilter() {
        QFilter parentChannelQFilter = getParentChannelQFilter();
        setF7Filter("parent", parentChannelQFilter);

    }

    /**
     * Returns the channel id that CUserHelper links to the current user as the agency channel;
     * only the user type "4" branch uses it.
     */
    private long getAgencyChannel(){
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        return CUserHelper.getAgencyChannelId(currUserId);
    }

    private QFilter getParentChannelQFilter() {
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        // The parent picker is restricted to the ids in this list for the current user.
        List<Long> authorizedChannelIdList = CUserHelper.getAuthorizedChannelIdList(currUserId);
        return new QFilter("id", "in", authorizedChannelIdList);
    }

    /**
     * Opens the map picker under action id "getlocation", so the chosen point comes back through
     * closedCallBack with that same id.
     */
    private void getLocation() {
        CustomGeoMapHelper customGeoMapHelper = new CustomGeoMapHelper();
        customGeoMapHelper.getLocationWithMap(getView(), this, "getlocation");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        // Save and push share the same client checks; every other operation key passes through
        // without them.
        if (key.equals("cp_save") || key.equals("cp_pushcustomerchannel")) {
            beforeSave(args);
        }
    }

    private void beforeSave(BeforeDoOperationEventArgs args) {
        boolean res = check();
        // Cancels the operation when check fails; check has already shown the reason to the user.
        args.setCancel(!res);
    }

    /**
     * 校验
     */
    private boolean check() {
        StringBuilder sb = new StringBuilder();
        // Short-circuits, so the phone is validated only after the required fields pass and sb
        // carries one message at most. Example: with no sales organization only the sales
        // organization message is shown and the phone is not checked.
        if (checkMobMust(sb)
                && checkPhone(sb)) {
            return true;
        }
        getView().showErrorNotification(sb.toString());
        return false;
    }

    /**
     * An empty phone passes. A non-empty one is validated against all phone types, and on failure
     * the validator's message is appended.
     */
    private boolean checkPhone(StringBuilder sb) {
        String phone = getTextFieldValue("contactphone");
        if (StringUtils.isNotEmpty(phone)) {
            CheckResult check = ValidateUtils.validPhoneNum(PhoneType.ALL, phone);
            if (!check.isSuccess()) {
                sb.append(check.getMsg());
                return false;
            }
        }
        return true;
    }

    private boolean checkMobMust(StringBuilder sb) {
        DynamicObject dataEntity = getModel().getDataEntity();
        Object saleorg = dataEntity.get("saleorg");
        if (saleorg == null) {
            sb.append(ResManager.loadKDString("销售组织必填。", "ChannelReqMobEdit_1", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        String address = dataEntity.getString("address");
        Object area = dataEntity.get("area");
        // Address text and area are both required; an address typed by hand with no area still
        // fails.
        if (StringUtils.isEmpty(address) || area == null) {
            sb.append(ResManager.loadKDString("省市区与地址信息必填,建议使用获取地址功能。", "ChannelReqMobEdit_2", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "getlocation":
                // Return data is null when the map closes without a choice, and then no field
                // changes.
                CustomGeoMapPoint point = (CustomGeoMapPoint) closedCallBackEvent.getReturnData();
                if (point != null) {
                    // Joins address and title with no separator; for example address "X Road" and
                    // title "Plaza" give "X RoadPlaza".
                    String address = String.join("", point.getAddress(), point.getTitle());
                    getModel().setValue("address", address);
                    getModel().setValue("latitude", point.getLatitude());
                    getModel().setValue("longitude", point.getLongitude());
                    // When no division matches, area is set to id 0.
                    long areaId = findAdminDivisionId(point);
                    getModel().setValue("area", areaId);

                    // Makes address and area visible once they have been filled.
                    setVisible(new String[]{"address", "area"});

                }
                break;
            case TIP:
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up an enabled administrative division by exact name, using the city when it is not
     * empty and the province otherwise. For example an empty city and province "P" query name "P".
     * The id of the first row returned is used, or 0 if there are no rows.
     */
    private long findAdminDivisionId(CustomGeoMapPoint point) {
        String name;
        String city = point.getCity();
        if (StringUtils.isNotEmpty(city)) {
            name = city;
        } else {
            name = point.getProvince();
        }
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        DynamicObjectCollection query = QueryServiceHelper.query("bd_admindivision", "id", qFilter.toArray());
        return CollectionUtils.isEmpty(query) ? 0l : query.get(0).getLong("id");
    }

    /**
     * 设置默认值
     */
    private void setDefaultData() {
        //编码
        if (!CodeRuleUtil.isExist("ocdbd_channelreq")) {
            // A UUID is written only when no code rule exists for ocdbd_channelreq; otherwise the
            // number is left to the code rule.
            getModel().setValue("number", CodeRuleUtil.getUUID());
        }
        //销售流向控制方式
        getModel().setValue("salecontrolmode", SaleControlMode.XIAOLIANGKAIDAN);
        //默认渠道功能
        getModel().setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(new SystemPresetChannelFuction[]{
                SystemPresetChannelFuction.PURCHASE,
                SystemPresetChannelFuction.STORAGE,
                SystemPresetChannelFuction.BALANCE}));
        //申请人
        DynamicObject user = BusinessDataServiceHelper.loadSingle(UserUtil.getCurrUserId(), "bos_user");
        // If the current user cannot be loaded, saler and department stay empty.
        if (user != null) {
            DynamicObject channelReq = this.getModel().getDataEntity();
            channelReq.set("saler", user);
            //部门：取第一个非兼职部门
            DynamicObjectCollection userEntryentity = user.getDynamicObjectCollection("entryentity");
            // Takes the first entry whose ispartjob is false, in collection order; if every entry
            // is part-time, department stays empty.
            for (DynamicObject dept : userEntryentity) {
                if (!dept.getBoolean("ispartjob")) {
                    channelReq.set("department", dept.getDynamicObject("dpt"));
                    break;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "channeltype":
                handlerChannelTypeChange();
                break;
            case "parent":
                handlerParentChange();
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the parent makes the channel direct, empties sales channel and sales organization,
     * and unlocks sales organization for manual entry. Choosing a parent makes the channel
     * indirect, copies the parent into salechannel along with its sales organization, and locks
     * sales organization.
     */
    private void handlerParentChange() {
        DynamicObject parent = getF7Value("parent");
        if (parent == null) {
            //渠道属性
            setValue("channelproperty", ChannelProperty.DIRECT_CHANNEL);
            //上级渠道
            setValue("salechannel", null);
            //销售组织
            setValue("saleorg", null);
            setEnable(new String[]{"saleorg"});
        } else {
            //渠道属性
            setValue("channelproperty", ChannelProperty.INDIRECT_CHANNEL);
            //上级渠道
            setValue("salechannel", parent);
            //销售组织
            Object saleOrg = parent.get("saleorg");
            // A parent without a sales organization leaves saleorg empty and locked, and
            // checkMobMust then rejects the save.
            setValue("saleorg", saleOrg);
            setUnEnable(new String[]{"saleorg"});
        }
    }

    private void handlerChannelTypeChange() {
        DynamicObject channelType = getF7Value("channeltype");
        if (channelType == null) {
            return;
        }
        // Maps the typeid string to the enum; an unknown id yields null and isstore is left as it
        // was.
        ChannelTypeId customerTypeId = ChannelTypeId.ChannelTypeId(channelType.getString("typeid"));
        if (customerTypeId != null) {
            switch (customerTypeId) {
                // A distributor is not a store, while both store types set isstore to true.
                case FENXIAOSHANG: //分销商
                    setValue("isstore", Boolean.FALSE);
                    break;
                case FENXIAOMENDIAN: //分销门店
                case FENXIAOSHANGJIANMENDIAN:
                    setValue("isstore", Boolean.TRUE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "cp_save":
            case "cp_pushcustomerchannel":
                saveAndPushProcess(args, key);
                break;
            case "getlocation":
                getLocation();
                break;
            default:
                break;
        }
    }

    /**
     * Starts from the save or push result, and each later step runs only if the one before
     * succeeded. Every step replaces operationResult, so the value at the end is the result of the
     * last step attempted. For cp_save only indirect channels go on to submit, audit and
     * pushAndSaveChannel; direct channels stop after the save. For cp_pushcustomerchannel, after
     * submit and audit an indirect channel pushes a channel, while any other pushes a customer and
     * then a channel.
     */
    private void saveAndPushProcess(AfterDoOperationEventArgs args, String key) {
        OperationResult operationResult = args.getOperationResult();
        MobTipModelStatus status = MobTipModelStatus.SUCCESS;
        String tipTitle = ResManager.loadKDString("提交成功", "ChannelReqMobEdit_3", "occ-ocdbd-formplugin", new Object[0]);
        String tipContent = "";
        if (operationResult.isSuccess()) {
            tipContent = ResManager.loadKDString("请等待申请审核，通过后可在渠道列表查看", "ChannelReqMobEdit_4", "occ-ocdbd-formplugin", new Object[0]);
            if ("cp_save".equals(key)) {
                String channelProperty = (String) getValue("channelproperty");
                // The outer check already ensured success; this condition narrows the chain to
                // indirect channels.
                if (operationResult.isSuccess()&&channelProperty.equals(ChannelProperty.INDIRECT_CHANNEL.toString())) {
                    operationResult = channelReqAutoSubmitAndAudit();
                    if (operationResult.isSuccess()) {
                        operationResult = ChannelReqHandler.pushAndSaveChannel(getView(), CommonUtils.getOperateOption());
                        if (operationResult != null && operationResult.isSuccess()){
                            tipContent = ResManager.loadKDString("新增渠道成功，可在渠道列表查看", "ChannelReqMobEdit_5", "occ-ocdbd-formplugin", new Object[0]);
                        }else if (operationResult == null) {
                            operationResult = new OperationResult();
                            operationResult.setSuccess(false);
                        }
                    }
                }
            }
            if ("cp_pushcustomerchannel".equals(key) && operationResult.isSuccess()) {
                operationResult = channelReqAutoSubmitAndAudit();
                if (operationResult.isSuccess()) {

                    String channelProperty = (String) getValue("channelproperty");
                    if (ChannelProperty.INDIRECT_CHANNEL.toString().equals(channelProperty)){
                        operationResult = ChannelReqHandler.pushAndSaveChannel(getView(), CommonUtils.getOperateOption());
                    }else {
                        operationResult = ChannelReqHandler.pushAndSaveCustomer(getView(), CommonUtils.getOperateOption());
                        if (operationResult != null && operationResult.isSuccess()) {
                            operationResult = ChannelReqHandler.pushAndSaveChannel(getView(), CommonUtils.getOperateOption());
                        }
                    }
                    if (operationResult != null && operationResult.isSuccess()){
                        tipContent = ResManager.loadKDString("新增渠道成功，可在渠道列表查看", "ChannelReqMobEdit_5", "occ-ocdbd-formplugin", new Object[0]);
                    }else if (operationResult == null) {
                        operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                    }
                }
            }
        }

        // Any failure replaces the title and content with failure text that includes the error
        // information. On success authsuccess runs on the current entity and the content becomes
        // the authentication message, replacing earlier text; for example, after a successful
        // direct-channel save the content set above is overwritten.
        if (operationResult.isSuccess() == false) {
            status = MobTipModelStatus.FAIL;
            tipTitle = ResManager.loadKDString("提交失败", "ChannelReqMobEdit_6", "occ-ocdbd-formplugin", new Object[0]);
            tipContent = String.format(ResManager.loadKDString("新增渠道失败，请重新尝试。失败原因:%1$s", "ChannelReqMobEdit_9", "occ-ocdbd-formplugin", new Object[0]), OperationResultUtil.getErrorInfoMsg(operationResult));
        } else {
            OperationServiceHelper.executeOperate("authsuccess", "ocdbd_channelreq", new DynamicObject[]{this.getModel().getDataEntity()}, CommonUtils.getOperateOption());
            tipContent = ResManager.loadKDString("认证成功", "ChannelReqMobEdit_8", "occ-ocdbd-formplugin", new Object[0]);
        }

        // The tip opens under the TIP action id, so closing it triggers getView().close() in
        // closedCallBack.
        new MobTipModelHelper().openMobTipModel(status, tipTitle, tipContent, getView(), this, TIP);
    }

    /**
     * Invokes submit and then audit on the current view with one shared option. Audit runs only if
     * submit succeeded, and the result returned is that of the last operation that ran.
     */
    private OperationResult channelReqAutoSubmitAndAudit() {
        OperateOption operateOption = CommonUtils.getOperateOption();
        OperationResult operationResult = getView().invokeOperation("submit", operateOption);
        boolean isSuccess = operationResult.isSuccess();
        if (isSuccess) {
            operationResult = getView().invokeOperation("audit", operateOption);
        }
        return operationResult;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "group":
                // Limits the group picker to leaf rows of one fixed classification standard id,
                // with both conditions joined by "and".
                QFilter filter = new QFilter("classstandard", "=", 836014120472951808L);
                filter.and("isleaf", "=", Checked.YES.toString());
                e.getFormShowParameter().setHasRight(true);
                F7Utils.addF7Filter(e, filter);
                break;
            default:
                break;
        }
    }
}
