/*
 * Drives the edit form of a gift promotion bill. On a new bill it fills in default values. It
 * switches the description between a rich text editor and a read-only HTML view, and copies the
 * editor text into description_tag on save and submit. It keeps the required flags in step with
 * promotetype and storesetting. Changes to the org range, the channel group or the branch tree
 * recount storematchqty, and singleqty drives totalqty. It narrows the warehouse and goods
 * pickers, and after audit, shutdown or unaudit it moves activestatus between A (not started), B
 * (running) and C (closed).
 */
package kd.occ.ocdbd.formplugin.pos;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.handle.SetBranchRangeHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * @Description 赠品设置
 **/
public class PosGiftSetEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener for warehouseid and goodsid so beforeF7Select
        // can add its filters. It also hooks the toolbar's "add" item so beforeItemClick can block
        // adding rows.
        super.registerListener(e);
        BasedataEdit warehouse = this.getView().getControl("warehouseid");
        warehouse.addBeforeF7SelectListener(this);
        BasedataEdit goodsEdit = this.getView().getControl("goodsid");
        goodsEdit.addBeforeF7SelectListener(this);
        addItemClickListeners("toolbarap", "add");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Defaults apply only when the form opens in ADDNEW status. Other statuses keep their
        // loaded values.
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            long orgId = RequestContext.get().getOrgId();
            long userId = UserServiceHelper.getCurrentUserId();
            // Sets bizorgid by primary key, taking the org from the current request context, and
            // sets the department from the current user's default admin org.
            this.getView().getModel().setItemValueByID("bizorgid",orgId,0);
            this.getView().getModel().setItemValueByID("deptid", UserUtil.getDefaultAdminOrgID(userId));
            this.getModel().setValue("enddate",getEndOfToday());
            //显示富文本编辑器
            RichTextEditor richTextEditor = this.getControl("richtexteditorap");
            // Starts the editor empty so the check in afterBindData (editor empty and description
            // present) decides whether a stored description is copied in.
            richTextEditor.setText("");
        }
    
    }
    
    /**
     * 绑定促销活动说明
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        String description = (String) this.getModel().getValue("description_tag");
        // In view status the description shows through the read-only HTML control. In any other
        // status it is copied into the editor only when the editor is still empty, so text already
        // typed is not overwritten when the data binds again.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            //查看状态下，显示HTML控件，富文本编辑器控件隐藏
            this.getView().setVisible(Boolean.TRUE, "htmlap");
            this.getView().setVisible(Boolean.FALSE, "richtexteditorap");
            Html htmlap = this.getControl("htmlap");
            htmlap.setConent(description);
        }else {
            //非查看状态下，显示富文本编辑器控件
            RichTextEditor richTextEditor = this.getControl("richtexteditorap");
            if(StringUtils.isEmpty(richTextEditor.getText()) && StringUtils.isNotEmpty(description)){
                richTextEditor.setText(description);
            }
            
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Save and submit copy the editor text into description_tag before the operation runs.
        // Without this, edits made in the editor would not be in the data that is saved.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch(key){
            case "save":
            case "submit":
                RichTextEditor richTextEditor = this.getControl("richtexteditorap");
                String text = richTextEditor.getText();
                this.getModel().setValue("description_tag", text);
                break;
            case "shutdown":
                //判断活动状态是否已关闭
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                String activeStatus = dataEntity.getString("activestatus");
                // An activity already in status C cannot be shut down again: a tip is shown and
                // the operation is cancelled.
                if("C".equals(activeStatus)){
                    NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("活动已失效,请勿重复操作", "PosGiftSetEdit_0",
                            "occ-ocdbd-formplugin", new Object[0]), this.getView());
                    e.setCancel(true);
                }
                this.getModel().setValue("activestatus","C");
                break;
            default:
                break;
        }
        
    }
    /**
     * 获取当日最后一刻
     */
    private Date getEndOfToday(){
        // Keeps the current date and sets the time to 23:59:59 in the default time zone.
        // Calendar.set with these fields leaves the milliseconds alone, so a call at 10:15:30.250
        // returns 23:59:59.250 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), 23, 59, 59);
        return calendar.getTime();
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel dataModel = this.getView().getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Every case below reads changeData[0], so an empty change set returns before any case
        // runs.
        if (changeData == null || changeData.length == 0) return;
        switch (fieldKey) {
            // The org range and the channel group exclude each other. A non-empty org range clears
            // the channel group, while emptying the org range leaves the group as it is.
            case "orgrange":
                //适用渠道清空
                DynamicObjectCollection orgRange = (DynamicObjectCollection) dataModel.getValue("orgrange");
                if (!CollectionUtils.isEmpty(orgRange)) {
                    dataModel.setValue("channelgroup", null);
                    this.getView().updateView("channelgroup");
                }
                // Only a collection value rebuilds the branch tree from the range and expands it.
                // The store count is then recounted from the rows flagged isapply, whether or not
                // the tree was rebuilt.
                Object newValue = changeData[0].getNewValue();
                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection range = (DynamicObjectCollection) newValue;
                    //设置营销机构数据
                    SetBranchRangeHelper.setBranchRange(dataModel, range, true, "branchentry", "applyorg", "branch");
                    //展开整个树形表单
                    this.expand();
                }
                //计算互斥门店数
                this.updateStoreMatchQty(false);
                break;
            case "channelgroup":
                //组织机构清空
                DynamicObjectCollection channelGroup = (DynamicObjectCollection) dataModel.getValue("channelgroup");
                // Mirrors the orgrange case. A non-empty channel group clears the org range, and
                // SetBranchRangeHelper is called with false instead of true.
                if (!CollectionUtils.isEmpty(channelGroup)) {
                    this.getView().getModel().setValue("orgrange", null);
                    this.getView().updateView("orgrange");
                }
                newValue = changeData[0].getNewValue();
                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection group = (DynamicObjectCollection) newValue;
                    SetBranchRangeHelper.setBranchRange(dataModel, group, false, "branchentry", "applyorg","branch");
                    this.expand();
                }
                //计算互斥门店数
                this.updateStoreMatchQty(false);
                break;
            case "controlmethod":
                //互斥商品组数据清空
                dataModel.deleteEntryData("goodsentry");
                // goodsentry is cleared on every change. String.valueOf turns a null value into
                // "null", which matches none of the branches below. Value "0" counts every channel
                // before clearing branchentry, so the count does not depend on the rows being
                // deleted. An empty value clears branchentry and sets the count to 0. Value "1"
                // sets the count to 0 but keeps branchentry.
                String controlMethod = String.valueOf(changeData[0].getNewValue());
                if("0".equals(controlMethod)) {
                    //设置互斥门店数
                    this.updateStoreMatchQty(true);
                    //活动门店数据清空
                    dataModel.deleteEntryData("branchentry");
                }else if("".equals(controlMethod)) {
                    dataModel.deleteEntryData("branchentry");
                    dataModel.setValue("storematchqty", 0);
                }else if("1".equals(controlMethod)) {
                    dataModel.setValue("storematchqty", 0);
                }
                break;
            case "promotetype":
                Object promoteType = changeData[0].getNewValue();
                // The required flags are refreshed from the model's promotetype. Type "A" also
                // forces storesetting to "1" and displaystyle to "A".
                this.initPromoteTypeMustInput();
                if("A".equals(promoteType)) {
                    this.getModel().setValue("storesetting", "1");
                    this.getModel().setValue("displaystyle", "A");
                }
                break;
            case "storesetting":
                //赠品单品分录数据清空
                dataModel.deleteEntryData("goodsentry");
                this.initStoreMustInput();
                break;
            case "goodsid":
                Object goods = changeData[0].getNewValue();
                // The goods belong to the current goodsentry row. Only a selected goods fills
                // goodsclassifyid and the default warehouse; clearing goodsid leaves both as they
                // were.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("goodsentry");
                if (goods instanceof DynamicObject) {
                    this.getModel().setValue("goodsclassifyid", PosItemUtil.queryItemClass(((DynamicObject) goods).getPkValue()) ,rowIndex);
                    //初始化当前单品对应的仓库
                    this.initWareHouse(rowIndex);
                }
                break;
            case "branchid":
                //切换活动门店,清空赠品分录信息
                this.getModel().deleteEntryData("goodsentry");
                break;
            case "singleqty":
                //保证【单次领取数量】为【单次领取限量】的倍数
                int index = this.getModel().getEntryCurrentRowIndex("goodsentry");
                DynamicObject entry = this.getModel().getEntryEntity("goodsentry").get(index);
                BigDecimal singleLimit = entry.getBigDecimal("singgelimit");
                // With no per-time limit there is nothing to be a multiple of, so singleqty is
                // reset to 0 and the handler stops.
                if(singleLimit.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护单次领取数量", "PosGiftSetEdit_1",
                            "occ-ocdbd-formplugin", new Object[0]));
                    this.getModel().setValue("singleqty", 0,index);
                    return;
                }
                BigDecimal singleQty = entry.getBigDecimal("singleqty");
                // The remainder decides the multiple check. With a limit of 2, a quantity of 5
                // leaves a remainder of 1 and is reset to 0, while 6 leaves 0 and is kept.
                BigDecimal[] bigDecimals = singleQty.divideAndRemainder(singleLimit);
                BigDecimal remainder = bigDecimals[1];
                if(remainder.compareTo(BigDecimal.ZERO) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入单次领取数量的倍数", "PosGiftSetEdit_2",
                            "occ-ocdbd-formplugin", new Object[0]));
                    this.getModel().setValue("singleqty", 0,index);
                    return;
                }
                //【总领取量】= 【单次领取数量】*【互斥门店数】
                boolean isSingle = "1".equals(this.getModel().getDataEntity().getString("storesetting"));
                if(isSingle) {
                    //按单店,直接等于单次领取数量
                    this.getModel().setValue("totalqty", singleQty, index);
                }else {
                    //领取方式为互斥时,需要乘以互斥门店数
                    int size = this.getModel().getDataEntity(true).getInt("storematchqty");
                    this.getModel().setValue("totalqty", singleQty.multiply(new BigDecimal(size)), index);
                }
                break;
            case "isapply":
                //修改互斥商品组的【参与门店】字段时,互斥门店数即时赋值
                this.updateStoreMatchQty(false);
                break;
            case "singgelimit":
                //清空单次领取数量
                DynamicObject rowEntity = this.getModel()
                        .getEntryRowEntity("goodsentry", changeData[0].getRowIndex());
                rowEntity.set("singleqty",0);
                this.getView().updateView("singleqty", changeData[0].getRowIndex());
                break;
            default:
                break;
        }
    }
    
    /**
     * 更新【互斥门店数】
     *
     * @param isAll true: 全选
     *              false : 取分录被选中的数量
     */
    private void updateStoreMatchQty(boolean isAll) {
        // When isAll is true, the count is the number of ocdbd_channel records that pass the
        // common status filter. Otherwise it is the number of branchentry rows with isapply
        // ticked, so 5 rows with 2 ticked give 2. Either way the field is refreshed on screen.
        if(isAll) {
            DynamicObjectCollection channel = QueryServiceHelper.query("ocdbd_channel", "id",
                    F7Utils.getCommonStatusFilter().toArray());
            this.getModel().setValue("storematchqty",channel.size());
        }else {
            DynamicObjectCollection branch = this.getModel()
                    .getDataEntity(true)
                    .getDynamicObjectCollection("branchentry");
            List<DynamicObject> appliedBranches = branch.stream().filter(a -> a.getBoolean("isapply"))
                    .collect(Collectors.toList());
            this.getModel().setValue("storematchqty",appliedBranches.size());
        }
        this.getView().updateView("storematchqty");
    }
    
    /**
     * 根据领取方式,设置【赠品仓库】【互斥门店】【互斥组数】 是否必填
     */
    private void initStoreMustInput() {
        BasedataEdit warehouse = this.getView().getControl("warehouseid");
        BasedataEdit branchControl = this.getView().getControl("branchid");
        ComboEdit controlmethod = this.getView().getControl("controlmethod");
        // Single-store setting ("1") requires a warehouse and a branch. Any other value requires
        // controlmethod instead, and storematchqty is left as it is.
        boolean isSingle = "1".equals(this.getModel().getDataEntity().getString("storesetting"));
        warehouse.setMustInput(isSingle);
        branchControl.setMustInput(isSingle);
        controlmethod.setMustInput(!isSingle);
        if(isSingle) {
            this.getModel().setValue("storematchqty", 1);
        }
    }
    
    /**
     * 促销类型为赠品时 设置子项相关信息必填
     */
    private void initPromoteTypeMustInput() {
        // Promote type "A" makes all six gift fields required. Any other value, including empty,
        // makes all six optional.
        boolean isGift = "A".equals(this.getModel().getDataEntity().getString("promotetype"));
        FieldEdit limitqty = this.getView().getControl("limitqty");
        BasedataEdit goodsId = this.getView().getControl("goodsid");
        FieldEdit singleLimit = this.getView().getControl("singgelimit");
        FieldEdit singleqty = this.getView().getControl("singleqty");
        ComboEdit displaystyle = this.getView().getControl("displaystyle");
        BasedataEdit stocktype = this.getView().getControl("stocktypeid");
        limitqty.setMustInput(isGift);
        goodsId.setMustInput(isGift);
        singleLimit.setMustInput(isGift);
        singleqty.setMustInput(isGift);
        displaystyle.setMustInput(isGift);
        stocktype.setMustInput(isGift);
    }
    
    /**
     * 初始化 单品对应的仓库
     */
    private void initWareHouse(int rowIndex) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject branch = dataEntity.getDynamicObject("branchid");
        // Nothing happens when no branch is chosen. If the branch has no channel warehouse at all,
        // every gift row is deleted, including the one just edited, and a tip asks the user to
        // maintain a warehouse.
        if(null != branch) {
            List<Long> erpWareHouseId = this.getErpWareHouseId(branch);
            //当前门店未维护ERP仓库
            if(CollectionUtils.isEmpty(erpWareHouseId)) {
                this.getModel().deleteEntryData("goodsentry");
                this.getView().showTipNotification(ResManager.loadKDString("请前往“全网库存中心-基础资料-渠道仓库”为当前门店维护ERP仓库",
                        "PosGiftSetEdit_3",
                        "occ-ocdbd-formplugin", new Object[0]));
                return;
            }
            //默认取发货仓库
            DynamicObject erpWarehouse = this.getDefaultErpWareHouse(branch);
            if(erpWarehouse != null) {
                this.getModel().setValue("warehouseid",erpWarehouse.getDynamicObject("erpwarehouseid"),rowIndex);
            }
        }
    }
    
    /**
     * 获取默认发货仓库 根据活动门店关联的门店 取渠道仓库数据
     */
    private DynamicObject getDefaultErpWareHouse(DynamicObject branch) {
        // Loads only the erpwarehouseid field from channel warehouses that pass the common status
        // filter, are owned by the branch's channel and are marked isdelivery.
        long id = DynamicObjectUtils.getPkValue(branch);
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("ownerchannelid", "=", id);
        filter.and("isdelivery", "=", true);
        return BusinessDataServiceHelper.loadSingle( "ococic_warehouse", "erpwarehouseid",
                filter.toArray());
    }
    
    /**
     * 展开整个树形表单
     */
    private void expand() {
        // Refreshes branchentry before the tree is expanded, so the rows just written by
        // SetBranchRangeHelper are shown.
        this.getView().updateView("branchentry");
        TreeEntryGrid grid = this.getView().getControl("branchentry");
        grid.setCollapse(false);
        grid.selectRows(-1);
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        //级联设置必填
        super.beforeBindData(e);
        // Runs each time data is bound, so a loaded bill gets required flags that match its stored
        // promotetype and storesetting. With storesetting "1" this also sets storematchqty to 1.
        this.initStoreMustInput();
        this.initPromoteTypeMustInput();
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // An operation counts as successful only when it returned a result and that result reports
        // success.
        Boolean success = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        String operateKey = e.getOperateKey();
        // After audit, the status follows the activity dates and is saved. After shutdown, status
        // C is saved. After unaudit, a running activity (B) goes back to A, and other statuses
        // stay as they are.
        if ("audit".equals(operateKey) && success)
            //审核之后 按活动时间更新活动状态
            this.updateActiveStatus();
        else if("shutdown".equals(operateKey) && success) {
            this.closeActive();
        }else if("unaudit".equals(operateKey) && success) {
            //反审核后 如果执行中,回退活动状态
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String activeStatus = dataEntity.getString("activestatus");
            if("B".equals(activeStatus)) {
                this.getModel().setValue("activestatus", "A");
            }
        }
    }
    
    /**
     * 关闭活动
     */
    private void closeActive() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Sets status C on the model and writes the form's data entity straight to the database
        // through SaveServiceHelper.update.
        this.getModel().setValue("activestatus", "C");
        SaveServiceHelper.update(dataEntity);
    }
    
    
    /**
     * 更新活动状态
     */
    private void updateActiveStatus() {
        //当前时间在开始时间和结束时间内时 活动状态为执行中
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        long start = startDate.getTime();
        long now = TimeServiceHelper.now().getTime();
        long end = endDate.getTime();
        // Uses server time and inclusive bounds. A time equal to the start or end date gives B, a
        // start later than now gives A, and anything past the end gives C. The result is then
        // saved.
        if(start <= now && now <= end)
            this.getModel().setValue("activestatus","B");
        else if(start > now)
            this.getModel().setValue("activestatus","A");
        else this.getModel().setValue("activestatus","C");
        SaveServiceHelper.update(dataEntity);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The warehouse picker is filtered only in single-store mode. The goods picker is always
        // filtered.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //设置赠品仓库过滤条件
        if("1".equals(dataEntity.getString("storesetting"))
                && "warehouseid".equals(e.getProperty().getName()))
            F7Utils.addF7Filter(e, this.getWareHouseFilter(dataEntity));
        else if("goodsid".equals(e.getProperty().getName()))
            F7Utils.addF7Filter(e, this.getGoodsFilter(dataEntity));
        
        
    }
    
    /**
     * 获取赠品仓库过滤条件
     */
    private QFilter getWareHouseFilter(DynamicObject dataEntity) {
        //根据活动门店关联的门店 取渠道仓库数据
        DynamicObject branch = dataEntity.getDynamicObject("branchid");
        // Without a branch the filter gets an empty id list. Otherwise it gets every ERP warehouse
        // of the branch's channel warehouses, delivery or not.
        List<Long> erpId = branch == null ? Collections.<Long>emptyList() : this.getErpWareHouseId(branch);
        return new QFilter("id","in",erpId);
    }
    
    /**
     * 过滤出不在商品分录中的商品
     */
    private QFilter getGoodsFilter(DynamicObject dataEntity) {
        DynamicObjectCollection goods = dataEntity.getDynamicObjectCollection("goodsentry");
        // Collects the goods of every filled gift row, including the row being edited, and
        // excludes them from the picker so the same goods cannot be picked twice.
        List<Long> goodsId = goods.stream()
                .filter(s -> s.getDynamicObject("goodsid") != null)
                .map(a -> DynamicObjectUtils.getPkValue(a.getDynamicObject("goodsid")))
                .collect(Collectors.toList());
        return new QFilter("id","not in",goodsId);
    }
    
    /**
     * 获取活动门店所维护的erp仓库id
     */
    private List<Long> getErpWareHouseId(DynamicObject branch) {
        long branchId = DynamicObjectUtils.getPkValue(branch);
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("ownerchannelid", "=", branchId);
        // Loads channel warehouses owned by the branch that pass the common status filter, with no
        // isdelivery condition. The result serves both the empty check in initWareHouse and the
        // warehouse picker filter.
        DynamicObject[] erpWareHouse = BusinessDataServiceHelper.load("ococic_warehouse", "erpwarehouseid",
                filter.toArray());
        return Arrays.stream(erpWareHouse)
                .map(a -> DynamicObjectUtils.getPkValue(a.getDynamicObject("erpwarehouseid")))
                .collect(Collectors.toList());
    }
    
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if("add".equals(evt.getItemKey())){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // In single-store mode, adding a gift row is cancelled until a branch is chosen,
            // because the row's warehouse default and the warehouse filter both come from that
            // branch.
            if("1".equals(dataEntity.getString("storesetting"))
                    && null == dataEntity.getDynamicObject("branchid")){
                this.getView().showTipNotification(ResManager.loadKDString("请先维护活动门店", "PosGiftSetEdit_4",
                        "occ-ocdbd-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
}
