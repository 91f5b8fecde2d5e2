/*
 * Extends the item list for the logged-in channel by rewriting query filters and decorating each
 * page of rows. Any filter on itemchannelstatus becomes an item-id subquery against the channel
 * upload table. A custom data provider marks every fetched row with common-use, attention and
 * channel-status values. The view parameter fromupload equal to "1" switches the list into upload
 * mode: rows are limited to items recorded for the channel, the status filter defaults to "0", and
 * the common-use and attention controls are hidden. Channel upload and download need a login
 * channel, pass its id to the operation and refresh the list on success, while item class setting
 * opens a modal form and refreshes after it returns.
 */
package kd.occ.ocdbd.formplugin.item;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * <p>商品信息单据列表界面-我的商品。</p><br/>
 */
public class MyItemInfoList extends ItemInfoList implements CreateListDataProviderListener {

    /** 本地变量 */
    private static final String FILTERKEY_ALL = "all";                          //全部
    private static final String FILTERKEY_MYCOMMONUSE = "mycommonuse";          //我的常用
    private static final String FILTERKEY_MYATTENTION = "myattention";          //我关注的

    /**
     * These keys serve both as control keys hidden in afterBindData and as operation keys matched
     * in afterDoOperation.
     */
    private static final String BTN_ADDATTENTION = "addattention";              //增加关注
    private static final String BTN_ADDCOMMONUSE = "addcommonuse";              //加入常用
    private static final String BTN_DELETEATTENTION = "deleteattention";        //取消关注
    private static final String BTN_DELETECOMMONUSE = "deletecommonuse";        //取消常用

