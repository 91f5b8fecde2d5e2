package kd.occ.ocdbd.formplugin.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsBelongEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.pagemodel.OcdbdItemInfo;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 商品信息 list plugin
 */
public class ItemInfoList extends AbstractTreeListPlugin {
    private final static String USEORG_FIELDNAME = "useorg.id";
    private final static String IMPORT_FROM_MATERIAL = "importfrommaterial";

    private static final String BUSINESSFILTER = "businessfilter";
    private static final String FILTERKEY_ALL = "all";
    private static final String FILTERKEY_MYCOMMONUSE = "mycommonuse";
    private static final String FILTERKEY_MYATTENTION = "myattention";

    private static final String BTN_ADDATTENTION = "addattention";
    private static final String BTN_ADDCOMMONUSE = "addcommonuse";
    private static final String BTN_DELETEATTENTION = "deleteattention";
    private static final String BTN_DELETECOMMONUSE = "deletecommonuse";

    /**
     * Page cache key holding the use org id as a decimal string; it is parsed with Long.parseLong
     * where used.
     */
    private static final String CREATEORG = "createOrg";
    /**
     * 界面过滤
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 列表过滤
        setCustomQfilters(e);
        addItemF7Filter(e);
        String customfilterSer = getPageCache().get("customfilter");
        if (customfilterSer == null) {
            return;
        }
        // Only the first filter whose first field name is the use-org field clears a cache, using
        // its first value; the loop then stops.
        List<Map<String, List<Object>>> customFilterList = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);
        for (Map<String, List<Object>> customFilter : customFilterList) {
            List<Object> fieldNames = customFilter.get("FieldName");
            if (CommonUtils.isNull(fieldNames)) {
                continue;
            }
            if (USEORG_FIELDNAME.equals(fieldNames.get(0))) {
                List<Object> orgIds = customFilter.get("Value");
                if (orgIds != null && orgIds.get(0) != null) {
                    clearCtrlCache(orgIds.get(0));
                }
                break;
            }
        }
    }

    private void addItemF7Filter(SetFilterEvent evt) {
        // F7选择商品信息时，无法通过简单的过滤方式(customQFilters)过滤的商品条件
        ListShowParameter param =
                (ListShowParameter) this.getView().getFormShowParameter();
        // Extra F7 filtering applies only when the caller passed the control object as a JSON
        // object; any other type or no parameter skips it.
        Object paramObj = param.getCustomParam("itemsalecontrolvo");
        if (paramObj instanceof JSONObject) {
            ItemSaleControlVO saleControlVO = JSONObject.parseObject(paramObj.toString(),
                    ItemSaleControlVO.class);
            QFilter initFilter = null;
            List<QFilter> filterList = evt.getQFilters();
            if (!CommonUtils.isNull(filterList)) {
                // The result of and() is ignored, so this relies on and() extending the first
                // filter object in place; that object is still element 0 of the event's list.
                int size = filterList.size();
                initFilter = filterList.get(0);
                for (int i = 1; i < size; i++) {
                    initFilter.and(filterList.get(i));
                }
            }
            List<QFilter> allQFilterList = F7Utils.getItemF7Filter(saleControlVO,
                    5000, initFilter);
            if (!CommonUtils.isNull(allQFilterList)) {
                // The extra filters are appended next to the originals, so the list holds both the
                // original filters and the ones derived from the folded filter.
                evt.getQFilters().addAll(allQFilterList);
            }
        }
    }

    private void setCustomQfilters(SetFilterEvent e) {
        // The key is written by afterDoOperation; null means no business filter was picked yet,
        // and "all" or unknown keys add nothing.
        String filterKey = getView().getPageCache().get(BUSINESSFILTER);
        if (filterKey == null) {
            return;
        }
        List<QFilter> customFilters = e.getCustomQFilters();
        switch (filterKey) {
            case FILTERKEY_ALL:
                // 查询全部
                break;
            case FILTERKEY_MYATTENTION:
                customFilters.add(new QFilter("id", "in", ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid")));
                break;
            case FILTERKEY_MYCOMMONUSE:
                customFilters.add(new QFilter("id", "in",
                        ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_commonuse", "itemid")));
                break;
            default:
                break;
        }
    }

    /**
     * 操作前
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Without a use org in the page cache only the import operation is blocked; every other
        // operation passes unchecked.
        if (StringUtils.isEmpty(getPageCache().get(CREATEORG))) {
            if (IMPORT_FROM_MATERIAL.equalsIgnoreCase(((FormOperate) e.getSource()).getOperateKey())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织", "ItemInfoList_2", "occ-ocdbd-formplugin", new Object[0]));
                e.setCancel(true);
            }
            return;
        }
        FormOperate op = (FormOperate) e.getSource();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        if (IMPORT_FROM_MATERIAL.equalsIgnoreCase(op.getOperateKey())) {
            long useOrgId = Long.parseLong(getPageCache().get(CREATEORG));
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
            String appNumber = this.getView().getFormShowParameter().getAppId();
            //应用
            String appid = null;
            // The app id comes from the app number; if that lookup throws, the entity's own app id
            // is used, and a blank app number leaves it null.
            if (!StringUtils.isBlank(appNumber)) {
                try {
                    appid = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    appid = met.getAppId();
                }
            }
            int checkPermission = PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(), "DIM_ORG", useOrgId, appid,
                    entity, "47156aff000000ac");
            // Any result other than 1 is treated as no permission and cancels the import.
            if (checkPermission != 1) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("没有当前组织下的操作权限，禁止操作",
                        "ItemInfoList_0", "occ-ocdbd-formplugin", new Object[0]));
                return;
            }

            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
            if (createOrgs.isEmpty()) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("找不到有权创建", "ItemInfoList_1", "occ-ocdbd-formplugin", new Object[0]));
            } else if (getPageCache().get(CREATEORG) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织", "ItemInfoList_2", "occ-ocdbd-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                // The import is cancelled when the use org is not among the orgs allowed to create
                // this entity.
                if (!createOrgs.contains(useOrgId) && !CommonUtils.isNull(createOrgs)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据", "ItemInfoList_3", "occ-ocdbd-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 操作后
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Selected ids are read once before the switch; the batch cases use the operation's
        // successful ids instead.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case ItemInfoList.IMPORT_FROM_MATERIAL:
                showImportFromMaterialPage();
                break;
            case "batchgroup":
                showBatchEditForm(evt.getOperationResult().getSuccessPkIds(), true);
                break;
            case "batchedit":
                showBatchEditForm(evt.getOperationResult().getSuccessPkIds(), false);
                break;
            case FILTERKEY_ALL:
            case FILTERKEY_MYATTENTION:
            case FILTERKEY_MYCOMMONUSE:
                // The key is stored before the refresh so that setFilter reads the new choice.
                this.getView().getPageCache().put(BUSINESSFILTER, operateKey);
                billList.refresh();
                break;
            case BTN_ADDATTENTION: {
                // With no selection nothing is saved and no notification is shown.
                if (ids == null || ids.length == 0) {
                    break;
                }
                ItemBusinessHelper.saveItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_attention", "itemid");
                this.getView().showSuccessNotification(ResManager.loadKDString("加入关注成功。", "ItemInfoList_5", "occ-ocdbd-formplugin", new Object[0]));
                billList.refresh();
                break;
            }
            case BTN_ADDCOMMONUSE:
                if (ids == null || ids.length == 0) {
                    break;
                }
                ItemBusinessHelper.saveItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_commonuse", "itemid");
                this.getView().showSuccessNotification(ResManager.loadKDString("加入常用成功。", "ItemInfoList_6", "occ-ocdbd-formplugin", new Object[0]));
                billList.refresh();
                break;
            case BTN_DELETEATTENTION:
                if (ids == null || ids.length == 0) {
                    break;
                }
                ItemBusinessHelper.deleteItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_attention", "itemid");
                this.getView().showSuccessNotification(ResManager.loadKDString("删除关注成功。", "ItemInfoList_7", "occ-ocdbd-formplugin", new Object[0]));
                billList.refresh();
                break;
            case BTN_DELETECOMMONUSE:
                if (ids == null || ids.length == 0) {
                    break;
                }
                ItemBusinessHelper.deleteItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_commonuse", "itemid");
                this.getView().showSuccessNotification(ResManager.loadKDString("删除常用成功。", "ItemInfoList_8", "occ-ocdbd-formplugin", new Object[0]));
                billList.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * closeCallBack - 弹框关闭回调事件
     *
     * @param evt 关闭参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        switch (key) {
            case ItemInfoList.IMPORT_FROM_MATERIAL: {
                // Empty or null return data ends here without refreshing the list.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (CommonUtils.isNull(rows)) {
                    return;
                }
                List<Object> ids = rows.stream()
                        .map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList());
                this.importItemFromMaterial(ids);
                BillList billList = getView().getControl("billlistap");
                billList.refresh();
                break;
            }
            case "batchgroup":
                // Null return data means the dialog closed without a result, so no message and no
                // refresh.
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ItemInfoList_9", "occ-ocdbd-formplugin", new Object[0]));
                    BillList billList = this.getView().getControl("billlistap");
                    billList.refresh();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Object currNodeId = this.getTreeModel().getCurrentNodeId();
        // A null node counts as "0"; the class is passed to the bill form only for a real node
        // other than the root.
        currNodeId = (currNodeId != null) ? currNodeId.toString() : "0";
        if (!"0".equals(currNodeId) && currNodeId.toString().compareTo(getTreeModel().getRoot().getId()) != 0) {
            e.getParameter().setCustomParam("current_itemclass", getTreeModel().getCurrentNodeId());
        }
    }

    protected IListView getListView() {
        IFormView formview = this.getView();
        return (IListView) formview;
    }

    private void showImportFromMaterialPage() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_material", true, 0, true);
        parameter.setCloseCallBack(new CloseCallBack(this, IMPORT_FROM_MATERIAL));

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // 过滤掉已经生成了商品信息的物料
        Set<Object> existBdMaterialIds = QueryUtil.querySingleCol(
                "ocdbd_iteminfo",
                "material.id",
                new QFilter("material.id", ">", 0L)
                        .toArray());
        if (!existBdMaterialIds.isEmpty()) {
            listFilterParameter.getQFilters()
                    .add(new QFilter("id", "not in", existBdMaterialIds));
        }
        // 只能选择当前使用组织下的物料
        listFilterParameter.getQFilters()
                .add(BaseDataServiceHelper.getBaseDataFilter("bd_material", Long.parseLong(getPageCache().get(CREATEORG))));

        // 只能选择审核状态的数据
        listFilterParameter.getQFilters()
                .add(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        // 只能选择启用状态的数据
        listFilterParameter.getQFilters()
                .add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));

        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    private void importItemFromMaterial(List<Object> materialIds) {
        // An empty list does nothing and shows no message.
        if (!CollectionUtils.isEmpty(materialIds)) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", materialIds)};
            List<String> selectFields = this.getSelectFields();
            DynamicObjectCollection materialDynObjColl = QueryServiceHelper.query("bd_material",
                    selectFields.stream().collect(Collectors.joining(",")), filters);
            long createOrgId = Long.parseLong(getPageCache().get(CREATEORG));
            DynamicObjectCollection materialStockObjs = QueryServiceHelper.query("bd_materialinventoryinfo",
                    String.join(",", "masterid", "inventoryunit", "enablelot", "enableserial"),
                    new QFilter[]{new QFilter("masterid", "in", materialIds)});
            // A material can have several inventory rows; only the first one in each group is used
            // below.
            Map<Object, List<DynamicObject>> materialStockObjMap = materialStockObjs.stream()
                    .collect(Collectors.groupingBy(materialStockObj -> materialStockObj.get("masterid")));
            DynamicObjectCollection materialSaleObjs = QueryServiceHelper.query("bd_materialsalinfo",
                    String.join(",", "masterid", "salesunit"),
                    new QFilter[]{new QFilter("masterid", "in", materialIds)});
            Map<Object, List<DynamicObject>> materialSaleObjMap = materialSaleObjs.stream()
                    .collect(Collectors.groupingBy(materialSaleObj -> materialSaleObj.get("masterid")));
            String defaultCtrlStrgy = this.getDefaultCtrlStrgy(createOrgId);
            Date createDate = TimeServiceHelper.now();
            long creatorId = UserUtil.getCurrUserId();

            // 选中的分类/物料分组
            long itemClassId = 0;
            // A null node is treated as "0"; "0" or the root id leaves itemClassId at 0, so the
            // class query below matches nothing unless a class with id 0 exists.
            final String currNodeIdStr = (getTreeModel().getCurrentNodeId() != null) ? getTreeModel().getCurrentNodeId().toString() : "0";
            if (!"0".equals(currNodeIdStr) && currNodeIdStr.compareTo(getTreeModel().getRoot().getId()) != 0) {
                itemClassId = Long.parseLong(currNodeIdStr);
            }
            DynamicObject itemClassDynObj = QueryServiceHelper.queryOne("mdr_item_class",
                    String.join(",", "id", "standard"),
                    new QFilter("id", "=", itemClassId).toArray());
            DynamicObjectCollection materialGroupColl = QueryServiceHelper.query("bd_materialgroupdetail",
                    "material,group",
                    new QFilter("material", "in", materialIds).toArray());
            // Maps each material id to the set of its group ids; a material with no group row has
            // no key here.
            Map<Long, Set<Long>> materialGroupSetMap = materialGroupColl.stream()
                    .collect(Collectors.groupingBy(r -> r.getLong("material"), Collectors.mapping(r -> r.getLong("group"), Collectors.toSet())));
            Set<Long> materialGroupIdList = materialGroupColl.stream()
                    .map(r -> r.getLong("group"))
                    .collect(Collectors.toSet());
            DynamicObjectCollection materialClassCol = QueryServiceHelper.query("mdr_item_class",
                    String.join(",", "id", "materialclassid", "standard"),
                    new QFilter("materialclassid", "in", materialGroupIdList).toArray());
            // Item classes are looked up by the material group they mirror; one group can map to
            // several classes under different standards.
            Map<Long, List<DynamicObject>> materialToItemClassListMap = materialClassCol.stream()
                    .collect(Collectors.groupingBy(r -> r.getLong("materialclassid"), Collectors.toList()));

            // Each material becomes one new goods record whose create org and org are both the
            // current use org.
            List<DynamicObject> itemDynObjList = materialDynObjColl.stream().map(material -> {
                DynamicObject itemDynObj = BusinessDataServiceHelper.newDynamicObject("ocdbd_iteminfo");
                itemDynObj.set("createorg_id", createOrgId);
                itemDynObj.set("org_id", createOrgId);
                itemDynObj.set("ctrlstrategy", defaultCtrlStrgy);
                itemDynObj.set("creator_id", creatorId);
                itemDynObj.set("createtime", createDate);
                Object materialId = material.get("id");
                // Without inventory info, lot and serial flags keep their defaults and the stock
                // unit falls back to the base unit.
                if (materialStockObjMap.containsKey(materialId)) {
                    DynamicObject materialStockObj = materialStockObjMap.get(materialId).get(0);
                    itemDynObj.set("enablelot", materialStockObj.get("enablelot"));
                    itemDynObj.set("enableserial", materialStockObj.get("enableserial"));
                    itemDynObj.set("stockunit_id", materialStockObj.getString("inventoryunit"));
                } else {
                    itemDynObj.set("stockunit_id", material.get("baseunit"));
                }
                if (materialSaleObjMap.containsKey(materialId)) {
                    DynamicObject materialSaleObj = materialSaleObjMap.get(materialId).get(0);
                    itemDynObj.set("saleunit_id", materialSaleObj.get("salesunit"));
                } else {
                    itemDynObj.set("saleunit_id", material.get("baseunit"));
                }
                // Must run after stockunit_id, saleunit_id and enableserial are set above, because
                // it copies saleunit_id into the order and retail units and reads enableserial to
                // decide the serial unit.
                setItemDynObj(itemDynObj, material, materialGroupSetMap, materialToItemClassListMap, itemClassDynObj);
                return itemDynObj;
            }).collect(Collectors.toList());
            // Referenced objects are loaded using the first element's type, so this is skipped for
            // an empty list.
            if (!CommonUtils.isNull(itemDynObjList)) {
                BusinessDataServiceHelper.loadRefence(itemDynObjList.toArray(),
                        itemDynObjList.get(0).getDataEntityType());
            }
            OperationResult operationResult = SaveServiceHelper.saveOperate(
                    "ocdbd_iteminfo",
                    itemDynObjList.toArray(new DynamicObject[itemDynObjList.size()]),
                    OperateOption.create());
            // On failure the operation result is shown instead of the success message.
            if (operationResult.isSuccess()) {
                this.getView().showMessage(ResManager.loadKDString("导入物料生成商品信息成功", "ItemInfoList_4", "occ-ocdbd-formplugin", new Object[0]));
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    private void setItemDynObj(DynamicObject itemDynObj,
                               DynamicObject materialDynObj,
                               Map<Long, Set<Long>> materialGroupSetMap,
                               Map<Long, List<DynamicObject>> materialToItemClassListMap,
                               DynamicObject itemClassDynObj) {
        itemDynObj.set("material_id", materialDynObj.get("id"));
        itemDynObj.set("number", materialDynObj.get("number"));
        itemDynObj.set("name", materialDynObj.get("name"));
        itemDynObj.set("modelnum", materialDynObj.get("modelnum"));
        // 单位
        // 基本
        itemDynObj.set("baseunit_id", materialDynObj.get("baseunit"));
        // 辅助
        itemDynObj.set("assistunit_id", materialDynObj.get("auxptyunit"));
        itemDynObj.set("conversionfor", getItemUnitconvertdir(materialDynObj.getString("unitconvertdir")));
        // Reads the flag copied from inventory info, so the serial unit is set only for materials
        // with an inventory row that enables serials.
        if (itemDynObj.getBoolean("enableserial")) {
            itemDynObj.set("serialunit_id", materialDynObj.get("baseunit"));
        }
        itemDynObj.set("onlyoutandinrequest", materialDynObj.get("isoutputrequest"));

        // Order unit follows the sale unit chosen above, which is the base unit when there is no
        // sales info.
        itemDynObj.set("orderunit_id", itemDynObj.get("saleunit_id"));
        // 零售单位
        itemDynObj.set("retailunit_id", itemDynObj.get("saleunit_id"));
        // 单据状态
        itemDynObj.set("status", StatusEnum.DRAFT.getValue());
        // 启用状态
        itemDynObj.set("enable", EnableStatusEnum.ENABLE.getValue());
        // 商品属性
        itemDynObj.set("goodsbelong", GoodsBelongEnum.INNER.getValue());
        // 商品类型
        itemDynObj.set("itemtypeid_id", GoodsTypeEnum.NORMALGOODS.getValue());
        // 重量单位
        itemDynObj.set("weightunit_id", materialDynObj.getLong("weightunit"));
        // 毛重
        itemDynObj.set("grossweight", materialDynObj.get("grossweight"));
        // 净重
        itemDynObj.set("netweight", materialDynObj.get("netweight"));

        itemDynObj.set("lengthunit_id", materialDynObj.getLong("lengthunit"));
        itemDynObj.set("length", materialDynObj.get("length"));
        itemDynObj.set("width", materialDynObj.get("width"));
        itemDynObj.set("height", materialDynObj.get("height"));
        itemDynObj.set("volumnunit_id", materialDynObj.getLong("volumnunit"));
        itemDynObj.set("volume", materialDynObj.get("volume"));

        itemDynObj.set("operationmodel", "1");
        itemDynObj.set("itemstatus", "0");

        // 复制物料分组里所有的分类标准/分组到商品信息里
        Set<Long> materialGroupIdSet = materialGroupSetMap.get(materialDynObj.getLong("id"));
        boolean isExistStandard = false;
        if (!CollectionUtils.isEmpty(materialGroupIdSet)) {
            for (Long materialGroupId : materialGroupIdSet) {
                List<DynamicObject> materialClassList = materialToItemClassListMap.get(materialGroupId);
                if (!CollectionUtils.isEmpty(materialClassList)) {
                    for (DynamicObject itemClassDObj : materialClassList) {
                        long itemClassStandardId = itemClassDObj.getLong("standard");
                        long itemClassId = itemClassDObj.getLong("id");
                        // Only classes with a positive standard id and class id become entry rows.
                        if (itemClassStandardId > 0 && itemClassId > 0) {
                            DynamicObject itemClassEntry = itemDynObj.getDynamicObjectCollection("itemclassentity").addNew();
                            DynamicObjectUtils.setDynamicObjectLPkValue(itemClassEntry, "classstandardid", itemClassStandardId);
                            DynamicObjectUtils.setDynamicObjectLPkValue(itemClassEntry, "goodsclasssid", itemClassId);
                        }
                        // Once any mapped class shares the standard of the class selected in the
                        // tree, the flag stays true for the rest of the loops.
                        isExistStandard = isExistStandard ? isExistStandard : (itemClassStandardId == DynamicObjectUtils.getPkValue(itemClassDynObj, "standard"));
                    }
                }
            }
        }

        // 选中的分类/物料分组
        Object currNodeId = this.getTreeModel().getCurrentNodeId();
        String currNodeIdStr = (currNodeId != null) ? currNodeId.toString() : "0";
        // The class selected in the tree is added only when no class taken from the material
        // groups already uses its standard, and only when a real node other than the root is
        // selected.
        if (!isExistStandard && itemClassDynObj != null && !"0".equals(currNodeIdStr) && currNodeIdStr.compareTo(getTreeModel().getRoot().getId()) != 0) {
            DynamicObjectCollection itemClassEntryColl = itemDynObj.getDynamicObjectCollection("itemclassentity");
            DynamicObject itemClassEntryDynObj = new DynamicObject(itemClassEntryColl.getDynamicObjectType());
            itemClassEntryDynObj.set("classstandardid_id", itemClassDynObj.getLong("standard"));
            itemClassEntryDynObj.set("goodsclasssid_id", itemClassDynObj.getLong("id"));
            itemClassEntryColl.add(itemClassEntryDynObj);
        }
    }

    /**
     * 获取控制策略
     *
     * @param createOrgId
     * @return
     */
    private String getDefaultCtrlStrgy(long createOrgId) {
        // The strategy may be a comma-separated list; with more than one part the first non-empty
        // part wins, e.g. ",5," gives "5". A single value, null or empty is returned unchanged.
        String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("ocdbd_iteminfo", String.valueOf(createOrgId));
        if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
            String[] ctrlStrgys = ctrlStrgy.split(",");
            if (ctrlStrgys.length > 1) {
                for (String ctr : ctrlStrgys) {
                    if (StringUtils.isNotEmpty(ctr)) {
                        ctrlStrgy = ctr;
                        break;
                    }
                }
            }
        }
        return ctrlStrgy;
    }

    /**
     * 获取查询字段
     *
     * @return
     */
    private List<String> getSelectFields() {
        // Capacity matches the 21 fields listed; any field setItemDynObj reads from the material
        // must be added here.
        List<String> selectFields = new ArrayList<>(21);
        // 物料ID
        selectFields.add("id");
        // 物料名称
        selectFields.add("name");
        // 物料编码
        selectFields.add("number");
        // 规格与型号
        selectFields.add("modelnum");
        // 基本单位
        selectFields.add("baseunit");
        // 使用辅助属性
        selectFields.add("isuseauxpty");
        // 启用批号
        selectFields.add("enablelot");
        // 启用序列号
        selectFields.add("enableserial");
        // 序列号单位
        selectFields.add("serialmu");
        // 仅出入库时确定
        selectFields.add("isoutputrequest");
        // 单位换算方向
        selectFields.add("unitconvertdir");
        // 辅助单位
        selectFields.add("auxptyunit");

        // 重量单位
        selectFields.add("weightunit");
        // 毛重
        selectFields.add("grossweight");
        // 净重
        selectFields.add("netweight");
        // 长度单位
        selectFields.add("lengthunit");
        // 长
        selectFields.add("length");
        // 宽
        selectFields.add("width");
        // 高
        selectFields.add("height");
        // 体积单位
        selectFields.add("volumnunit");
        // 体积
        selectFields.add("volume");
        return selectFields;
    }

    /**
     * 物料和商品信息单位换算方向转换
     *
     * @param materialUnitconvertdir
     * @return
     */
    private String getItemUnitconvertdir(String materialUnitconvertdir) {
        // Maps A to B, B to C, C to A and D to D; any other value gives A. A null argument throws
        // NullPointerException at the switch.
        String itemUnitconvertdir = "A";
        switch (materialUnitconvertdir) {
            case "A":
                itemUnitconvertdir = "B";
                break;
            case "B":
                itemUnitconvertdir = "C";
                break;
            case "C":
                itemUnitconvertdir = "A";
                break;
            case "D":
                itemUnitconvertdir = "D";
                break;
            default:
                break;
        }
        return itemUnitconvertdir;
    }

    /**
     * 清除缓存
     *
     * @param orgId
     */
    private void clearCtrlCache(Object orgId) {
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String entityID = getEntityNumber();
        // The key is the form id directly followed by the org id, e.g. "ocdbd_iteminfo" and 100
        // give "ocdbd_iteminfo100".
        String key = entityID + orgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
    }

    private String getEntityNumber() {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        return listShowParameter.getBillFormId();
    }

    /**
     * 校验并显示商品信息批量编辑form
     * <p>校验逻辑：1、选择的商品信息必须是同一创建组织；2、选择的商品信息创建组织必须和当前业务组织一致</p>
     *
     * @param itemIdList    待校验的商品信息ID集合
     * @param isEditItemClass 是否是添加分类，true: 添加分类，false: 商品信息批量编辑
     */
    private void showBatchEditForm(List<Object> itemIdList, boolean isEditItemClass) {
        // Null or empty ids end here with no message.
        if (CommonUtils.isNull(itemIdList)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", itemIdList);
        String selectProperties = String.join(",", "createorg", "orderunit", OcdbdItemInfo.Q_EF_classstandardid,
                OcdbdItemInfo.Q_EF_goodsclasssid, "itemtypeid");
        DynamicObjectCollection itemInfoDynObjColl = QueryServiceHelper.query("ocdbd_iteminfo",
                selectProperties, idFilter.toArray());
        // Validation failures show their own notification, so this simply returns.
        if (!isVerifyBatchEdit(itemInfoDynObjColl)) {
            return;
        }

        if (isEditItemClass) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("entity", "ocdbd_iteminfo");
            params.put("dataIdList", itemIdList);
            params.put("createOrgId", getPageCache().get(CREATEORG));
            // The standard currently picked on this list is passed to the group tree form.
            params.put("standardId", this.getModel().getValue(GroupClassStandardList.PROP_STANDARDLST));
            // 分组树新增窗口
            FormShowParameter fsp = this.getShowDynamicForm("ocdbd_grouptree", params,
                    ShowType.Modal, ResManager.loadKDString("商品分类", "ItemInfoList_10", "occ-ocdbd-formplugin", new Object[0]));
            fsp.setCloseCallBack(new CloseCallBack(this, "batchgroup"));
            this.getView().showForm(fsp);
        } else {
            this.showItemInfoBatchEdit(itemIdList, itemInfoDynObjColl);
        }
    }

    /**
     * 显示商品信息批量编辑页面
     *
     * @param itemIdList         商品信息ID集合
     * @param itemInfoDynObjColl 商品信息集合
     */
    private void showItemInfoBatchEdit(List<Object> itemIdList, DynamicObjectCollection itemInfoDynObjColl) {
        // 查询商品信息获取辅助信息
        Map<String, Object> params = new HashMap<>(4);
        params.put("itemIdList", itemIdList);
        Set<Long> orderUnitIdList = new HashSet<>(30);
        Set<Long> goodsClasssIdList = new HashSet<>(30);
        Set<Long> itemTypeIdList = new HashSet<>(30);
        // The query includes entry fields, so one item can yield several rows; the sets collapse
        // the repeated ids.
        for (DynamicObject itemInfoDynObj : itemInfoDynObjColl) {
            long orderUnitId = itemInfoDynObj.getLong("orderunit");
            if (orderUnitId > 0) {
                orderUnitIdList.add(orderUnitId);
            }
            long classStandardId = itemInfoDynObj.getLong(OcdbdItemInfo.Q_EF_classstandardid);
            // Only class ids under the standard with id 1 are collected.
            if (classStandardId == 1) {
                long goodsClasssId = itemInfoDynObj.getLong(OcdbdItemInfo.Q_EF_goodsclasssid);
                if (goodsClasssId > 0) {
                    goodsClasssIdList.add(goodsClasssId);
                }
            }
            long itemTypeId = itemInfoDynObj.getLong("itemtypeid");
            if (itemTypeId > 0) {
                itemTypeIdList.add(itemTypeId);
            }
        }
        params.put("orderUnitIdList", orderUnitIdList);
        params.put("goodsClasssIdList", goodsClasssIdList);
        params.put("itemTypeIdList", itemTypeIdList);
        this.getView().showForm(this.getShowDynamicForm("ocdbd_iteminfo_batchedit",
                params, ShowType.Modal, null));
    }

    /**
     * 校验是否是符合批量编辑操作
     *
     * @param dynObjColl 待校验的商品信息
     * @return true：校验通过 false：校验不通过
     */
    private boolean isVerifyBatchEdit(DynamicObjectCollection dynObjColl) {
        // 校验组织是否一致
        Set<Long> createorgs = new HashSet<>(dynObjColl.size());
        for (DynamicObject dynObj : dynObjColl) {
            long createorgId = dynObj.getLong("createorg");
            createorgs.add(createorgId);
        }
        // Example: create orgs {100, 200} fail here; {100} with a use org of "100" passes both
        // checks.
        if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选商品信息的创建组织必须保持一致。", "ItemInfoList_11", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        String useOrg = getPageCache().get(CREATEORG);
        // An empty selection leaves the set empty and fails here with the org message.
        if (StringUtils.isEmpty(useOrg) || !createorgs.contains(Long.valueOf(useOrg))) {
            this.getView().showTipNotification(ResManager.loadKDString("所选商品信息的创建组织和当前业务组织必须保持一致。", "ItemInfoList_12", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取动态FormShowParameter
     *
     * @param formId   form id
     * @param params   参数信息
     * @param showType 显示类型
     * @param caption  标题
     * @return
     */
    private FormShowParameter getShowDynamicForm(String formId, Map<String, Object> params,
                                                 ShowType showType, String caption) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        // A null or empty caption and null params are left unset rather than overwriting defaults.
        if (StringUtils.isNotEmpty(caption)) {
            fsp.setCaption(caption);
        }
        if (params != null) {
            fsp.setCustomParams(params);
        }
        return fsp;
    }
}
