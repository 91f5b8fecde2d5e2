/*
 * Edits a batch of item price rows in the "pricelist" entry and writes them as ocdbd_item_price
 * records. When the parent list passes a "price" id list, the form loads those records into rows
 * and locks their item and unit. Otherwise it takes the sales org from the "saleorgId" parameter
 * and defaults the currency from that org. F7 pickers for item, unit, price type and item sale
 * attribute are filtered by the header sales org or by the row's item. The save and save-and-audit
 * buttons validate rows, check duplicates in the entry and in stored records, save in one
 * transaction, then refresh the parent list and close.
 */
package kd.occ.ocdbd.formplugin.itemprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.fs.util.StringUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.WebUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * Acts as its own F7 listener, so beforeF7Select receives the picker events for the fields
 * registered in registerListener.
 */
public class ItemPriceEdit extends OcbaseFormPlugin implements BeforeF7SelectListener {

    //价格单
    private static final String PRICE_LIST = "pricelist";

    private static final String TOOL = "toolbarap";

    private static final String ENTRY_TOOL = "entrytoolbar";

    /**
     * Used both as the entry field key and as the stored field name on ocdbd_item_price, so the
     * two must stay the same.
     */
    public static final String MATERIAL_ASSIST= "materialassist";

    public static final String ITEM_SALE_ATTR = "itemsaleattr";
    //生成
    private static final String BAR_GENERATE = "bar_generate";
    //保存
    private static final String BTN_SAVE = "btnsave";
    //保存并审核
    private static final String BTN_AUDIT = "btnaudit";
    //行新增
    private static final String BTN_BAR_ADD = "bar_add";
    //行删除
    private static final String BTN_BAR_DEL = "bar_del";
    //销售价格
    private static final String SALEPRICE = "saleprice";
    //最低限价
    private static final String LOWPRICE = "lowprice";
    //价格状态
    private static final String STATUS = "status";
    //主键
    private static final String ITEMPRICEID = "itempriceid";
    //价格类型
    private static final String PRICETYPE = "pricetype";
    //物料
    private static final String MATERIAL = "material";
    //币别
    private static final String CURRENCY = "currency";
    //销售组织
    private static final String SALEORG = "saleorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为工具栏绑定点击事件监听器，设置为当前插件本身
        addItemClickListeners(ENTRY_TOOL, TOOL, BTN_BAR_DEL);
        // Sends F7 opening for these four fields to beforeF7Select. The salechannel picker is
        // filtered separately in afterBindData.
        addF7Listener(this, "item","unit",PRICETYPE,ITEM_SALE_ATTR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //若存在父界面参数，则设置为父界面行选中的数据
        //否则设置销售组织并默认币别
        List<Object> params = (List<Object>) this.getView().getFormShowParameter().getCustomParam("price");
        if (null != params) {
            //修改
            initList(params);
        } else {
            //新增 自动默认币别
            Object saleorgId = this.getView().getFormShowParameter().getCustomParam("saleorgId");
            this.getModel().setItemValueByID(SALEORG, saleorgId);
            // Runs after the sales org is set, because setCurrency reads the org from the model
            // and does nothing while it is empty.
            this.setCurrency();
        }
        // The material field stays hidden in both modes. It is still copied to new records on save
        // and read to decide whether the assist attribute is editable.
        this.getView().setVisible(false, new String[]{MATERIAL});

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //过滤所售渠道
        List<Long> ids = CUserHelper.getAuthorizedChannelIdList();
        // Limits the sale channel picker to the channels the current user is authorized for.
        QFilter filter = new QFilter("id", "in", ids);
        this.setF7Filter("salechannel", filter);

        List<Object> params = (List<Object>) this.getView().getFormShowParameter().getCustomParam("price");
        // The channel is locked when the user has no authorized channel, or in edit mode, where
        // the channel comes from the loaded records.
        if(ids.size()==0 || null!=params ){
            super.getView().setEnable(false, new String[]{"salechannel"});
        }
        //辅助属性启用控制
        setAllMaterialAuxptyLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The old value of the first change set is kept so that a rejected change can be restored.
        Object oldvalue = e.getChangeSet()[0].getOldValue();
        if (propertyName.length() == 0) {
            return;
        }
        // Row index of the changed cell. The row cases below use it to address the entry row.
        int index = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "item" :
                // Choosing an item fills the row's unit first, then recomputes whether the assist
                // attribute may be edited for that row.
                setBaseUnit(index);
                //是否启用辅助属性
                setMaterialAuxptyLock(index);
                break;
            case "salechannel" :
                if (getF7PKValue("salechannel") == null){
                    this.getModel().setValue("salechannel", oldvalue);
                    this.getView().showTipNotification(ResManager.loadKDString("\u6240\u5c5e\u6e20\u9053\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ItemPriceEdit_0", "occ-ocdbd-formplugin", new Object[0]));
                    return;
                }
                // A valid new channel clears every price row, then the currency is defaulted again
                // from the sales org.
                getModel().deleteEntryData(PRICE_LIST);
                //设置币别
                this.setCurrency();
                break;
            case SALEPRICE :
                // A sale price of zero or below is cleared at once. For example, entering 0 or -5
                // leaves the cell empty.
                if (((BigDecimal) getValue(SALEPRICE, index)).compareTo(BigDecimal.ZERO) <= 0) {
                    this.setValue(SALEPRICE, null, index);
                    return;
                }
                break;
            case CURRENCY :
                // Clearing the currency is undone by writing back the old value and showing a tip.
                DynamicObject propertyValue = getF7Value(propertyName);
                if (propertyValue == null) {
                    this.getModel().setValue(propertyName, oldvalue);
                    String message = ResManager.loadKDString("\u5e01\u522b\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                            "ItemPriceEdit_1", "occ-ocdbd-formplugin", new Object[0]);
                    this.getView().showTipNotification(message);
                    return;
                }

        }

    }