    /**
     * Runs after the parent has filled the event's filter list, then edits that same list in place
     * rather than replacing it.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();

        // The channel id comes from the login session; zero means no channel, which skips the
        // status rewrite below.
        long channelId = B2BUserHelper.getLoginChannelId();
        if (isFromItemUpload()) {//从商品上传触发时过滤适用范围
            StringBuilder useRangeSQL = new StringBuilder();
            // The subquery selects every item id recorded for this channel in
            // t_ocdbd_itemchannelup, so upload mode lists only those items.
            useRangeSQL.append(" (SELECT FITEMID FROM ").append("t_ocdbd_itemchannelup");
            useRangeSQL.append(" WHERE FCHANNELID = ").append(channelId).append(" )");
            QFilter useRangeFilter = QFilter.sqlExpress("id", "in", useRangeSQL.toString());
            filterList.add(useRangeFilter);

        } else {//否则追加商品默认过滤条件
            filterList.add(ItemBusinessHelper.getDpItemFilter());
        }

        // Any filter on itemchannelstatus, whether at the top level or nested, is turned into an
        // id condition on the channel upload table built by getItemIdUseRangeFilter.
        if (channelId > 0) {
            // Top-level status filters are gathered here and removed only after the loop, because
            // removing from filterList while iterating it would throw
            // ConcurrentModificationException.
            List<QFilter> upStatusFilterList = new ArrayList<>(filterList.size());
            List<QFilter> itemIdFilterList = new ArrayList<>(filterList.size());
            for (QFilter qFilter : filterList) {
                if ("itemchannelstatus".equals(qFilter.getProperty())) {
                    QFilter useRangeFilter = getItemIdUseRangeFilter(channelId, qFilter);
                    if (useRangeFilter != null) {
                        itemIdFilterList.add(useRangeFilter);
                    }

                    upStatusFilterList.add(qFilter);

                } else {
                    // For other filters only their nested conditions are searched; if several
                    // nests are status filters, only the last one is kept.
                    List<QFilter.QFilterNest> filterNests = qFilter.getNests(true);
                    QFilter upStatusFilter = null;
                    for (QFilter.QFilterNest qFilterNest : filterNests) {
                        if ("itemchannelstatus".equals(qFilterNest.getFilter().getProperty())) {
                            upStatusFilter = qFilterNest.getFilter();
                        }
                    }

                    if(upStatusFilter != null){
                        QFilter useRangeFilter = getItemIdUseRangeFilter(channelId, upStatusFilter);
                        itemIdFilterList.add(useRangeFilter);

                        // A nested status filter cannot be dropped from its parent, so it is
                        // rewritten in place to the always-true condition "1" = 1; the parent's
                        // other conditions stay in effect and the added id filter does the
                        // restricting.
                        upStatusFilter.__setCP("=");
                        upStatusFilter.__setProperty("1");
                        upStatusFilter.__setValue(1);
                    }
                }
            }

            if (!upStatusFilterList.isEmpty()) {
                filterList.removeAll(upStatusFilterList);
            }

            // The new id filters are appended after the loop, again so the list is not changed
            // during iteration.
            if (!itemIdFilterList.isEmpty()) {
                filterList.addAll(itemIdFilterList);
            }
        }
    }

    @Override
    public void initialize() {
        // Registering on billlistap makes the list call createListDataProvider below, where the
        // default provider is replaced.
        BillList billList = getControl("billlistap");
        billList.addCreateListDataProviderListener(this);

        super.initialize();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        if (isFromItemUpload()) {
            //获取所有常用过滤项
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            // Lookup lists keep their own defaults; only a plain upload-mode list opens with
            // status "0" preselected.
            if (!listShowParameter.isLookUp()) {
                for (FilterColumn filterColumn : filterColumnList) {
                    if ("itemchannelstatus".equals(filterColumn.getFieldName())) {
                        filterColumn.setDefaultValue("0");
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //从商品上传过来的数据，不显示常用、关注按钮
        boolean isVisible = !isFromItemUpload();
        this.getView().setVisible(isVisible, FILTERKEY_ALL, FILTERKEY_MYCOMMONUSE, FILTERKEY_MYATTENTION,
                BTN_ADDATTENTION, BTN_ADDCOMMONUSE, BTN_DELETEATTENTION, BTN_DELETECOMMONUSE);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        // The subclass keeps the standard paging query and only decorates the returned page,
        // editing the same row objects in place.
        ListDataProvider provider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                
                //填充常用和关注标识
                MyItemInfoList.this.fillData(rows);

                long channelId = B2BUserHelper.getLoginChannelId();
                // fillData runs even without a channel, but channel status is set only when a
                // channel is logged in and the page has rows.
                if (rows.isEmpty() || channelId == 0) {
                    return rows;
                }

                // Rows go to setItemChannelStatus in batches of at most 100000, so each status
                // query gets a bounded id list; a page of 250000 rows gives batches of 100000,
                // 100000 and 50000, the last one flushed after the loop.
                List<DynamicObject> rowDynObjList = new ArrayList<>(100000);
                for (DynamicObject row : rows) {
                    rowDynObjList.add(row);

                    if (rowDynObjList.size() == 100000) {
                        MyItemInfoList.this.setItemChannelStatus(channelId, rowDynObjList);
                        rowDynObjList.clear();
                    }
                }

                if (!rowDynObjList.isEmpty()) {
                    MyItemInfoList.this.setItemChannelStatus(channelId, rowDynObjList);
                }
                return rows;
            }
        };

        //返回自定义ListDataProvider
        e.setListDataProvider(provider);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置我关注的默认选中
        String isFromMainTop = this.getView().getFormShowParameter()
                .getCustomParam("isfrommaintop");
        // Any non-empty isfrommaintop parameter runs the myattention operation before the parent
        // handles the new data.
        if (StringUtils.isNotNull(isFromMainTop)) {
            this.getView().invokeOperation(FILTERKEY_MYATTENTION);
        }

        //调用父类事件
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();

        // Only channel upload and download are checked here; every other key goes straight to the
        // parent.
        switch (operateKey) {
            case "channelupload":
            case "channeldownload":
                long channelId = B2BUserHelper.getLoginChannelId();
                if (channelId == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择当前渠道。", "MyItemInfoList_0", "occ-ocdbd-formplugin", new Object[0])
                    );
                    // Returning before super.beforeDoOperation means the parent never sees the
                    // cancelled operation.
                    e.cancel = true;
                    return;
                }
                // The channel id reaches the operation as the string variable channelid.
                operate.getOption().setVariableValue("channelid", String.valueOf(channelId));
                break;
            default:
                break;
        }

        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        switch (operateKey) {
            case BTN_ADDATTENTION:
            case BTN_DELETEATTENTION:
                //更新我的关注徽标
                B2BUserHelper.setAttentionBadgeInfo(this.getView());
                break;
            case "channelupload":
            case "channeldownload":
                //操作成功后刷新列表
                if (!CommonUtils.isNull(evt.getOperationResult().getSuccessPkIds())) {
                    this.getListView().refresh();
                }

                break;
            case "itemclasssetting"://商品分类设置
                // Successful item ids are handed to the modal form as selectitemids, and the
                // callback tag itemclasssetting is matched again in closedCallBack.
                List<Object> billIdList = evt.getOperationResult().getSuccessPkIds();
                if (!CommonUtils.isNull(billIdList)) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("ocdbd_itemclasssetting");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("selectitemids", billIdList);
                    parameter.setCloseCallBack(new CloseCallBack(this, "itemclasssetting"));

                    this.getView().showForm(parameter);
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        // Both the action id and the returned data must equal itemclasssetting; closing the form
        // any other way shows nothing and does not refresh.
        if ("itemclasssetting".equals(actionId) && "itemclasssetting".equals(evt.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("商品分类设置成功。", "MyItemInfoList_1", "occ-ocdbd-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * <p>填充关注、常用标识。</p>
     *
     * @param rows 数据集合
     */
    protected void fillData(DynamicObjectCollection rows) {
        // Two lookups, one per relation entity, cover the whole page, and each row is then checked
        // against both; isinstall holds the common-use flag and isdelivery the attention flag, so
        // with ids 1, 2, 3 and only 2 in the common-use result, only row 2 gets isinstall true.
        if (rows == null) {
            return;
        }

        //存在的商品ID
        List<Long> itemIds = rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());

