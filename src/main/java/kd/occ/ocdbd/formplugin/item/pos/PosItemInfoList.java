/*
 * Item picker list for point of sale: it shows no rows until the user runs a search with quick
 * filters, and it checks chosen items before they are returned. Store, user, department and a
 * range-control flag are read from the view's custom parameters in initialize. The OK button, a
 * row double-click and a click on the number link each check that the item's material is among
 * those PosItemUtil.getPosMaterial returns. When range control is on, they also check that the
 * item is within MemberScopeHelper.getItemScopes for that store, user and department. A failing
 * check shows a tip and cancels the event.
 */
package kd.occ.ocdbd.formplugin.item.pos;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.business.helper.channeluser.MemberScopeHelper;

/**
 * <p>商品信息-POS。</p><br/>
 */

public class PosItemInfoList extends AbstractListPlugin {

    /** 本地变量 */
    private static final String BTN_OK = "btnok";

    private static final Log LOG = LogFactory.getLog(PosItemInfoList.class);

    /**
     * Set once a search carries quick filters and never reset, so every later filter event runs
     * the real query.
     */
    private boolean isClickSearch = false;//是否点击了【查询】按钮

    /** 人员可销范围控制 */
    private boolean isEnableRange;
    /**
     * Store, user and department ids are used only as arguments to the range checks.
     */
    private long branchId;
    private long userId;
    private long deptId;

    @Override
    public void initialize() {
        super.initialize();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A present itemck value must be a Boolean because it is cast; channel, userid and
        // organization fall back to 0 when absent.
        this.isEnableRange = (Boolean) customParams.getOrDefault("itemck", Boolean.FALSE);
        this.branchId = CommonUtils.stringToLong(customParams.getOrDefault("channel", 0L));
        this.userId = CommonUtils.stringToLong(customParams.getOrDefault("userid", 0L));
        this.deptId = CommonUtils.stringToLong(customParams.getOrDefault("organization", 0L));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, beforeClick would not fire for the OK button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        List<QFilter> filters = e.getFastQFilters();
        // A search without quick filters leaves the list blocked.
        if (!CollectionUtils.isEmpty(filters)) {
            isClickSearch = true;
        }
    }

    /**
     * <p>默认不查询数据，需点击“查询”按钮获取数据。</p>
     * @param e 参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Replaces all custom filters with the single filter from F7Utils.getEveFalseFilter rather
        // than adding to them.
        if (!this.isClickSearch){
            QFilter filter = F7Utils.getEveFalseFilter();
            e.setCustomQFilters(Collections.singletonList(filter));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Control ctrl = (Control) e.getSource();
        if (StringUtils.equals(ctrl.getKey(), BTN_OK)) {
            IListView view = (IListView) this.getView();
            ListSelectedRowCollection rows = view.getSelectedRows();
            // With nothing selected, the click goes through unchecked.
            if (!CollectionUtils.isEmpty(rows)) {
                //关联物料校验
                long start = TimeServiceHelper.getTimeStamp();
                Object[] itemIds = rows.getPrimaryKeyValues();
                Map<Long, Long> materialIds = getMaterialIds(itemIds);
                // Material ids are joined into an IN clause for getPosMaterial; materials 11 and
                // 12 give " and tm.fid in (11,12) ".
                String extSql = String.format(" and tm.fid in (%s) ",
                        StringUtils.join(materialIds.values().toArray(), ","));
                List<Long> materials = PosItemUtil.getPosMaterial(extSql);
                // An empty map means none of the selected items were found, so the whole click is
                // cancelled with one general tip.
                if (CollectionUtils.isEmpty(materialIds)) {
                    NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("所选商品关联物料为非金额/服务类型且未维护物料库存信息。", "PosItemInfoList_0",
                            "occ-ocdbd-formplugin", new Object[0]), this.getView());
                    e.setCancel(true);
                    return;
                }

                // Items whose material is missing from the returned list fail, and their rows are
                // reported one-based; row keys 0 and 2 give "1,3".
                List<Object> notConformItems = materialIds.entrySet().stream()
                        .filter(x -> !materials.contains(x.getValue())).map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(notConformItems)) {
                    String strSeq = rows.stream().filter(x -> notConformItems.contains(x.getPrimaryKeyValue()))
                            .map(x -> String.valueOf(x.getRowKey() + 1)).collect(Collectors.joining(","));
                    if (StringUtils.isNotBlank(strSeq)) {
                        String msg = String.format(ResManager.loadKDString("所选第%s行商品关联物料为非金额/服务类型且未维护物料库存信息。", "PosItemInfoList_1",
                                "occ-ocdbd-formplugin", new Object[0]), strSeq);
                        NotificationUtil.showDefaultTipNotify(msg, view);
                        e.setCancel(true);
                        return;
                    }
                }
                long middle = TimeServiceHelper.getTimeStamp();
                LOG.info(String.format("校验商品物料信息耗时(确定返回)： %1$s ms", String.valueOf(middle - start)));

                // The range check runs only after the material check passes; every selected row
                // outside the scope set is listed, and the timing is logged even when the click is
                // cancelled.
                if (isEnableRange) {
                    Set<Object> itemScopes = MemberScopeHelper.getItemScopes(this.branchId, this.userId, this.deptId);
                    String strSeq = rows.stream().filter(x -> !itemScopes.contains(x.getPrimaryKeyValue()))
                            .map(x -> String.valueOf(x.getRowKey() + 1)).collect(Collectors.joining(","));
                    if (StringUtils.isNotBlank(strSeq)) {
                        String msg = String.format(ResManager.loadKDString("当前门店启用了人员可销范围控制， 所选第%s行商品不满足条件。", "PosItemInfoList_3",
                                "occ-ocdbd-formplugin", new Object[0]), strSeq);
                        NotificationUtil.showDefaultTipNotify(msg, view);
                        e.setCancel(true);
                    }
                    long end = TimeServiceHelper.getTimeStamp();
                    LOG.info(String.format("校验商品人员可销范围耗时(确定返回)： %1$s ms", String.valueOf(end - middle)));
                }

            }
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
        super.listRowDoubleClick(e);
        ListSelectedRow row = e.getCurrentListSelectedRow();
        // The double-click and the number link share checkCurrentSelectRow, which checks one row
        // at a time.
        boolean isNext = this.checkCurrentSelectRow(row);
        if (!isNext) {
            e.setCancel(true);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        // Only clicks on the number column are checked; other links pass straight through.
        if (StringUtils.equals(fieldName, "number")) {
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
            ListSelectedRow row = billListHyperLinkClickEvent.getCurrentRow();
            boolean isNext = checkCurrentSelectRow(row);
            if (!isNext) {
                e.setCancel(true);
            }

        }
    }

    /**
     * <p>获取物料ID。</p>
     * @param itemIds 商品ID
     * @return 商品ID与物料ID的映射
     */
    private Map<Long, Long> getMaterialIds(Object[] itemIds) {
        String selectFields = String.join(",", "id", "material");
        QFilter filter = new QFilter("id", "in", itemIds);
        try (DataSet data = QueryServiceHelper.queryDataSet("ocdbd_iteminfo", "ocdbd_iteminfo", selectFields, filter.toArray(), null)) {
            if (data == null || data.isEmpty()) {
                return Collections.emptyMap();
            }
            // Maps item id to material id; a repeated item id keeps the material from the last row
            // read.
            Map<Long, Long> map = new HashMap<>(4);
            while (data.hasNext()) {
                Row datum = data.next();
                map.put(datum.getLong("id"), datum.getLong("material"));
            }
            return map;
        }
    }

