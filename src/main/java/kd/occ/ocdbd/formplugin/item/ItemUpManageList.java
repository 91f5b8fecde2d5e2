/*
 * Drives an item list that shows and filters each item's receive status for one chosen sale
 * organization, kept in the page cache under "saleOrg". Filter panel init builds a required
 * single-choice sale org column from the orgs the current user is permitted on and seeds the
 * cache, and the search click updates it. setFilter reads that id to rewrite any itemorgstatus
 * condition into an id subquery and to limit rows to the org's control unit. The replaced data
 * provider fills each fetched page's itemorgstatus for the same org, and orgupload and orgdownload
 * are blocked until an org is cached, then receive it as the "saleorg" variable.
 */
package kd.occ.ocdbd.formplugin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 单品接收-列表插件
 **/

public class ItemUpManageList extends ItemInfoList {

    /**
     * Field name of the custom sale org filter column; the search click handler and the F7 hook
     * recognise the sale org filter by this name.
     */
    private static final String SALEORG_FIELDNAME = "createorg.id";
    /**
     * Page cache key holding the chosen sale org id as a string; every handler in this class reads
     * or writes it.
     */
    private static final String SALEORG = "saleOrg";

    /**
     * Always limits rows to audited, enabled items with goodsbelong 0. When a positive sale org id
     * is cached, each itemorgstatus condition, whether a top level filter or nested inside one, is
     * swapped for a subquery on that org's receive records.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filterList = e.getQFilters();
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        filter.and(new QFilter("goodsbelong", "=", "0"));
        filterList.add(filter);

        //查询销售组织
        long saleOrgId = Convert.toLong(this.getPageCache().get(SALEORG));
        if (saleOrgId > 0) {
            List<QFilter> orgStatusFilterList = new ArrayList(filterList.size());
            List<QFilter> itemIdFilterList = new ArrayList<>(filterList.size());
            for (QFilter qFilter : filterList) {
                // A top level status filter is collected for removal and its subquery replacement
                // queued; the replacement also keeps the filters chained onto the original.
                if ("itemorgstatus".equals(qFilter.getProperty())) {
                    //设置单品使用权限过滤条件
                    QFilter useRangeFilter = this.getItemIdUseRangeFilter(saleOrgId, qFilter);
                    itemIdFilterList.add(useRangeFilter);
                    orgStatusFilterList.add(qFilter);
                    continue;
                }

                // Otherwise the nested conditions are searched; if more than one is an
                // itemorgstatus condition, only the last one found is rewritten.
                List<QFilter.QFilterNest> filterNests = qFilter.getNests(true);
                QFilter orgStatusFilter = null;
                for (QFilter.QFilterNest qFilterNest : filterNests) {
                    if("itemorgstatus".equals(qFilterNest.getFilter().getProperty())) {
                        orgStatusFilter = qFilterNest.getFilter();
                    }
                }

                if(orgStatusFilter != null){
                    //设置单品使用权限过滤条件
                    QFilter useRangeFilter = this.getItemIdUseRangeFilter(saleOrgId, orgStatusFilter);
                    itemIdFilterList.add(useRangeFilter);

                    //原接收状态过滤条件置为恒真
                    orgStatusFilter.__setCP("=");
                    orgStatusFilter.__setProperty("1");
                    orgStatusFilter.__setValue(1);
                }
            }

            //移除原接收状态过滤条件
            if (!orgStatusFilterList.isEmpty()) {
                filterList.removeAll(orgStatusFilterList);
            }

            //接收状态的权限过滤条件
            if (!itemIdFilterList.isEmpty()) {
                filterList.addAll(itemIdFilterList);
            }

            // 获取当前销售组织所属的控制组织ID
            Long cuId = OrgServiceHelper.getCtrlUnitByOrgId(16L, saleOrgId);
            // 商品主档列表过滤
            filterList.add(BaseDataServiceHelper.getBaseDataFilter("ocdbd_iteminfo",cuId));
            this.getPageCache().put("createOrg",String.valueOf(cuId));
        }

        // Called last so the parent works on the already rewritten filter list.
        super.setFilter(e);
    }


    /**
     * 创建ListDataProvider。
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Captured once here; the anonymous provider uses this value for every page it loads.
        final long saleOrgId = Convert.toLong(this.getPageCache().get(SALEORG));
        args.setListDataProvider(new ListDataProvider() {
            // 重载ListDataProvider实现商品作用方式（商品使用权限）对列表栏位的赋值。
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection rowColl = super.getData(startRow, pageSize);
                if (rowColl.isEmpty()) {
                    return rowColl;
                }
                // Rows go to setItemOrgStatus in batches of at most 10000 ids per status query; a
                // page of 25000 rows would give batches of 10000, 10000 and 5000, the last sent
                // after the loop.
                final int maxSize = 10000;
                List<DynamicObject> rowDynObjList = new ArrayList(maxSize);
                for (DynamicObject row : rowColl) {
                    rowDynObjList.add(row);
                    if (rowDynObjList.size() == maxSize) {
                        setItemOrgStatus(saleOrgId, rowDynObjList);
                        rowDynObjList.clear();
                    }
                }

                if (!rowDynObjList.isEmpty()) {
                    setItemOrgStatus(saleOrgId, rowDynObjList);
                }

                // setItemOrgStatus changed the rows in place, so the parent's collection is
                // returned as is.
                return rowColl;
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Without a cached sale org, orgupload and orgdownload are cancelled with a tip and never
        // reach the parent handler.
        if (StringUtils.isEmpty(this.getPageCache().get(SALEORG))
                && Arrays.asList("orgupload", "orgdownload").contains(((FormOperate) e.getSource()).getOperateKey())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "ItemUpManageList_0", "occ-ocdbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "orgupload":
            case "orgdownload":
                // The operation receives the cached sale org id string through the saleorg option
                // variable.
                operate.getOption().setVariableValue("saleorg", this.getPageCache().get(SALEORG));
                break;
        }

        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "orgupload":
            case "orgdownload":
                // The list is refreshed only when at least one item succeeded, so the status
                // column shows the new state.
                if (!CommonUtils.isNull(evt.getOperationResult().getSuccessPkIds())) {
                    this.getListView().refresh();
                }
                break;
        }
    }

    /**
     * 过滤面板初始化事件。
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // 弹窗时不增加销售组织的过滤条件
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode no org column is added and no org is seeded here, so setFilter skips the
        // status rewrite unless an org was cached before.
        if (listShowParameter.isLookUp()) {
            return;
        }
        //销售组织
        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(new LocaleString(ResManager.loadKDString("销售组织", "ItemUpManageList_1", "occ-ocdbd-formplugin", new Object[0])));
        orgColumn.setFieldName(SALEORG_FIELDNAME);
        orgColumn.setMustInput(true);//必录
        orgColumn.setEntityField(false);
        orgColumn.setMulti(false);

        //如果存在，不用再重复添加
        if (filterColumnList.contains(orgColumn)) {
            return;
        }

        List<ComboItem> combos = new ArrayList<>(10);
        List<Long> orgIdList = this.getAllPermSaleOrgIdList();
        // A user with no permitted sale org gets no org column and no cached org, so orgupload and
        // orgdownload stay blocked.
        if (CollectionUtils.isEmpty(orgIdList)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", orgIdList);
        DynamicObjectCollection orgDynColl = QueryServiceHelper.query("bos_org", String.join(",", "id", "name"), filter.toArray());

        // 当前组织没有权限时默认取第一个销售组织
        long defaultOrgId = orgDynColl.get(0).getLong("id");
        for (DynamicObject orgDynObj : orgDynColl) {
            // 销售组织下拉
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(orgDynObj.getString("name")));
            item.setValue(String.valueOf(orgDynObj.getLong("id")));
            combos.add(item);
        }

        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");

        //设置默认值 默认销售组织
        String saleOrg = this.getPageCache().get(SALEORG);
        // A cached org is kept; otherwise the current org is used if it is among the permitted
        // rows, else the first row. With rows 100 and 200 in that order and current org 300, the
        // count is 0 and 100 is cached.
        if (StringUtils.isEmpty(saleOrg)) {
            long currentOrgId = RequestContext.get().getOrgId();

            long count = orgDynColl.stream().filter(m -> m.getLong("id") == currentOrgId).count();
            saleOrg = count == 0 ? String.valueOf(defaultOrgId) : String.valueOf(currentOrgId);
            this.getPageCache().put(SALEORG, saleOrg);
        }
        // The chosen org is also stored as verifyOrg in the page cache.
        this.setVerifyOrg(saleOrg);

        orgColumn.setDefaultValue(saleOrg);
        // Inserted at index 0 so the sale org column comes first in the filter panel.
        filterColumnList.add(0, orgColumn);
    }

    /**
     * 过滤面板搜索按钮点击事件。
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
        if (customFilterList == null) {
            return;
        }

        List<Object> fieldNames;
        for (Map<String, List<Object>> customFilter : customFilterList) {
            fieldNames = customFilter.get("FieldName");
            if (CommonUtils.isNull(fieldNames)) {
                continue;
            }

            // Only the first field name and first value are read, since the column allows a single
            // choice.
            if (SALEORG_FIELDNAME.equals(fieldNames.get(0))) {
                List<Object> orgIds = customFilter.get("Value");
                if (CommonUtils.isNull(orgIds)) {
                    continue;
                }

                String orgId = String.valueOf(orgIds.get(0));
                String currentOrg = this.getPageCache().get(SALEORG);

                //销售组织未改变
                if (orgId.equals(currentOrg)) {
                    // An unchanged org ends the handler at once, leaving the fast filter and the
                    // cache untouched.
                    return;
                }

                // Switching org empties the fast filter values; the new id then replaces the
                // cached one and becomes the verify org.
                filterValues.put("fastfilter", new ArrayList<>());//清除快速过滤条件

                //修改销售组织
                this.getPageCache().remove(SALEORG);
                this.getPageCache().put(SALEORG, orgId);
                this.setVerifyOrg(orgId);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The F7 picker for the sale org filter offers only the user's permitted orgs; with no
        // permitted orgs no restriction is set.
        if (SALEORG_FIELDNAME.equals(fieldName)) {
            List<Long> orgIdList = getAllPermSaleOrgIdList();
            if (!CommonUtils.isNull(orgIdList)) {
                List<QFilter> filterList = new ArrayList<>(1);
                filterList.add(new QFilter("id", "in", orgIdList));
                args.setQfilters(filterList);
            }
        }
    }

    /**
     * Asks the permission service for the orgs the current user is permitted on for
     * ocdbd_iteminfo; the result feeds both the combo items and the F7 restriction.
     */
    private List<Long> getAllPermSaleOrgIdList() {
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserUtil.getCurrUserId(), "03", "occc", "ocdbd_iteminfo", "47150e89000000ac", true);
        return allPermOrgs.getHasPermOrgs();
    }

    /**
     * 设置商品作用方式（商品使用权限）。
     *
     * @param saleOrgId      销售组织ID
     * @param rowDynObjList  列表行数据
     */
    private void setItemOrgStatus(long saleOrgId, List<DynamicObject> rowDynObjList) {
        // One status query covers every id in the batch; an item with no status or an empty one is
        // shown as 0.
        List<Long> itemIdList = rowDynObjList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        Map<Long, String> itemStatusMap = ItemBusinessHelper.queryItemOrgStatus(saleOrgId, itemIdList);
        for (DynamicObject rowDynObj : rowDynObjList) {
            String itemStatus = itemStatusMap.get(rowDynObj.getLong("id"));
            itemStatus = StringUtils.isEmpty(itemStatus) ? "0" : itemStatus;
            rowDynObj.set("itemorgstatus", itemStatus);
        }
    }

    /**
     * 设置销售组织作为校验组织。
     *
     * @param saleOrg 销售组织ID
     */
    private void setVerifyOrg(String saleOrg) {
        // 设置业务组织
        if (!StringUtils.isEmpty(saleOrg)) {
            // An empty id is ignored so an existing verifyOrg is not overwritten.
            this.getPageCache().put("verifyOrg", saleOrg);
        }
    }

    /**
     * 设置单品使用权限过滤条件。
     * @param saleOrgId 销售组织ID
     * @param orgStatusFilter 单品使用权限（需要修改的）过滤条件
     * @return 单品使用权限过滤条件
     */
    private QFilter getItemIdUseRangeFilter(long saleOrgId, QFilter orgStatusFilter) {
        // 单品使用权限
        StringBuilder useRangeSQL = new StringBuilder();
        // For sale org 100 this builds ( SELECT FITEMID FROM t_ocdbd_itemupmanage WHERE
        // FITEMSTATUS = '1' AND FSALEORGID = 100 ), the items that org holds with status 1.
        useRangeSQL.append(" (SELECT FITEMID FROM ").append("t_ocdbd_itemupmanage");
        useRangeSQL.append(" WHERE FITEMSTATUS = '").append("1").append("' AND FSALEORGID = ").append(saleOrgId).append(" )");

        Object statusValue = orgStatusFilter.getValue();
        // A single-element list, as a multi-value filter gives, is unwrapped to its one value; a
        // longer list is left as the list.
        if (orgStatusFilter.getValue() instanceof ArrayList) {
            ArrayList list = (ArrayList) orgStatusFilter.getValue();
            //多字段查询时处理，得到单值
            if(list.size() == 1) {
                statusValue = list.get(0);
            }
        }

        // Any other value, such as a list holding both statuses, keeps this always true filter, so
        // status does not narrow the rows.
        QFilter useRangeFilter = new QFilter("1", "=", 1);
        // 已接收
        if ("1".equals(statusValue)) {
            // Status 1 keeps items found in the subquery; status 0 below keeps those not found.
            useRangeFilter = QFilter.sqlExpress("id", "in", useRangeSQL.toString());
        } else if ("0".equals(statusValue)) { // 未接收
            useRangeFilter = QFilter.sqlExpress("id", "not in", useRangeSQL.toString());
        }

        // Each condition chained onto the original filter is copied onto the replacement with its
        // own and/or operator, so dropping or neutralising the original loses none of them.
        List<QFilter.QFilterNest> list = orgStatusFilter.getNests(true);
        for (QFilter.QFilterNest qFilterNest : list) {
            useRangeFilter.addFirstNest(qFilterNest.getFilter(), qFilterNest.getOp());
        }

        return useRangeFilter;
    }
}