        //获取我关注的
        List<Long> attentionIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention",
                "itemid", itemIds);

        //获取我的常用
        List<Long> commonUseIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_commonuse",
                "itemid", itemIds);

        for (DynamicObject data : rows) {
            data.set("isinstall", commonUseIds.contains(data.getLong("id")));
            data.set("isdelivery", attentionIds.contains(data.getLong("id")));
        }
    }

    /**
     * <p>根据渠道上商品状态设置商品的渠道状态。</p>
     *
     * @param channelId      渠道ID
     * @param rowDynObjList  数据集合
     */
    private void setItemChannelStatus(long channelId, List<DynamicObject> rowDynObjList) {
        // One status query covers the whole batch; an item with no entry for the channel, or an
        // empty one, shows "1", while an item mapped to "0" keeps "0".
        List<Long> itemIdList = rowDynObjList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        Map<Long, String> itemStatusMap = ItemBusinessHelper.queryItemChannelStatus(channelId, itemIdList);

        for (DynamicObject rowDynObj: rowDynObjList) {
            String itemStatus = itemStatusMap.get(rowDynObj.getLong("id"));
            itemStatus = StringUtils.isEmpty(itemStatus) ? "1" : itemStatus;
            rowDynObj.set("itemchannelstatus", itemStatus);
        }
    }

    /**
     * <p>判断是否是从商品上传触发的列表。</p>
     *
     * @return 是否是从商品上传触发的列表
     */
    private boolean isFromItemUpload() {
        // Upload mode holds only when fromupload is exactly "1"; any other value, or no parameter,
        // means the normal list.
        String dataTypeStr = CommonUtils.getStringCustomParamValue(this.getView(), "fromupload");

        return "1".equals(dataTypeStr);
    }

    /**
     * <p>商品操作状态为 对应状态 时过滤渠道商品分配数据的商品ID。</p>
     *
     * @param channelId      渠道ID
     * @param upStatusFilter 渠道商品状态过滤项
     * @return 过滤条件
     */
    private QFilter getItemIdUseRangeFilter(long channelId, QFilter upStatusFilter) {
        // The subquery holds items whose status in the channel upload table is "0" for this
        // channel; a requested status "1" keeps items outside it, and "0" keeps items inside it.
        StringBuilder useRangeSQL = new StringBuilder();
        useRangeSQL.append(" (SELECT FITEMID FROM ").append("t_ocdbd_itemchannelup");
        useRangeSQL.append(" WHERE FITEMSTATUS = '").append("0");
        useRangeSQL.append("' AND FCHANNELID = ").append(channelId).append(" )");

        Object statusValue = upStatusFilter.getValue();
        // Unwrapping a one-element ArrayList lets a single chosen status match the string checks
        // below; lists of other sizes fall through to the always-true filter.
        if (statusValue instanceof ArrayList) {
            ArrayList<Object> list = (ArrayList<Object>) statusValue;
            if (list.size() == 1) {
                statusValue = list.get(0);
            }
        }

        // The default is the always-true condition "1" = 1, so any other value, such as both
        // statuses chosen, adds no restriction.
        QFilter useRangeFilter = new QFilter("1", "=", 1);
        if ("1".equals(statusValue)) {
            useRangeFilter = QFilter.sqlExpress("id", "not in", useRangeSQL.toString());

        } else if ("0".equals(statusValue)) {
            useRangeFilter = QFilter.sqlExpress("id", "in", useRangeSQL.toString());
        }

        //将商品状态过滤项的子条件加入
        List<QFilter.QFilterNest> list =upStatusFilter.getNests(true);
        // Conditions nested under the status filter are moved onto the new filter with their own
        // operators, so they are not lost when the status filter is removed or neutralised.
        for (QFilter.QFilterNest qFilterNest: list) {
            useRangeFilter.addFirstNest(qFilterNest.getFilter(), qFilterNest.getOp());
        }

        return useRangeFilter;
    }
}
