/*
 * Edit-form logic for an over-sale (negative stock selling) policy bill with a header date range,
 * a shop scope entry and a policy entry of item rows. New bills get today's day-start and day-end
 * dates, the current org and a default inventory type, and added rows copy the header dates. Field
 * changes keep unit-based and base-unit quantities in step, toggle which columns are shown, and
 * reset the entries when the scope or over-sale type changes. Enable and disable mark the selected
 * rows in beforeDoOperation, and afterDoOperation applies and clears those marks. Submit and audit
 * reject any item whose date range overlaps an enabled policy of status "C" or another row of the
 * same bill.
 */
package kd.occ.ocdbd.formplugin.oversalepolicy;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * 负卖策略表单插件
 */
public class OverSalePolicyEditPlugin extends OcbaseFormPlugin implements CellClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // New bills only; copied or loaded bills keep their stored dates.
        setDate();
    }

    /**
     * 设置开始、结束日期
     */
    private void setDate() {
        SimpleDateFormat dayStartFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        SimpleDateFormat dayEndFormat = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

        Date beginDate = new Date(System.currentTimeMillis());
        Date endDate = new Date(System.currentTimeMillis());

        getModel().setValue("begindate", dayStartFormat.format(beginDate));
        // The begindt and enddt fields read back the value just stored, so they match the header
        // dates once the model has applied its own type conversion.
        getModel().setValue("begindt", getModel().getValue("begindate"));
        getModel().setValue("enddate", dayEndFormat.format(endDate));
        getModel().setValue("enddt", getModel().getValue("enddate"));
        getModel().setValue("orgid", RequestContext.get().getOrgId());

        // Runs last, so the default inventory type is applied after the dates and org are set.
        initializePolicyEntity();
    }

    /**
     * Loads one fixed bd_invtype record by id. If its enable field is "1", it is put on every row
     * already in the policy entry. The grid is refreshed whether or not any row changed.
     */
    private void initializePolicyEntity() {
        DynamicObject invType = BusinessDataServiceHelper.loadSingle(688884005529250816L, "bd_invtype");
        // 库存类型启用 才会赋默认值
        String enable = DynamicObjectUtils.getString(invType, "enable");
        if (StringUtils.equals(enable, "1")) {
            DynamicObjectCollection policyEntity = this.getView().getModel().getEntryEntity("policyentity");
            // The entry collection is checked for null before iterating; an empty collection
            // simply leaves nothing to set.
            if (policyEntity != null) {
                // 循环到每行赋默认值
                for (DynamicObject policyRow : policyEntity) {
                    policyRow.set("invtype", invType);
                }
            }
        }
        this.getView().updateView("policyentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The remaining-quantity and already-sold-quantity columns are locked on row 0 when the
        // form is bound.
        setUnEnable(0, new String[]{"canoversaleqty"});
        setUnEnable(0, new String[]{"oversaledqty"});

        // Scope "0" hides the shop panel, which is what setShopScope does when the field is
        // edited, so loaded bills look the same as edited ones.
        if (this.getModel().getValue("shopscope").equals("0")) {
            setDisVisible(new String[]{"shopscopepanel"});
        }

        // Re-applies column visibility and required flags for the stored over-sale type so a
        // reopened bill matches its type.
        this.setOverSaleType(getValue("oversaletype").toString());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Rows added to the shop scope entry get no defaults; only policy rows do.
        if (name.equals("shopscopeentity")) {
            return;
        }
        // Reloads the same fixed inventory type record that initializePolicyEntity uses, so added
        // rows get the same default as the rows of a new bill.
        DynamicObject invType = BusinessDataServiceHelper.loadSingle(688884005529250816L, "bd_invtype");
        // 库存类型启用 才会赋默认值
        String enable = DynamicObjectUtils.getString(invType, "enable");
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            // Each added row takes the header begin and end dates, so a new row starts with the
            // bill's full validity window.
            int index = rowDataEntity.getRowIndex();
            //用表头日期给新增行的日期赋值
            getModel().setValue("begindt", getModel().getValue("begindate"), index);
            getModel().setValue("enddt", getModel().getValue("enddate"), index);
            // 库存类型启用 才会赋默认值
            if (StringUtils.equals(enable, "1")) {
                getModel().setValue("invtype", invType, index);
            }
        }
    }

    /**
     * 日期回调后校验生效日期与失效日期
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only callbacks whose action id is a date field trigger the begin-versus-end check; other
        // popups are ignored here.
        if (StringUtils.equals(actionId, "begindate") || StringUtils.equals(actionId, "enddate")) {
            checkDate();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A row index of -1 means getRowIndex found no row; the date checks below run only when it
        // returns a row.
        int index = getRowIndex(e);
        // Only the first change in the set is read, so each case handles a single value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "begindate":
                // Writing the value back in day-start form drops any time of day the user entered.
                // For example, 2 PM on some day is stored as 00:00:00 of that day.
                SimpleDateFormat dayStartFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                Date beginDate = (Date) newValue;
                getModel().setValue("begindate", dayStartFormat.format(beginDate));
                if (index != -1) {
                    //检查日期
                    this.checkDate();
                }
                break;
            case "enddate":
                // The end date is moved to 23:59:59 so that the whole last day is inside the
                // range.
                SimpleDateFormat dayEndFormat = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
                Date endDate = (Date) newValue;
                getModel().setValue("enddate", dayEndFormat.format(endDate));
                //检查日期
                if (index != -1) {
                    this.checkDate();
                }
                break;
            case "shopscope":
                //设置适用门店属性
                String shopScope = newValue.toString();
                // Shows or hides the shop panel, then clears the shop entry and leaves one blank
                // row, so shops chosen under the old scope do not carry over.
                setShopScope(shopScope);
                setShopScopeValue();
                break;
            case "oversaletype":
                //设置负卖类型属性
                String overSaleType = newValue.toString();
                // The columns change first, then the policy entry is emptied and given one blank
                // row, because rows built for the other type lack the fields the new type
                // requires.
                setOverSaleType(overSaleType);
                setOverSaleTypeValue();
                break;
            case "item":
                itemChanged(e);
                break;
            case "unit":
                // A cleared unit is put back to its previous value, so a row can never lose its
                // unit by editing this field.
                if (newValue == null) {
                    Object oldUnit = e.getChangeSet()[0].getOldValue();
                    this.setValue(key, oldUnit, index);
                }
                break;
            case "iscontrol":
                isControlChanged(index);
                break;
            case "alwoversaleqty":
                if (newValue != null) {
                    // 判断 允许负卖量必须大于0
                    BigDecimal alwOverSale = (BigDecimal) newValue;
                    // Negative values are rejected. Zero passes this test.
                    if (alwOverSale.compareTo(BigDecimal.ZERO) < 0) {
                        throw new KDBizException(ResManager.loadKDString("允许负卖量必须输入大于0。", "OverSalePolicyEditPlugin_0", "occ-ocdbd-formplugin"));
                    }
                    // The base-unit quantity is recomputed, then the remaining amount is allowed
                    // minus already sold. For example, allowed 10 and sold 3 gives 7 remaining.
                    getModel().setValue("alwoversalebaseqty", toBaseQty(alwOverSale, index), index);
                    BigDecimal overSaled = (BigDecimal) getModel().getValue("oversaledqty", index);
                    getModel().setValue("canoversaleqty", alwOverSale.subtract(overSaled), index);
                } else {
                    // A cleared allowance sets both the base quantity and the remaining quantity
                    // to zero.
                    getModel().setValue("alwoversalebaseqty", 0, index);
                    getModel().setValue("canoversaleqty", BigDecimal.ZERO, index);

                }

                break;
            case "oversaledqty":
                BigDecimal oversaled = (BigDecimal) newValue;
                // The already-sold quantity keeps its base-unit twin in step. toBaseQty returns
                // null when the row has no item.
                getModel().setValue("oversaledbaseqty", toBaseQty(oversaled, index), index);
                break;
            default:
                break;
        }
    }

    /**
     * 验证生效日期与失效日期
     */
    private void checkDate() {
        Date beginDate = (Date) getModel().getValue("begindate");
        Date endDate = (Date) getModel().getValue("enddate");
        // compareTo needs both header dates to be set; equal dates pass, and only a begin date
        // after the end date fails.
        if (beginDate.compareTo(endDate) > 0) {
            throw new KDBizException(ResManager.loadKDString("表头生效日期不能大于失效日期。", "OverSalePolicyEditPlugin_1", "occ-ocdbd-formplugin"));
        }

    }

    /**
     * 根据适用门店类型设置值
     *
     * @param shopScope 适用门店类型
     */
    private void setShopScope(String shopScope) {
        // Type "0" hides the shop scope panel and type "1" shows it; any other value leaves it
        // unchanged.
        switch (shopScope) {
            case "0":
                setDisVisible(new String[]{"shopscopepanel"});
                break;
            case "1":
                setVisible(new String[]{"shopscopepanel"});
                break;
            default:
                break;
        }
    }

    /**
     * 设置适用门店分录值
     */
    private void setShopScopeValue() {
        // The shop entry is emptied and then given one new blank row.
        getModel().deleteEntryData("shopscopeentity");
        getModel().createNewEntryRow("shopscopeentity");
    }

    /**
     * 设置负卖类型字段值
     *
     * @param overSaleType 负卖类型
     */
    private void setOverSaleType(String overSaleType) {
        // Type "0" uses an arrival period and a first arrival date, both required, and hides the
        // expected arrival date. Type "1" does the opposite, requiring the expected arrival date
        // and hiding the period fields and daybeforeend. Other values change nothing.
        switch (overSaleType) {
            case "0":
                setVisible(new String[]{"item", "itemname", "modelnum",
                        "iscontrol", "arrperiod", "firarrdate",
                        "alwoversaleqty", "daybeforeend",
                        "begindt", "enddt",
                        "oversaledqty", "canoversaleqty",
                        "rowenable"});
                setDisVisible(new String[]{"exparrdate"});
                setMustInput("arrperiod", true);
                setMustInput("firarrdate", true);
                break;
            case "1":
                setVisible(new String[]{"item", "itemname", "modelnum"
                        , "iscontrol", "alwoversaleqty", "exparrdate",
                        "begindt", "enddt",
                        "oversaledqty", "canoversaleqty",
                        "rowenable"});
                setDisVisible(new String[]{"arrperiod", "firarrdate", "daybeforeend"});
                setMustInput("exparrdate", true);
                break;
            default:
                break;
        }
    }

    /**
     * 设置负卖策略分录字段值
     */
    private void setOverSaleTypeValue() {
        // The policy entry is emptied and then given one new blank row.
        getModel().deleteEntryData("policyentity");
        getModel().createNewEntryRow("policyentity");
    }

    /**
     * 处理商品字段更改的变化
     */
    private void itemChanged(PropertyChangedArgs e) {
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        int index = getRowIndex(e);
        if (newValue != null) {
            // 商品发生更改后重新设置单位
            Object unit = newValue.get("saleunit");
            // An item without a sales unit cannot be converted, so the item is cleared before the
            // exception, which names the row 1-based (row index 0 is reported as row 1).
            if (unit == null) {
                setValue("item", null, index);
                throw new KDBizException(java.text.MessageFormat.format(ResManager.loadKDString("第{0}行分录商品没有计量单位。", "OverSalePolicyEditPlugin_2", "occ-ocdbd-formplugin"),
                        index + 1));
            }
            // Unit, base unit and material are set before the quantity recalculation below,
            // because toBaseQty reads all three from the row.
            setValue("unit", unit, index);
            setValue("baseunitid", newValue.get("baseUnit"), index);
            setValue("material", newValue.get("material"), index);
            // 商品更换后，重新计算基本单位数量
            setValue("oversaledbaseqty", toBaseQty((BigDecimal) getModel().getValue("oversaledqty", index), index), index);
            Object alwoversaleqty = getModel().getValue("alwoversaleqty", index);
            if (getModel().getValue("alwoversaleqty", index) != null) {
                getModel().setValue("alwoversalebaseqty", toBaseQty((BigDecimal) alwoversaleqty, index), index);
            }
            setValue("itemclass", PosItemUtil.queryItemClass(newValue), index);
        } else {
            // Clearing the item also clears every field that was taken from it, so no stale unit
            // or material stays on the row.
            setValue("unit", null, index);
            setValue("baseunitid", null, index);
            setValue("material", null, index);
            setValue("itemclass", null, index);
        }
    }

    /**
     * Switching the control flag resets the allowed, remaining and daybeforeend quantities to
     * zero, so limits set under the old setting do not survive.
     */
    private void isControlChanged(int index) {
        // 允许负卖量置为0
        getModel().setValue("alwoversaleqty", 0, index);
        getModel().setValue("canoversaleqty", 0, index);
        getModel().setValue("daybeforeend", 0, index);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        EntryGrid grid = this.getView().getControl("policyentity");
        // The selected rows are read before the operation runs; enable and disable act only on
        // them.
        int[] selectRows = grid.getSelectRows();
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();

        if (key.equals("doenable") || key.equals("dodisable")) {
            // Selected rows are flagged isselect = "1" so that setEntryEnable, run after the
            // operation, can find them again.
            for (int selectRow : selectRows) {
                getModel().setValue("isselect", "1", selectRow);
            }
        }

        //禁用
        if (key.equals("dodisable")) {
            // rowenable is written directly on the data entity rows, and the grid is then
            // refreshed to show the change.
            DynamicObjectCollection selectEntity = getModel().getDataEntity(true).getDynamicObjectCollection("policyentity");
            for (int selectRow : selectRows) {
                DynamicObject selectedRow = selectEntity.get(selectRow);
                selectedRow.set("rowenable", "0");
            }
            getView().updateView("policyentity");
        }
        //启用
        if (key.equals("doenable")) {
            DynamicObjectCollection selectEntity = getModel().getDataEntity(true).getDynamicObjectCollection("policyentity");
            for (int selectRow : selectRows) {
                DynamicObject selectedRow = selectEntity.get(selectRow);
                selectedRow.set("rowenable", "1");
            }
            getView().updateView("policyentity");
        }

        //保存和审核前校验日期
        if (key.equals("save") || key.equals("saveandnew") || key.equals("audit")) {
            // Dates are checked before save, save-and-new and audit, so a reversed range stops the
            // operation before it runs.
            checkDate();
        }

        //提交和审核
        if (key.equals("submit") || key.equals("audit")) {
            //获取数据
            DynamicObjectCollection policyEntity = getModel().getEntryEntity("policyentity");
            DynamicObject resoustock = (DynamicObject) getModel().getValue("resoustockid");
            // A missing source stock is matched as id 0 in the filters below.
            long resoustockId = 0L;
            if (resoustock != null) {
                resoustockId = DynamicObjectUtils.getPkValue(resoustock);
            }
            for (DynamicObject policy : policyEntity) {
                DynamicObject item = DynamicObjectUtils.getDynamicObject(policy, "item");
                // getPkValue is read from the item on every row; the code does not skip rows
                // without an item.
                long itemId = DynamicObjectUtils.getPkValue(item);
                //预计到货日期
                Date exparrDate = DynamicObjectUtils.getDate(policy, "exparrdate");
                //开始时间
                Date beginDate = DynamicObjectUtils.getDate(policy, "begindt");
                //结束时间
                Date endDate = DynamicObjectUtils.getDate(policy, "enddt");

                // The filters match enabled rows of bills with status "C" for the same item,
                // expected arrival date and source stock. This one finds an existing range that
                // contains the new end date. For example, existing 1–10 and new 5–15 fail on
                // beginOverlapFilter because 5 lies in 1–10.
                QFilter endOverlapFilter = new QFilter("policyentity.item.id", "=", itemId);
                endOverlapFilter.and("status", "=", "C");
                endOverlapFilter.and("policyentity.rowenable", "=", "1");
                endOverlapFilter.and("policyentity.exparrdate", "=", exparrDate);
                endOverlapFilter.and("policyentity.begindt", "<=", endDate);
                endOverlapFilter.and("policyentity.enddt", ">=", endDate);
                endOverlapFilter.and("resoustockid", "=", resoustockId);

                QFilter beginOverlapFilter = new QFilter("policyentity.item.id", "=", itemId);
                beginOverlapFilter.and("status", "=", "C");
                beginOverlapFilter.and("policyentity.rowenable", "=", "1");
                beginOverlapFilter.and("policyentity.exparrdate", "=", exparrDate);
                beginOverlapFilter.and("policyentity.begindt", "<=", beginDate);
                beginOverlapFilter.and("policyentity.enddt", ">=", beginDate);
                beginOverlapFilter.and("resoustockid", "=", resoustockId);

                // This finds existing ranges that lie wholly inside the new one. For example,
                // existing 6–8 inside new 5–15 is caught here, although neither boundary test
                // matches it.
                QFilter insideFilter = new QFilter("policyentity.item.id", "=", itemId);
                insideFilter.and("status", "=", "C");
                insideFilter.and("policyentity.rowenable", "=", "1");
                insideFilter.and("policyentity.exparrdate", "=", exparrDate);
                insideFilter.and("policyentity.begindt", ">=", beginDate);
                insideFilter.and("policyentity.enddt", "<=", endDate);
                insideFilter.and("resoustockid", "=", resoustockId);

                QFilter qFilter = endOverlapFilter.or(beginOverlapFilter).or(insideFilter);

                // Only the number is queried, and the first matching bill is named in the message.
                DynamicObjectCollection result = QueryServiceHelper.query("ococic_oversalepolicy", "number",
                        qFilter.toArray());
                if (result.size() > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("商品[%1$s]已在编号[%2$s]负卖政策中存在了。", "OverSalePolicyEditPlugin_8", "occ-ocdbd-formplugin"),
                            DynamicObjectUtils.getString(item, "name"),
                            DynamicObjectUtils.getString(result.get(0), "number")));
                }

                // The same three overlap tests are then run against the other rows of this bill.
                // Rows are told apart by reference, and only rows with the same item id are
                // compared. These in-bill tests ignore arrival date and stock.
                for (DynamicObject otherPolicy : policyEntity) {
                    Date otherBeginDate = DynamicObjectUtils.getDate(otherPolicy, "begindt");
                    Date otherEndDate = DynamicObjectUtils.getDate(otherPolicy, "enddt");
                    if (otherPolicy != policy && itemId == DynamicObjectUtils.getPkValue(otherPolicy, "item")
                            && (otherBeginDate.getTime() <= beginDate.getTime() &&
                            otherEndDate.getTime() >= beginDate.getTime()
                            || otherBeginDate.getTime() <= endDate.getTime() &&
                            otherEndDate.getTime() >= endDate.getTime()
                            || otherBeginDate.getTime() >= beginDate.getTime() &&
                            otherEndDate.getTime() <= endDate.getTime())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("商品[%1$s]负卖政策不能重叠。", "OverSalePolicyEditPlugin_9", "occ-ocdbd-formplugin"),
                                DynamicObjectUtils.getString(item, "name")));
                    }

                }

            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "doenable":
                // Applies the marks set in beforeDoOperation: the flagged rows get the new state
                // and their marks are cleared.
                setEntryEnable("1");
                break;
            case "dodisable":
                setEntryEnable("0");
                break;
            case "save":
                // Dates are checked again after saving and auditing.
                checkDate();
                break;
            case "saveandnew":
                checkDate();
                break;
            case "audit":
                checkDate();
                // The auditor fields are refreshed after audit and unaudit so the form shows the
                // values just written.
                this.getView().updateView("auditor");
                this.getView().updateView("auditdate");
                break;
            case "unaudit":
                this.getView().updateView("auditor");
                this.getView().updateView("auditdate");
                break;
            default:
                break;
        }
    }


    /**
     * 设置分录启用状态及相关数量字段的可编辑性
     */
    private void setEntryEnable(String isEnable) {
        // Each row is visited. Only rows flagged isselect = "1" change state and have the flag
        // reset to "0", so the next operation starts with no marks.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("policyentity");
        if (entryEntity != null) {
            int size = entryEntity.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                if (dynamicObject.getString("isselect").equals("1")) {
                    setValue("rowenable", isEnable, i);
                    setValue("isselect", "0", i);
                }
                // When control is off, the allowed quantity and daybeforeend are locked; when it
                // is on, they stay editable.
                if (!Boolean.parseBoolean(getModel().getValue("iscontrol", i).toString())) {
                    setUnEnable(i, new String[]{"alwoversaleqty"});
                    setUnEnable(i, new String[]{"daybeforeend"});
                }
                // The already-sold and remaining quantities are locked on every row whatever its
                // state.
                setUnEnable(i, new String[]{"oversaledqty"});
                setUnEnable(i, new String[]{"canoversaleqty"});
            }
        }
    }

    /**
     * 计算基本单位数量转换
     *
     * @param value 商品数量
     * @param index 分录行号
     * @return 基本单位数量
     */
    private BigDecimal toBaseQty(BigDecimal value, int index) {
        // Returns null when the row has no item, so callers store null and no exception is raised.
        DynamicObject item = (DynamicObject) getValue("item", index);
        if (item == null) {
            return null;
        }
        DynamicObject baseUnit = (DynamicObject) getValue("baseunitid", index);
        // Missing base unit or unit is passed as id 0. A missing material fails early instead,
        // because conversion needs the material.
        Long baseUnitId = baseUnit != null ? baseUnit.getLong("id") : 0L;
        DynamicObject unit = (DynamicObject) getValue("unit", index);
        Long unitId = unit != null ? unit.getLong("id") : 0L;
        DynamicObject material = (DynamicObject) getValue("material", index);
        Long materialId = material != null ? material.getLong("id") : 0l;
        if (materialId.longValue() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，商品无物料信息，找不到单位换算关系，请检查商品是否正确。", "OverSalePolicyEditPlugin_6", "occ-ocdbd-formplugin"), index + 1));
        }
        // Converts the value using the base unit, the row unit and the material ids read from this
        // row.
        return UnitConvertHelper.calculateNewQty(value, baseUnitId, unitId, materialId, null);
    }

    /**
     * 复制单据
     */
    public void afterCopyData(EventObject e) {
        // Each row of a copied bill has its sold, remaining, allowed and arrived quantities, with
        // their base twins, set to zero, so the copy starts with no amounts carried over.
        DynamicObjectCollection policyEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("policyentity");
        for (DynamicObject policyInfo : policyEntity) {
            policyInfo.set("oversaledqty", BigDecimal.ZERO);
            policyInfo.set("oversaledbaseqty", BigDecimal.ZERO);
            policyInfo.set("canoversaleqty", BigDecimal.ZERO);
            policyInfo.set("canoversalebaseqty", BigDecimal.ZERO);
            policyInfo.set("alwoversaleqty", BigDecimal.ZERO);
            policyInfo.set("alwoversalebaseqty", BigDecimal.ZERO);
            policyInfo.set("arritemqty", BigDecimal.ZERO);
            getView().updateView("policyentity");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cell listener is registered on the policy grid so the two click callbacks below are
        // called.
        EntryGrid policyentity = this.getView().getControl("policyentity");
        policyentity.addCellClickListener(this);
    }

    /**
     * 负卖策略表，点击事件
     */
    public void cellClick(CellClickEvent evt) {

    }

    /**
     * Required by CellClickListener; a double click takes no action.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
