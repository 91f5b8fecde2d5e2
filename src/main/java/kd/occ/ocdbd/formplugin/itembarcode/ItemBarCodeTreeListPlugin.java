/*
 * Item barcode list plugin that handles the new, edit, delete and publish toolbar buttons itself
 * and limits the list to one business organization. The chosen organization id is kept in the page
 * cache under "createOrg". filterContainerInit seeds it from the user's permitted organizations,
 * filterContainerSearchClick replaces it when the user picks another one, and setFilter turns it
 * into an item-id restriction on the query. The toolbar handlers read the same cached id for
 * permission checks and pass it to the forms they open. In lookup mode no organization column is
 * added, and filtering uses the caller's use organization instead.
 */
package kd.occ.ocdbd.formplugin.itembarcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.common.util.PermUtils;

/**
 * Selected rows are always read from the list control keyed "billlistap", so every toolbar handler
 * acts on that control's current selection.
 */
public class ItemBarCodeTreeListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(ItemBarCodeTreeListPlugin.class);
    private static final String BTN_NEW = "tblnew";
    private static final String BTN_EDIT = "tbledit";
    private static final String BTN_DEL = "tbldel";
    private static final String LIST_ITEM = "tblitem";
    /**
     * Shown by the publish, edit and delete handlers when nothing is selected.
     */
    private static final String NEED_SELECTEDNODE_MSG = ResManager.loadKDString("请先选择一条条形码", "ItemBarCodeTreeListPlugin_0", "occ-ocdbd-formplugin", new Object[0]);
    /**
     * Field name of the custom organization filter column; setFilter also strips any query
     * condition on this field so that organization scoping comes only from the cached id.
     */
    private static final String CUORG_FIELDNAME = "useorg.id";
    /**
     * Page cache key for the selected organization id, stored as a string; it is null until
     * filterContainerInit or a search click stores a value.
     */
    private static final String CREATEORG="createOrg";

    /**
     * For the four handled keys the platform's default action is cancelled before dispatch, so the
     * standard operation never runs even when a check below fails; other keys pass through
     * unchanged.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Read once for the publish permission check; it can be null when no organization has been
        // cached.
        String orgId=this.getPageCache().get(CREATEORG);
        if(key.equals(BTN_NEW) ||key.equals(BTN_EDIT) || key.equals(BTN_DEL) || key.equals(LIST_ITEM) ) {
            evt.setCancel(true);
            switch(key) {
                case BTN_NEW:
                case BTN_EDIT:
                    openBill(key);
                    break;
                case BTN_DEL:
                    this.delBarcode(key);
                    break;
                case LIST_ITEM:
                    // Publishing needs a permission on the publish form for the cached
                    // organization, and this is checked before the selection is looked at.
                    boolean hasPerm = PermUtils.checkUserPermItemId(orgId,"dbd","ocdbd_itemsale_publish","47156aff000000ac");
                    if(!hasPerm){
                        getView().showErrorNotification(ResManager.loadKDString("你没有单据的新增权限","ItemBarCodeTreeListPlugin_3","occ-ocdbd-formplugin"));
                        return;
                    }
                    if(this.getSelectIds().length == 0) {
                        this.getView().showErrorNotification(NEED_SELECTEDNODE_MSG);
                        return;
                    }
                    // getSelectIds never returns null, so the length check above is enough to
                    // guard this array.
                    Object[] checkedId = this.getSelectIds();
                    // The publish form opens only when no selected barcode refers to a
                    // non-internal item; otherwise checkItemBelong has already shown the errors.
                    boolean isInnerItems=checkItemBelong(checkedId);
                    if(isInnerItems){
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("ocdbd_itemsale_publish");
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        String cuOrgId=this.getPageCache().get(CREATEORG);
                        showParameter.setCustomParam("createorgid", cuOrgId);
                        // The publish form receives the barcode ids as a List, while openBill
                        // passes them to the edit form as a raw array.
                        showParameter.setCustomParam("barcodeids", Arrays.asList(checkedId));
                        showParameter.setBillStatus(BillOperationStatus.ADDNEW);
                        this.getView().showForm(showParameter);
                    }
                    break;
                default:

            }
        }

    }
    //用于发布的条形码商品为外部商品，不能发布
    private boolean checkItemBelong(Object[] checkedId){
        // Selects only the chosen barcodes whose item has goodsbelong other than '0', so an empty
        // result means every selection passes.
        QFilter filters=new QFilter("id","in",checkedId);
        filters.and("item.goodsbelong","!=",'0');
        DynamicObjectCollection collection=QueryServiceHelper.query("ocdbd_item_barcode","id,barcode,item.name,item.number",
                filters.toArray());
        if(CollectionUtils.isEmpty(collection)){
            return  true;
        }
        OperationResult result=new OperationResult();
        result.setShowMessage(true);
        // The bill count is the number of selected rows, not the number of failures. For example,
        // with 3 barcodes selected and 1 linked to an external item, the result reports 3 bills
        // and a single error line, and the method returns false.
        result.setBillCount(checkedId.length);
        for(int i=0;i<collection.size();i++){
            DynamicObject dynamicObject=collection.get(i);
            // Each error is keyed by the barcode's primary key and reports its barcode text and
            // item name.
            OperateErrorInfo errorInfo=new OperateErrorInfo("", ErrorLevel.Error,dynamicObject.getPkValue());
            String message=String.format(ResManager.loadKDString("条形码" +"%1$s"+"包含的商品"+"%2$s,不是内部商品,不能发布"
                    ,"ItemBarCodeTreeListPlugin_4","occ-ocdbd-formplugin",new Object[0])
                    ,dynamicObject.getString("barcode"),dynamicObject.getString("item.name"));
            errorInfo.setMessage(message);
            result.addErrorInfo(errorInfo);
        }
        this.getView().showOperationResult(result);
        return false;
    }
    /**
     * Only the first value of the organization custom filter is used. The cache changes only when
     * that value differs from the cached organization.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        Map<String, List<Map<String, List<Object>>>> filterValues=args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList=filterValues.get("customfilter");
        if(customFilterList==null){
            return;
        }
        String orgId=null;
        for (Map<String, List<Object>> customFilter : customFilterList) {
            List<Object> fieldNames=customFilter.get("FieldName");
            // Custom filter entries without a field name are skipped.
            if(fieldNames==null || fieldNames.size()==0){
                continue;
            }
            //自定义条件为 业务组织
            if(CUORG_FIELDNAME.equals(fieldNames.get(0))){
                List<Object> orgIds=customFilter.get("Value");
                if(orgIds==null || orgIds.size()==0){
                    continue;
                }
                orgId=String.valueOf(orgIds.get(0));
                //跟页面组织比较
                String cuOrg=this.getPageCache().get(CREATEORG);
                // When the organization is unchanged, the method returns at once, which keeps the
                // fast filter and skips any remaining entries.
                if(orgId.equals(cuOrg)){
                    return;
                }
                //切换组织后清除快速过滤条件
                filterValues.put("fastfilter",new ArrayList<Map<String, List<Object>>>());
                this.getPageCache().remove(CREATEORG);
                this.getPageCache().put(CREATEORG,orgId);
            }
        }
    }
    /**
     * Rebuilds the query filter list. The new list is written back with setQFilters before the
     * base call, because the streams below create new lists instead of changing the event's list.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String useorg="";
        if (listShowParameter.isLookUp()) {
            // Lookup mode uses the use organization supplied by the calling form. A value of 0
            // means none was given, and the filters are left as they are.
            long useOrgId=listShowParameter.getUseOrgId();
            if(useOrgId!=0L){
                //用于做别的单据选择条形码时通过条形码的使用组织进行过滤
                useorg=String.valueOf(useOrgId);
                QFilter filter=BaseDataServiceHelper.getBaseDataIdInFilter("ocdbd_iteminfo",Long.valueOf(useorg));
                // When the helper returns no filter, an id-is-null condition is added so that no
                // barcode is listed.
                QFilter qFilter=filter==null?QFilter.isNull("id"):new QFilter("item.id","in",filter.getValue());
                filters.add(qFilter);
            }
        } else {
            //id过滤条件转换为商品过滤条件
            List<QFilter> idfilters=filters.stream().filter(m->"id".equals(m.getProperty())).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(idfilters)){
                // Every id condition is removed, but only the first one's value is carried over.
                // For example, "id in [5]" becomes "item.id in [5]", so the list shows barcodes of
                // item 5.
                filters=filters.stream().filter(m->!"id".equals(m.getProperty())).collect(Collectors.toList());
                filters.add(new QFilter("item.id","in",idfilters.get(0).getValue()));
            }
            useorg=this.getPageCache().get(CREATEORG);
            if (!StringUtils.isEmpty(useorg)) {
                //考虑到用量组织 分配情况，使用接口获取有没有权限
                filters=filters.stream().filter(m->!CUORG_FIELDNAME.equals(m.getProperty())).collect(Collectors.toList());
                QFilter filter=BaseDataServiceHelper.getBaseDataIdInFilter("ocdbd_iteminfo",Long.valueOf(useorg));
                if(filter!=null){
                    QFilter qFilter=new QFilter("item.id","in",filter.getValue());
                    filters.add(qFilter);
                }else{
                    QFilter notExist=QFilter.isNull("id");
                    filters.add(notExist);
                }

            } else {
                // With no cached organization, which includes the empty string stored when the
                // user has no permitted organization, the list is forced empty.
                QFilter filter=QFilter.isNull("id");
                filters.add(filter);
            }
        }
        e.setQFilters(filters);

        super.setFilter(e);
    }

    /**
     * 初始化条形码列表过滤控件，是否指定使用组织
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        LocaleString orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", "ItemBarCodeTreeListPlugin_6", "occ-ocdbd-formplugin", new Object[0]));
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (!listShowParameter.isLookUp()) {
            String entityType = "ocdbd_iteminfo";
            CommonFilterColumn orgColumn = new CommonFilterColumn();
            orgColumn.setCaption(orgPropertyName);
            orgColumn.setFieldName(CUORG_FIELDNAME);
            // A required, non-entity column, so its value arrives in the search click's
            // "customfilter" entries, where filterContainerSearchClick reads it.
            orgColumn.setMustInput(true);
            orgColumn.setEntityField(false);
            // If an equal column is already present, nothing is added and the cache is not seeded
            // here.
            if (!filterColumnList.contains(orgColumn)) {
                List<ComboItem> combos = new ArrayList(10);
                DynamicObjectCollection col = getAllCuOrg(entityType, this.getView());
                String defaultOrg="";
                if (!CollectionUtils.isEmpty(col)) {
                    // getAllCuOrg orders by id, so the fallback is the permitted organization with
                    // the lowest id, or "" when none is permitted.
                    defaultOrg=String.valueOf(col.get(0).get("id"));
                    for (DynamicObject org : col) {
                        if (org != null) {
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(org.getString("name")));
                            item.setValue(String.valueOf(org.get("id")));
                            combos.add(item);
                        }
                    }
                }

                orgColumn.setComboItems(combos);
                orgColumn.setType("enum");
                // An organization already cached from an earlier search is kept as the default
                // instead of being recomputed.
                String createOrg=this.getPageCache().get(CREATEORG);
                if(StringUtils.isEmpty(createOrg)){
                    String org=String.valueOf(RequestContext.get().getOrgId());
                    // For example, with current organization 100 and permitted ids [50, 100], 100
                    // is cached. With permitted ids [50, 70], the fallback 50 is cached.
                    long count=col.stream().filter(m->m.getString("id").equals(org)).count();
                    //默认选择当前组织，当前组织不在有权限的组织中则默认选择第一个
                    createOrg=count==0?defaultOrg:org;
                    this.getPageCache().put(CREATEORG,createOrg);
                }
                orgColumn.setDefaultValue(createOrg);
                // Inserted at index 0 so that the organization column is the first common filter.
                filterColumnList.add(0, orgColumn);
            }

        }
    }

    /**
     * Deletes all selected barcodes in one "delete" operation. On success it shows a notification
     * and refreshes the list; otherwise the platform's operation result shows the per-row errors.
     */
    protected void delBarcode(String key){
        List<ListSelectedRow> rows=this.getSelectRows();
        if(CollectionUtils.isEmpty(rows)){
            this.getView().showErrorNotification(NEED_SELECTEDNODE_MSG);
            return;
        }
        List<Object> ids=rows.stream().map(row->row.getPrimaryKeyValue()).collect(Collectors.toList());
        OperationResult result=OperationServiceHelper.executeOperate("delete","ocdbd_item_barcode",ids.toArray());
        if(result.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","ItemBarCodeTreeListPlugin_5","occ-ocdbd-formplugin"));
            this.getView().invokeOperation("refresh");
        }else{
            this.getView().showOperationResult(result);
        }
    }
    /**
     * The permission item depends on the key: the new button uses one item and every other key
     * uses the other. The check runs against the cached organization before the selection is read.
     */
    public void openBill(String key) {
        String cuOrg=this.getPageCache().get(CREATEORG);
        String permId=BTN_NEW.equals(key)?"47156aff000000ac":"4715a0df000000ac";
        boolean hasPerm=PermUtils.checkUserPermItemId(cuOrg,"dbd","ocdbd_item_barcode",permId);
        //判断是否有操作权限
        if(!hasPerm){
            this.getView().showErrorNotification(ResManager.loadKDString("你没有的操作权限","ItemBarCodeTreeListPlugin_7","occ-ocdbd-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ocdbd_itembarcode_edit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The edit form receives the cached organization, which may be null, under the same
        // "createOrg" key.
        showParameter.setCustomParam("createOrg", cuOrg);
        if(StringUtils.equals(key, BTN_EDIT)) {
            Object[] pkIds = this.getSelectIds();
            if (pkIds.length == 0) {
                this.getView().showErrorNotification(NEED_SELECTEDNODE_MSG);
                return;
            }
            // In edit mode the selected ids are passed as an Object array; in new mode no ids are
            // passed.
            showParameter.setCustomParam("barcodeids", pkIds);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Turns a null primary-key array into an empty one so that callers only have to test the
     * length.
     */
    protected Object[] getSelectIds() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        ids = ids == null ? new Object[0] : ids;
        return ids;
    }
    /**
     * Returns an empty collection instead of null when nothing is selected.
     */
    protected ListSelectedRowCollection getSelectRows(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows==null)
            selectedRows=new ListSelectedRowCollection();
        return selectedRows;
    }

    /**
     * Returns the bos_org rows (id and name, ordered by id) that the current user may choose as an
     * organization. Only control units under the entity's control view are kept, narrowed to the
     * user's permitted organizations unless the user has all-organization permission.
     */
    public static DynamicObjectCollection getAllCuOrg(String entityType, IFormView iview) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        MainEntityType met = EntityMetadataCache.getDataEntityType("ocdbd_iteminfo");
        String appNumber = iview.getFormShowParameter().getAppId();
        String appid = null;
        // The app id stays null when the form has no app number. If the app lookup throws, the
        // item entity's own app id is used.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception e) {
                appid = met.getAppId();
            }
        }

        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, "ocdbd_iteminfo", "47150e89000000ac");
        // A null permission result yields an empty collection, which leaves the organization combo
        // empty.
        if (result == null) {
            return new DynamicObjectCollection();
        } else {
            String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc("ocdbd_iteminfo");
            // At first this filters organization-structure rows by their "org" field; later the
            // variable is reassigned to an id filter on bos_org.
            QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
            List<QFilter> filterList = new ArrayList(10);
            if (!StringUtils.isEmpty(useOrgFunc)) {
                String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
                // When the use-organization function maps to a business property, only
                // organizations with that property set to true are kept.
                if (StringUtils.isNotEmpty(orgFuncPro)) {
                    QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", true);
                    filterList.add(orgFuncFilter);
                }
            }

            DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
            List<Long> viewOrgIds = new ArrayList(10);
            // Fixed default view id, used when no control view is configured for the entity type.
            long viewId = 16L;
            if (null != ctrlview) {
                viewId = ctrlview.getLong("id");
            }

            QFilter viewFilter = new QFilter("view.id", "=", viewId);
            QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", true);
            QFilter[] qfilters = null;
            // Users with all-organization permission are not restricted to the
            // permitted-organization ids.
            if (result.hasAllOrgPerm()) {
                qfilters = new QFilter[]{viewFilter, ctrlUnitFilter};
            } else {
                qfilters = new QFilter[]{viewFilter, ctrlUnitFilter, idsFilter};
            }

            DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
            if (null == viewOrgs) {
                return new DynamicObjectCollection();
            } else {
                for (DynamicObject viewOrg : viewOrgs) {
                    // Structure rows without an organization are skipped.
                    if (viewOrg.getDynamicObject("org") != null) {
                        viewOrgIds.add((Long)viewOrg.getDynamicObject("org").getPkValue());
                    }
                }

                idsFilter = new QFilter("id", "in", viewOrgIds);
                filterList.add(idsFilter);
                // An extension plugin for the entity type can add its own organization filter on
                // top of the others.
                IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
                if (baseDataCtrlPlugin != null) {
                    QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
                    if (extendOrgQFilter != null) {
                        filterList.add(extendOrgQFilter);
                    }
                }

                QFilter[] filters = filterList.toArray(new QFilter[0]);
                return QueryServiceHelper.query("bos_org", "id,name", filters, "id");
            }
        }
    }
}