    /**
     * <p>获取物料ID。</p>
     * @param itemIds 商品ID
     * @return 物料ID
     */
    private long getMaterialId(long itemIds) {
        // Looks up the material of one item for the single-row check.
        QFilter filter = new QFilter("id", "in", itemIds);
        DynamicObject data = QueryServiceHelper.queryOne("ocdbd_iteminfo", "material", filter.toArray());
        return DynamicObjectUtils.getLong(data, "material");
    }

    /**
     * <p>校验当前选中商品是否可以返回。</p>
     *
     * @param row 选中行的数据
     * @return false 校验不通过
     */
    private boolean checkCurrentSelectRow(ListSelectedRow row) {

        if (row != null) {
            //关联物料校验
            long start = TimeServiceHelper.getTimeStamp();
            Object item = row.getPrimaryKeyValue();
            // Keys that are null or not above zero are rejected before any query; a key that is
            // not a number makes parseLong throw.
            if (item == null || Long.parseLong(item.toString()) <= 0) {
                NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("所选商品异常，请检查后再重试。", "PosItemInfoList_5",
                        "occ-ocdbd-formplugin", new Object[0]), this.getView());
                return false;
            }
            long itemId = Long.parseLong(item.toString());
            long materialId = getMaterialId(itemId);
            // The single material id forms an equality clause, so material 11 gives " and tm.fid =
            // 11 ".
            String extSql = String.format(" and tm.fid = %s ", materialId);
            List<Long> materials = PosItemUtil.getPosMaterial(extSql);
            if (CollectionUtils.isEmpty(materials)) {
                NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("所选商品关联物料为非金额/服务类型且未维护物料库存信息。", "PosItemInfoList_0",
                        "occ-ocdbd-formplugin", new Object[0]), this.getView());
                return false;
            }
            long middle = TimeServiceHelper.getTimeStamp();
            LOG.info(String.format("校验商品物料信息耗时(双击返回)： %1$s ms", String.valueOf(middle - start)));
            if (isEnableRange) {
                Set<Object> itemScopes = MemberScopeHelper.getItemScopes(this.branchId, this.userId, this.deptId);
                // Unlike the OK-button path, this stops at the first failing check and returns
                // false.
                if (!itemScopes.contains(item)) {
                    NotificationUtil.showDefaultTipNotify(ResManager.loadKDString("当前门店启用了人员可销范围控制， 所选商品不满足条件。", "PosItemInfoList_7",
                            "occ-ocdbd-formplugin", new Object[0]), this.getView());
                    return false;
                }
                long end = TimeServiceHelper.getTimeStamp();
                LOG.info(String.format("校验商品人员可销范围耗时(双击返回)： %1$s ms", String.valueOf(end - middle)));
            }
        }

        // A null row passes unchecked.
        return true;
    }
}
