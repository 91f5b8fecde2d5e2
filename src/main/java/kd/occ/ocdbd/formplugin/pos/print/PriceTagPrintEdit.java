/*
 * Drives a price tag print bill whose item source (A, B or C) decides which header fields show and
 * are required, how goods and barcode lookups are narrowed, and where entry prices come from.
 * propertyChanged sends header edits to reset routines that clear dependent header fields and
 * rebuild the entry as one blank row, while goods and barcode edits fill unit, prices and currency
 * on the changed row. beforeF7Select narrows lookups with queries on sale content, channel users
 * and promotions, cancelling with a tip when a prerequisite header field is empty. The isBarcode
 * field is shared by barCodeChanged and goodsChanged. The promotion project is picked in a modal
 * form whose close callback writes its id and number back.
 */
package kd.occ.ocdbd.formplugin.pos.print;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * @Description 价格牌打印
 */
public class PriceTagPrintEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Set to true only while barCodeChanged writes the goods of the chosen barcode; goodsChanged
     * reads it so that it does not clear the barcode that caused the goods change.
     */
    private boolean isBarcode;

    /**
     * Reapplies field visibility and mandatory flags from the stored item source whenever data is
     * bound, so a loaded bill shows the header fields that match its source.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置属性显示
        String itemSource = CommonUtils.convertObjectToString(this.getModel().getValue("itemsource"));
        setProperty(itemSource);
    }

    /**
     * Registers this plugin as the F7 listener for branch, goods, barcode and promotion type so
     * beforeF7Select can add filters; promoteproject instead gets a click listener because it
     * opens a custom modal form through click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit branchEdit = this.getView().getControl("branch");
        branchEdit.addBeforeF7SelectListener(this);
        BasedataEdit goodsEdit = this.getView().getControl("goods");
        goodsEdit.addBeforeF7SelectListener(this);
        BasedataEdit barCodeEdit = this.getView().getControl("barcode");
        barCodeEdit.addBeforeF7SelectListener(this);
        BasedataEdit promoteTypeEdit = this.getView().getControl("promotetype");
        promoteTypeEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("promoteproject");
    }

    /**
     * Guards the promotion project button: the modal form needs the promotion type id, so without
     * one the click is cancelled and click never opens the form.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctrl = (Control) evt.getSource();
        if ("promoteproject".equals(ctrl.getKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long promoteType = DynamicObjectUtils.getPkValue(dataEntity, "promotetype");
            // A primary key of zero or less is treated here, as in the other guards, as meaning
            // the field is not filled.
            if (promoteType <= 0) {
                NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先输入促销类型。", "PriceTagPrintEdit_0",
                        "occ-ocdbd-formplugin"), this.getView());
                // 阻断事件
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        if ("promoteproject".equals(ctrl.getKey())) {
            // 促销方案
            showPromoteView();
        }
    }

    /**
     * Opens the promotion project form as a modal in add-new status, passing the chosen promotion
     * type id as the custom parameter promoteType; the callback id promote is the one
     * closedCallBack checks.
     */
    private void showPromoteView() {

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long promoteType = DynamicObjectUtils.getPkValue(dataEntity, "promotetype");
        Map<String, Object> customsParams = new HashMap<>(2);
        customsParams.put("promoteType", promoteType);
        FormShowParameter param = FormShowUtils.openNewForm(
                ResManager.loadKDString("促销方案", "PriceTagPrintEdit_1", "occ-ocdbd-formplugin"), "ocdbd_pricetag_promote",
                ShowType.Modal, OperationStatus.ADDNEW, customsParams);
        param.setCloseCallBack(new CloseCallBack(this, "promote"));
        this.getView().showForm(param);
    }

    /**
     * A null return value, as when the modal closes without a choice, leaves the header unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        if (e.getReturnData() == null) {
            return;
        }

        String callBack = e.getActionId();
        if ("promote".equals(callBack)) {
            // The promotion form is expected to return a map; billid goes to promoteprojectid,
            // which later promotion queries filter on, and billno is the text shown in
            // promoteproject.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            this.getModel().setValue("promoteprojectid", returnData.get("billid"));
            this.getModel().setValue("promoteproject", returnData.get("billno"));
        }
    }

    /**
     * Dispatches header and entry edits by field name; only the first entry of the change set is
     * read, so for a multi-row change only its first row is handled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        if (changeData == null) {
            return;
        }

        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // Changing the item source re-evaluates visible fields, then clears branch, item type
            // and promotion fields and rebuilds the entry, since earlier rows were picked under a
            // different source.
            case "itemsource":
                String itemSource = CommonUtils.convertObjectToString(changeData.getNewValue());
                setProperty(itemSource);
                initDataByItemSource();
                break;
            // Goods are filtered by item type in source A, so existing rows are dropped when the
            // type changes.
            case "itemtype":
                initEntry();
                break;
            // A new promotion type invalidates the chosen promotion project and its goods, so both
            // are cleared.
            case "promotetype":
                initDataByPromoteType();
                break;
            case "goods":
                goodsChanged(changeData);
                break;
            case "barcode":
                barCodeChanged(changeData);
                break;
            case "branch":
                // Copies the branch currency to the sale currency; clearing the branch clears the
                // sale currency too.
                DynamicObject branch = (DynamicObject) changeData.getNewValue();
                this.getModel().setValue("salecurrency", branch == null ? null : branch.get("currency"));
                break;
            default:
                break;
        }
    }

    /**
     * Adds lookup filters that depend on the current header values before the list opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String sourceMethod = e.getSourceMethod();
        // 来源方法不是点击和下拉按钮直接返回
        if (!StringUtils.equals(sourceMethod, "click") && !StringUtils.equals(sourceMethod, "getLookUpList")) {
            return;
        }

        // 获取主数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "branch":
                beforeBranchF7Select(e, dataEntity);
                break;
            case "goods":
            case "barcode":
                beforeItemF7Select(e, dataEntity, fieldKey);
                break;
            case "promotetype":
                // The promotion type lookup is limited to the single type numbered PM-002.
                QFilter filter = new QFilter("number", "=", "PM-002");
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            default:
                break;
        }
    }

    /**
     * For item source B only, copies the header sale currency into each newly added row and
     * refreshes that cell, so new rows carry the branch currency; other sources leave row currency
     * to goodsChanged.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String itemSource = DynamicObjectUtils.getString(dataEntity, "itemsource");
        if (StringUtils.equals(itemSource, "B")) {
            DynamicObject currency = DynamicObjectUtils.getDynamicObject(dataEntity, "salecurrency");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                DynamicObject entryEntity = rowDataEntity.getDataEntity();
                entryEntity.set("currency", currency);
                this.getView().updateView("currency", rowDataEntity.getRowIndex());
            }
        }
        
    }

    /**
     * Requires a business organisation, then limits branches to those of that sales organisation
     * whose id is an owner in an enabled channel user record of the current user, and shows them
     * in the ocpos_listf7 list form.
     */
    public void beforeBranchF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
        if (orgId <= 0) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先录入业务组织。", "PriceTagPrintEdit_2",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        QFilter filter = new QFilter("saleorg", "=", orgId);
        QFilter qFilter = F7Utils.getEnableFilter();
        qFilter.and("sysuser", "=", UserServiceHelper.getCurrentUserId());
        DynamicObjectCollection channelUsers = QueryServiceHelper.query("ocdbd_channeluser", "owner", qFilter.toArray());
        // Duplicate owners across channel user rows collapse into one id because they are
        // collected into a set.
        Set<Long> ownerIds = channelUsers.stream().map(row->row.getLong("owner")).collect(Collectors.toSet());
        filter.and("id", "in", ownerIds);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(filter);
        showParameter.setFormId("ocpos_listf7");
    }

    /**
     * Source A filter: needs item type and branch, then reads the sale content rows of that branch
     * whose item has that type. Goods lookups are limited to those items; barcode lookups are
     * limited to the row's goods when one is chosen, otherwise to the barcodes found in those
     * rows.
     */
    public void setItemFilterByItemType(BeforeF7SelectEvent e, DynamicObject dataEntity, ListShowParameter showParameter, String fieldKey) {
        long itemTypeId = DynamicObjectUtils.getPkValue(dataEntity, "itemtype");
        if (itemTypeId <= 0) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先录入商品类型。", "PriceTagPrintEdit_3",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "branch");
        if (branchId <= 0) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先录入打印门店信息。", "PriceTagPrintEdit_4",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        QFilter qFilter = new QFilter("itemid.itemtypeid", "=", itemTypeId);
        qFilter.and("channelid", "=", branchId);
        DynamicObjectCollection content = QueryServiceHelper.query("ocdbd_itemsalecontent", "itemid,barcodeid", qFilter.toArray());
        Set<Long> itemIds = content.stream().map(row->row.getLong("itemid")).collect(Collectors.toSet());
        Set<Long> barcodeIds = content.stream().map(row->row.getLong("barcodeid")).collect(Collectors.toSet());
        switch (fieldKey) {
            case "goods":
                QFilter itemFilter = new QFilter("id", "in", itemIds);
                showParameter.getListFilterParameter().getQFilters().add(itemFilter);
                break;
            case "barcode":
                // 获取当前行的商品
                DynamicObject goods = (DynamicObject) this.getModel().getValue("goods", e.getRow());
                QFilter barcodeFilter;
                if (goods != null) {
                    long goodsId = DynamicObjectUtils.getPkValue(goods);
                    barcodeFilter = new QFilter("item", "=", goodsId);
                } else {
                    barcodeFilter = new QFilter("id", "in", barcodeIds);
                }

                showParameter.getListFilterParameter().getQFilters().add(barcodeFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Source B filter: same as the item type variant but keyed only on the branch, so all items
     * and barcodes sold at the branch are offered.
     */
    public void setItemFilterBySaleBranch(BeforeF7SelectEvent e, DynamicObject dataEntity, ListShowParameter showParameter, String fieldKey) {
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "branch");
        if (branchId <= 0) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先录入打印门店。", "PriceTagPrintEdit_5",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        QFilter qFilter = new QFilter("channelid", "=", branchId);
        DynamicObjectCollection content = QueryServiceHelper.query("ocdbd_itemsalecontent", "itemid,barcodeid", qFilter.toArray());
        Set<Long> itemIds = content.stream().map(row->row.getLong("itemid")).collect(Collectors.toSet());
        Set<Long> barcodeIds = content.stream().map(row->row.getLong("barcodeid")).collect(Collectors.toSet());
        switch (fieldKey) {
            case "goods":
                QFilter itemFilter = new QFilter("id", "in", itemIds);
                showParameter.getListFilterParameter().getQFilters().add(itemFilter);
                break;
            case "barcode":
                // 获取商品
                DynamicObject goods = (DynamicObject) this.getModel().getValue("goods", e.getRow());
                QFilter barcodeFilter;
                if (goods != null) {
                    long goodsId = DynamicObjectUtils.getPkValue(goods);
                    barcodeFilter = new QFilter("item", "=", goodsId);
                } else {
                    barcodeFilter = new QFilter("id", "in", barcodeIds);
                }

                showParameter.getListFilterParameter().getQFilters().add(barcodeFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Source C filter: needs branch, promotion type and promotion project, checked in that order
     * with the first missing one reported. Goods are limited to the item list of the selected
     * promotion; barcodes need goods on the row and are limited to that goods.
     */
    public void setItemFilterByPromoteType(BeforeF7SelectEvent e, DynamicObject dataEntity, ListShowParameter showParameter, String fieldKey) {
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "branch");
        if (branchId <= 0) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先录入打印门店。", "PriceTagPrintEdit_5",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        long promoteType = DynamicObjectUtils.getPkValue(dataEntity, "promotetype");
        if (promoteType <= 0) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先输入促销类型。", "PriceTagPrintEdit_0",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        // The displayed project number is checked for emptiness, but the query below filters on
        // promoteprojectid; both are written together by closedCallBack and cleared together by
        // initHead.
        String promote = DynamicObjectUtils.getString(dataEntity, "promoteproject");
        if (StringUtils.isEmpty(promote)) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先输入促销主体。", "PriceTagPrintEdit_6",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        QFilter qFilter = new QFilter("id", "=", dataEntity.getLong("promoteprojectid"));
        DynamicObjectCollection content = QueryServiceHelper.query("ocdpm_promote", "itemlistentry.itemid", qFilter.toArray());
        // Each promotion item list row yields one item id; the set removes repeats of the same
        // item.
        Set<Long> itemIds = content.stream().map(row -> row.getLong("itemlistentry.itemid")).collect(Collectors.toSet());
        switch (fieldKey) {
            case "goods":
                QFilter itemFilter = new QFilter("id", "in", itemIds);
                showParameter.getListFilterParameter().getQFilters().add(itemFilter);
                break;
            case "barcode":
                // 获取商品
                DynamicObject goods = (DynamicObject) this.getModel().getValue("goods", e.getRow());
                if (goods != null) {
                    long goodsId = DynamicObjectUtils.getPkValue(goods);
                    QFilter barcodeFilter = new QFilter("item", "=", goodsId);
                    showParameter.getListFilterParameter().getQFilters().add(barcodeFilter);
                } else {
                    NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先输入商品信息。", "PriceTagPrintEdit_7",
                            "occ-ocdbd-formplugin"), this.getView());
                    e.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Clears the entry, then sets the sale currency and the currency of row 0 from the new branch
     * currency. Row 0 exists because initEntry has just left exactly one blank row; each field is
     * refreshed with updateView after being set.
     */
    public void saleBranchChanged(ChangeData changeData) {
        // 清空明细行
        initEntry();

        // 给销售币别赋值
        DynamicObject saleBranch = (DynamicObject) changeData.getNewValue();
        long currencyId = DynamicObjectUtils.getPkValue(saleBranch, "currency");

        this.getModel().beginInit();
        // 销售货币
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "salecurrency", currencyId);
        this.getView().updateView("salecurrency");
        // 默认第一行币别
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "currency", currencyId, 0);
        this.getView().updateView("currency",0);
        this.getModel().endInit();
    }

    /**
     * Fills the edited row from the selected goods: unit from its retail unit, prices by item
     * source, and currency from the header sale currency. Source B sets no price here;
     * barCodeChanged supplies the prices for that source.
     */
    public void goodsChanged(ChangeData changeData) {
        int index = changeData.getRowIndex();
        DynamicObject goods = (DynamicObject) changeData.getNewValue();

        this.getModel().beginInit();
        // 清空条码
        if (!isBarcode) {
            this.getModel().setValue("barcode", null, index);
        }
        // 商品单位
        long unitId = DynamicObjectUtils.getPkValue(goods, "retailunit");
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "unit", unitId, index);
        // 零售价格获取
        String itemSource = CommonUtils.convertObjectToString(this.getModel().getValue("itemsource"));
        Object currency = this.getModel().getValue("salecurrency");
        // Source A takes retail and member price straight from the goods record.
        if (StringUtils.equals(itemSource, "A")) { // 商品类型
            BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(goods, "retailprice");
            this.getModel().setValue("retailprice", retailPrice, index);
            BigDecimal memberPrice = DynamicObjectUtils.getBigDecimal(goods, "memberprice");
            this.getModel().setValue("memberprice", memberPrice, index);
        } else if (StringUtils.equals(itemSource, "C")) { // 促销
            // 获取主数据实体
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Source C reads the promotion item list entry for this goods in the promotion
            // recorded in promoteprojectid; itemprice becomes the retail price and promoteprice
            // the promotion price of the row.
            QFilter qFilter = new QFilter("id", "=", dataEntity.getLong("promoteprojectid"));
            qFilter.and("itemlistentry.itemid", "=", DynamicObjectUtils.getPkValue(goods));
            DynamicObject content = QueryServiceHelper.queryOne("ocdpm_promote", "itemlistentry.itemprice as itemprice,itemlistentry.promoteprice as promoteprice", qFilter.toArray());
            this.getModel().setValue("retailprice", DynamicObjectUtils.getBigDecimal(content, "itemprice"), index);
            this.getModel().setValue("promoteprice", DynamicObjectUtils.getBigDecimal(content, "promoteprice"), index);
        }

        // 币别
        this.getModel().setValue("currency", currency, index);
        this.getView().updateView("entryentity");
        this.getModel().endInit();
    }

    /**
     * Sets the goods of the row from the barcode's item, with isBarcode raised around that write,
     * then for source B reads the retail and member price of that barcode at the print branch.
     */
    public void barCodeChanged(ChangeData changeData) {
        isBarcode = true;
        // 更新商品
        DynamicObject barCode = (DynamicObject) changeData.getNewValue();
        long goodsId = DynamicObjectUtils.getPkValue(barCode, "item");
        int index = changeData.getRowIndex();
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goods", goodsId, index);
        // The flag is lowered straight after the goods write so later manual goods edits clear the
        // barcode again.
        isBarcode = false;

        this.getModel().beginInit();
        // 获取商品价
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String itemSource = DynamicObjectUtils.getString(dataEntity, "itemsource");
        // For example, a barcode whose sale content row at the chosen branch has retail price
        // 12.50 and member price 11.00 writes those two values to the edited row.
        if (StringUtils.equals(itemSource, "B")) {
            long barCodeId = DynamicObjectUtils.getPkValue(barCode);
            QFilter filter = new QFilter("barcodeid", "=", barCodeId);
            long saleBranchId = DynamicObjectUtils.getPkValue(dataEntity, "branch");
            filter.and("channelid", "=", saleBranchId);
            String selectFields = String.join(",", "retailprice", "memberprice");
            DynamicObject data = QueryServiceHelper.queryOne("ocdbd_itemsalecontent", selectFields, filter.toArray());
            // When the barcode has no sale content row at the branch, the row prices are left as
            // they were.
            if (data != null) {
                BigDecimal retailPrice = data.getBigDecimal("retailprice");
                this.getModel().setValue("retailprice", retailPrice, index);
                BigDecimal memberPrice = data.getBigDecimal("memberprice");
                this.getModel().setValue("memberprice", memberPrice, index);
            }
        }

        this.getView().updateView("entryentity");
        this.getModel().endInit();
    }

    /**
     * Needs an item source before any goods or barcode lookup, switches the list to the
     * ocpos_listf7 form and delegates to the filter method of that source; an unknown source
     * returns with no filter added.
     */
    private void beforeItemF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity, String fieldKey) {
        String itemSource = DynamicObjectUtils.getString(dataEntity, "itemsource");
        if (StringUtils.isBlank(itemSource)) {
            NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("请先设置商品来源。", "PriceTagPrintEdit_8",
                    "occ-ocdbd-formplugin"), this.getView());
            e.setCancel(true);
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.setFormId("ocpos_listf7");
        switch (itemSource) {
            case "A":
                setItemFilterByItemType(e, dataEntity, showParameter, fieldKey);
                break;
            case "B":
                setItemFilterBySaleBranch(e, dataEntity, showParameter, fieldKey);
                break;
            case "C":
                setItemFilterByPromoteType(e, dataEntity, showParameter, fieldKey);
                break;
            default:
                return;
        }
    }

    /**
     * Source A shows and requires item type and hides promotion fields; source C does the reverse;
     * any other value, including B, hides all three and makes none required.
     */
    private void setProperty(String itemSource) {
        switch (itemSource) {
            case "A":
                this.getView().setVisible(Boolean.TRUE, "itemtype");
                this.getView().setVisible(Boolean.FALSE, "promotetype", "promoteproject");
                FormShowUtils.setMustInput(this, true, "itemtype");
                FormShowUtils.setMustInput(this, false, "promotetype", "promoteproject");
                break;
            case "C":
                this.getView().setVisible(Boolean.TRUE, "promotetype", "promoteproject");
                this.getView().setVisible(Boolean.FALSE, "itemtype");
                FormShowUtils.setMustInput(this, true, "promotetype", "promoteproject");
                FormShowUtils.setMustInput(this, false, "itemtype");
                break;
            default:
                this.getView().setVisible(Boolean.FALSE, "itemtype", "promotetype", "promoteproject");
                FormShowUtils.setMustInput(this, false, "itemtype", "promotetype", "promoteproject");
                break;
        }
    }

    /**
     * Clears every header field that depends on the item source, then rebuilds the entry.
     */
    private void initDataByItemSource() {
        initHead("branch", "itemtype", "promotetype", "promoteproject", "promoteprojectid");
        initEntry();
    }

    private void initDataByPromoteType() {
        initHead("promoteproject", "promoteprojectid");
        initEntry();
    }

    /**
     * Sets each given header field to null and refreshes it, all inside one beginInit/endInit
     * pair.
     */
    private void initHead(String... fieldKeys) {
        this.getModel().beginInit();
        for (String fieldKey : fieldKeys) {
            this.getModel().setValue(fieldKey, null);
            this.getView().updateView(fieldKey);
        }
        this.getModel().endInit();
    }

    /**
     * Deletes all entry rows and adds one new blank row, so afterwards the entry holds exactly one
     * row; the view is refreshed after endInit.
     */
    private void initEntry() {
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        this.getModel().createNewEntryRow("entryentity");
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