    //设置基本单位
    private void setBaseUnit(int index) {
        // Copies the item's order unit into the row's unit. When the item is cleared the unit is
        // left as it was.
        DynamicObject item = getEntryF7Value(PRICE_LIST, "item", index);
        if (item != null) {
            this.setValue("unit", item.get("orderunit"), index);
        }
    }

    //商品F7控制
    protected void itemF7Select(BeforeF7SelectEvent evt) {
        //销售组织为空时提示并取消选择
        DynamicObject saleOrg = this.getModel().getDataEntity().getDynamicObject(SALEORG);
        // Without a sales org the item list cannot be filtered, so the picker is cancelled with a
        // tip.
        if (saleOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u9500\u552e\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u5148\u9009\u62e9\u9500\u552e\u7ec4\u7ec7\u3002", "ItemPriceEdit_2", "occ-ocdbd-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        long saleOrgId = saleOrg.getLong("id");
        //按销售组织的商品销售控制过滤
        List<QFilter> tbFilters = ItemNSaleControlUtil.getSaleControlItemFilterList(saleOrgId);
        F7Utils.addF7Filter(evt, tbFilters);
    }

    //计量单位过滤F7控制
    protected void unitF7Select(BeforeF7SelectEvent evt) {
        // A unit can only be chosen once the row has an item. Otherwise the picker is cancelled.
        Object itemId = this.getEntryF7PKValue(PRICE_LIST, "item", evt.getRow());
        if (itemId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5546\u54c1\u3002", "ItemPriceEdit_3", "occ-ocdbd-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The row's material may be empty, in which case 0 is passed as the material id to the
        // unit query.
        Object materialId = this.getEntryF7PKValue(PRICE_LIST, MATERIAL, evt.getRow());

        DynamicObject item = this.getF7Value("item",evt.getRow());
        // The item's base unit is the reference unit for the assistant unit lookup.
        Object baseUnitId = item.getDynamicObject("baseunit").getPkValue();
        //1为固定，0为浮动
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId == null ? 0L : Long.valueOf(materialId.toString()), Long.valueOf(baseUnitId.toString()), "1");
        // The picker offers only the unit ids returned by the lookup.
        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
        F7Utils.addF7Filter(evt, fixconFilter);
    }

    //商品＋单位＋辅助属性作为唯一值key
    private String itemAndUnitToString(Object itemId, Object unitId, DynamicObject materialAttr) {
        // Joins item id, unit id and assist attribute with dashes. For example, item 101, unit 7
        // and no assist attribute give "101-7-null". The assist attribute takes part through its
        // string form.
        return itemId + "-" + unitId + '-' + materialAttr;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        // The form expects a list view as its parent, which is notified and refreshed after a
        // successful save.
        ListView list = (ListView)this.getView().getParentView();


        switch (itemKey) {
            case BTN_SAVE :
                // saveList throws KDBizException on any failed check, so the notification, refresh
                // and close run only after a successful save.
                saveList(false);
                //页面提示
                list.showSuccessNotification(ResManager.loadKDString("\u4ef7\u683c\u751f\u6210\u6210\u529f\u3002", "ItemPriceEdit_4", "occ-ocdbd-formplugin", new Object[0]));
                list.refresh();
                this.getView().close();
                break;
            case BTN_AUDIT :
                IDataModel model = this.getModel();
                DynamicObjectCollection prices = model.getEntryEntity(PRICE_LIST);
                // An empty entry is rejected before any row is looked at.
                if (prices.isEmpty()) {//数据校验
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u751f\u6210\u4ef7\u683c\u3002", "ItemPriceEdit_5", "occ-ocdbd-formplugin", new Object[0]));
                } else {
                    //收集销售价格为0的行号
                    StringBuilder zeroPriceRows = new StringBuilder();
                    // Row numbers are reported 1-based. For example, zero prices in the second and
                    // fourth rows give "2,4", and all such rows are listed in one error.
                    int rownum = 0;
                    for (DynamicObject price : prices) {
                        BigDecimal saleprice = (BigDecimal)price.get(SALEPRICE);
                        if (saleprice.compareTo(BigDecimal.ZERO) == 0) {
                            zeroPriceRows.append(zeroPriceRows.length() == 0 ? "" : ",");
                            zeroPriceRows.append(rownum + 1);
                        }

                        rownum ++;
                    }
                    if (!StringUtils.isEmpty(zeroPriceRows.toString())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u8bb0\u5f55\u9500\u552e\u4ef7\u683c\u4e0d\u80fd\u4e3a0\u3002", "ItemPriceEdit_6", "occ-ocdbd-formplugin", new Object[0]), zeroPriceRows.toString()));
                    }
                }
                // Passing true makes saveList store status 1 on every saved record.
                saveList(true);
                list.showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u5e76\u5ba1\u6838\u6210\u529f\u3002", "ItemPriceEdit_7", "occ-ocdbd-formplugin", new Object[0]));
                list.refresh();
                this.getView().close();
        }
    }

    /**
     * Rejects rows that repeat an item, unit and assist attribute combination inside this entry.
     * The error reports the seq of the second occurrence. For example, if rows 1 and 3 match, row
     * 3 is named.
     */
    private void repeatValidate(DynamicObjectCollection prices) {
        Set<String> items = new HashSet<>();
        for (DynamicObject price: prices) {
            // Item and unit are non-null here because saveList runs saveCheck on every row first.
            Object itemId = price.getDynamicObject("item").getPkValue();
            Object unitId = price.getDynamicObject("unit").getPkValue();
            DynamicObject materialAttr = price.getDynamicObject(MATERIAL_ASSIST);
            String itemKey = itemAndUnitToString(itemId, unitId,materialAttr);
            if (items.contains(itemKey)) {
                Object seq = price.get("seq");
                throw new KDBizException(String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u4e0e\u5176\u4ed6\u5185\u5bb9\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u91cd\u65b0\u4fdd\u5b58\u3002", "ItemPriceEdit_8", "occ-ocdbd-formplugin", new Object[0]), seq));
            }
            items.add(itemKey);
        }
    }

    private void saveList(boolean isAudit) {
        IDataModel model = this.getModel();
        // The currency is checked before the rows because it is written into every saved record.
        DynamicObject currency = (DynamicObject)model.getValue(CURRENCY);
        if (currency == null){
            throw new KDBizException(ResManager.loadKDString("\u5e01\u522b\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "ItemPriceEdit_1", "occ-ocdbd-formplugin", new Object[0]));
        }
        DynamicObjectCollection prices = model.getEntryEntity(PRICE_LIST);
        if (prices.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u751f\u6210\u4ef7\u683c\u3002", "ItemPriceEdit_5", "occ-ocdbd-formplugin", new Object[0]));
        }
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        // Every row is validated before anything is written, so one bad row stops the whole save.
        for (DynamicObject price : prices) {
            //商品、价格等数据校验
            saveCheck(price);
        }
        //重复数据校验
        repeatValidate(prices);

        //在事务中保存，异常时回滚
        try (TXHandle txHandle = TX.required()) {
            // Any error inside the transaction marks it for rollback and is rethrown, so no record
            // from this batch stays saved.
            try {
                List<DynamicObject> itemPricelist = new ArrayList<>();
                for (DynamicObject price :prices) {
                    //判断是否已存在
                    sb.setLength(0);
                    sb.append(itemAndUnitToString(price.getDynamicObject("item").getPkValue(), price.getDynamicObject("unit").getPkValue(),
                            price.getDynamicObject(MATERIAL_ASSIST)));
                    if (list != null && list.contains(sb.toString())) {
                        continue;
                    }
                    DynamicObject itemPrice;
                    // A row with a stored id updates only the sale price, sale attribute, low
                    // price and status of that record. Item, unit, material and assist attribute
                    // are left unchanged, which matches their locking in initList.
                    if (!WebUtil.isEmptyId(price.get(ITEMPRICEID))) {
                        itemPrice = BusinessDataServiceHelper.loadSingle(price.get(ITEMPRICEID).toString(), "ocdbd_item_price");
                        itemPrice.set(SALEPRICE, price.get(SALEPRICE));
                        itemPrice.set(ITEM_SALE_ATTR, price.get(ITEM_SALE_ATTR));
                        itemPrice.set(LOWPRICE, price.get(LOWPRICE));
                        // Audit always sets status 1. A plain save keeps the row's own status.
                        itemPrice.set(STATUS, isAudit ? 1 : price.get(STATUS));
                    } else {
                        // A row without an id creates a new record from the row values. The
                        // channel is taken from the owner F7.
                        itemPrice = BusinessDataServiceHelper.newDynamicObject("ocdbd_item_price");
                        itemPrice.set("itemid", price.get("item"));
                        itemPrice.set(SALEPRICE, price.get(SALEPRICE));
                        itemPrice.set(LOWPRICE, price.get(LOWPRICE));
                        itemPrice.set(MATERIAL, price.get(MATERIAL));
                        itemPrice.set(MATERIAL_ASSIST, price.get(MATERIAL_ASSIST));
                        itemPrice.set(ITEM_SALE_ATTR, price.get(ITEM_SALE_ATTR));
                        //设置价格类型
                        itemPrice.set(PRICETYPE, getModel().getValue(PRICETYPE));
                        itemPrice.set(STATUS, isAudit ? 1 : price.get(STATUS));
                        itemPrice.set("unit", price.get("unit"));
                        itemPrice.set("salechannel", this.getOwnerF7PKValue());
                        //设置销售组织
                        itemPrice.set(SALEORG, this.getF7Value(SALEORG));
                    }
                    //设置币别
                    itemPrice.set(CURRENCY, getF7PKValue(CURRENCY));
                    //设置价格类型
                    itemPrice.set(PRICETYPE, this.getF7Value(PRICETYPE));
                    //设置销售组织
                    itemPrice.set(SALEORG, this.getF7Value(SALEORG));
                    //累积数据
                    itemPricelist.add(itemPrice);
                    //累积已保存的数据
                    list.add(sb.toString());
                }
                //校验通过保存
                if (itemPricelist != null && itemPricelist.size() > 0) {
                    // All queued records are saved in one call inside the transaction.
                    SaveServiceHelper.save(itemPricelist.toArray(new DynamicObject[itemPricelist.size()]));
                }
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private void saveCheck(DynamicObject price) {
        // The header currency is one of the fields used in the stored duplicate check below.
        Object currencyId = getF7PKValue(CURRENCY);
        DynamicObject item = (DynamicObject) price.get("item");
        DynamicObject unit = (DynamicObject) price.get("unit");
        //商品、计量单位校验
        BigDecimal saleprice = (BigDecimal) price.get(SALEPRICE);
        BigDecimal lowprice = (BigDecimal) price.get(LOWPRICE);
        Object priceType = getModel().getValue(PRICETYPE);
        DynamicObject materialAssist = (DynamicObject) price.get(MATERIAL_ASSIST);

        if (item == null || unit == null) {
            throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u4e3a\u7a7a\u7684\u5546\u54c1\u6216\u8ba1\u91cf\u5355\u4f4d\u3002", "ItemPriceEdit_9", "occ-ocdbd-formplugin", new Object[0]));
        }

        // A missing or zero sale price fails here. A negative value cannot reach this point
        // through the sale price change handler, which clears it.
        if (saleprice == null || saleprice.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u4e3a\u7a7a\u7684\u9500\u552e\u4ef7\u683c\u3002", "ItemPriceEdit_10", "occ-ocdbd-formplugin", new Object[0]));
        }

        // The low price may not exceed the sale price. For example, sale 10 with low 12 fails and
        // reports the row's seq.
        if (saleprice.compareTo(lowprice) < 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\uff0c\u6700\u4f4e\u9650\u4ef7\u4e0d\u80fd\u9ad8\u4e8e\u9500\u552e\u4ef7\u683c\u3002", "ItemPriceEdit_11", "occ-ocdbd-formplugin", new Object[0]), price.get("seq")));
        }

        // Only new rows are checked against stored records, since an existing row would match its
        // own record. A stored record with the same item, unit, price type, assist attribute,
        // sales org and currency blocks the save. A missing price type or assist attribute is
        // compared as 0.
        if (WebUtil.isEmptyId(price.get(ITEMPRICEID))) {
            QFilter duplicateFilter= new QFilter("itemid", "=", item.getPkValue());
                        duplicateFilter.and(new QFilter("unit", "=", unit.getPkValue()));
                        //价格类型筛选
                        duplicateFilter.and(new QFilter(PRICETYPE, "=", priceType == null ? Long.valueOf(0L) : ((DynamicObject) priceType).getPkValue()));
                        duplicateFilter.and(new QFilter(MATERIAL_ASSIST, "=", materialAssist == null ? Long.valueOf(0L) : materialAssist.getPkValue()));
                        duplicateFilter.and(new QFilter(SALEORG, "=", getF7PKValue(SALEORG)));
                        //币别筛选
                        duplicateFilter.and(new QFilter(CURRENCY, "=", currencyId));
            if (QueryServiceHelper.exists("ocdbd_item_price", duplicateFilter.toArray())) {
                throw new KDBizException(ResManager.loadKDString("\u6709\u91cd\u590d\u6570\u636e\uff0c\u9500\u552e\u7ec4\u7ec7\u3001\u5e01\u522b\u3001\u4ef7\u683c\u7c7b\u578b\u3001\u5546\u54c1\u3001\u8ba1\u91cf\u5355\u4f4d\u3001\u8f85\u52a9\u5c5e\u6027\u7ec4\u5408\u503c\u4e0d\u552f\u4e00\uff0c\u8bf7\u4fee\u6539\u3002", "ItemPriceEdit_12", "occ-ocdbd-formplugin", new Object[0]));
            }
        }

    }

    //加载父界面选中的价格数据
    private void initList(List<Object> ids) {
        //设置按钮可见性
        this.setDisVisible(BAR_GENERATE, BTN_BAR_DEL, BTN_BAR_ADD);
        IDataModel model = this.getModel();
        int i = 0;
        // Loads exactly the records whose ids came from the parent list.
        QFilter filter = QueryUtil.getIdQFilter(ids);
        DynamicObject[] prices = BusinessDataServiceHelper.load("ocdbd_item_price", "id,itemid.id,saleprice,lowprice"
                + ",unit.id,assistattr.id,status,salechannel,currency,"
                + " pricetype,material,materialassist,itemsaleattr,pricetype,saleorg", filter.toArray());

        if (prices.length > 0) {
            //设置salechannel的值
            this.getModel().setValue("salechannel", prices[0].get("salechannel"));
            this.getModel().setValue(CURRENCY, prices[0].get(CURRENCY));
            this.getModel().setValue(PRICETYPE, prices[0].get(PRICETYPE));
            this.getModel().setValue(SALEORG, prices[0].get(SALEORG));
        }
        for (DynamicObject price : prices) {
            // Each record appends one row. The counter i follows the append order, which assumes
            // the entry starts empty.
            model.createNewEntryRow(PRICE_LIST);
            // The header currency is written again for each record, so the last loaded record's
            // currency stays.
            model.setValue(CURRENCY, price.get(CURRENCY));
            // The stored id marks the row as an existing record for saveCheck and saveList.
            model.setValue(ITEMPRICEID, price.get("id").toString(), i);//数据库主键
            model.setValue("item", price.get("itemid.id"), i);//商品
            model.setValue(SALEPRICE, price.get(SALEPRICE), i);//销售价格
            model.setValue(LOWPRICE, price.get(LOWPRICE), i);//最低限价
            model.setValue("unit", price.get("unit.id"), i);
            model.setValue(PRICETYPE, price.get(PRICETYPE), i);
            model.setValue(ITEM_SALE_ATTR, price.get(ITEM_SALE_ATTR), i);
            model.setValue(MATERIAL, price.get(MATERIAL), i);

            model.setValue(MATERIAL_ASSIST, price.get(MATERIAL_ASSIST), i);
            // Item and unit are locked because saveList never writes them back for existing
            // records.
            this.getView().setEnable(false, i, "unit");
            this.getView().setEnable(false, i, "item");
            model.setValue(STATUS, price.get(STATUS), i);//状态

            i++;
        }

    }


    /**
     * Sets the currency to the base currency from the sales org's currency and exchange rate
     * table. The currency is left unchanged when the org is empty or the table is empty.
     */
    public void setCurrency() {// 设置币别
        DynamicObject saleorg = this.getF7Value(SALEORG);
        if (saleorg != null) {
            Object saleOrgId = saleorg.getPkValue();
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long) saleOrgId);
            if (map != null && map.size() > 0) {
                this.getModel().setValue(CURRENCY, map.get("baseCurrencyID"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // F7 fields not listed here open without extra filtering from this plugin.
        String key = evt.getProperty().getName();
        switch (key) {
            case "item" :
                itemF7Select(evt);
                break;
            case "unit" :
                unitF7Select(evt);
                break;
            case PRICETYPE:
                setFilterByOwner(evt, "ocdbd_price_type");
                break;
            case ITEM_SALE_ATTR:
                setFilterByOwner(evt, "ocdbd_item_saleattr");
                break;
        }
    }

    //按销售组织过滤基础资料F7
    private void setFilterByOwner(BeforeF7SelectEvent e, String pagemodelname) {
        // Limits a base data picker to the records the header sales org may use. Without an org
        // the picker is cancelled with a tip.
        List<QFilter> tbFilters = new ArrayList<QFilter>();
        DynamicObject saleorg = this.getModel().getDataEntity().getDynamicObject(SALEORG);
        if (saleorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u9500\u552e\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u5148\u9009\u62e9\u9500\u552e\u7ec4\u7ec7\u3002", "ItemPriceEdit_2", "occ-ocdbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        long createorgId = saleorg.getLong("id");
        // The base data filter is built for the given entity, with the sales org as the using org.
        tbFilters.add(BaseDataServiceHelper.getBaseDataFilter(pagemodelname, createorgId));
        F7Utils.addF7Filter(e, tbFilters);
    }

    /**
     * 对所有分录行进行辅助属性启用控制
     */
    protected void setAllMaterialAuxptyLock(){
        // Applies the assist attribute lock to every existing row, for example rows loaded in edit
        // mode.
        int rowCount = this.getModel().getEntryEntity(PRICE_LIST).getRowCount();
        for (int i = 0; i < rowCount; i++) {
            this.setMaterialAuxptyLock(i);
        }
    }

    /**
     * 物料启用辅助属性时才允许编辑辅助属性
     * @param index 分录行号
     */
    protected void setMaterialAuxptyLock(int index){
        // The assist attribute is disabled first and enabled again only when the row's material
        // has isuseauxpty set. For example, a row with no material keeps it disabled.
        this.setUnEnable(index, new String[]{MATERIAL_ASSIST});
        Object material = this.getValue(MATERIAL, index);
        if (material instanceof DynamicObject
                && ((DynamicObject)material).getBoolean("isuseauxpty")) {
            this.setEnable(index, new String[]{MATERIAL_ASSIST});
        }
    }
}
