/*
 * Mobile list that lets a user pick a shop and either attach it to a cost application entry or
 * hand it back to the form that opened the list. On initialize the list filter is narrowed to a
 * fixed set of channel types and, when a billno parameter is given, to rows whose parent is that
 * application's order channel. A row tap asks for confirmation. A Yes answer runs saveShop and
 * then openCostExecuteEdit, and both branch on whether the opener passed an entryId.
 */
package kd.occ.ocdbd.formplugin.mem.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;

public class ShopManListMobPlugin extends OCMEMBillFormMobPlugin implements MobileSearchTextChangeListener, ListRowClickListener {
    protected final static String BILLLISTAP = "billlistap";
    protected final static String MTOOLBARAP = "mtoolbarap";
    protected final static String SEARCH = "search";
    protected final static String BTNADDSHOP = "btnaddshop";
    public static final Log logger = LogFactory.getLog(ShopManListMobPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
        BillList itemlist = getControl(BILLLISTAP);
        // Read once here and captured by the filter listener, so every later refresh of the list
        // uses the billno the form was opened with.
        final Object billno = getView().getFormShowParameter().getCustomParam("billno");
        itemlist.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent e) {
                List<QFilter> defaultFilters = e.getQFilters();
                if (billno!=null) {
                    QFilter billnoFilter = new QFilter("billno","=",(String)billno);
                    // The cost application with that bill number is loaded only to reach its order
                    // channel; the list is then limited to rows whose parent is that channel's id.
                    DynamicObject applyBill = BusinessDataServiceHelper.loadSingle("ocmem_marketcost_apply","id,orderchannel",billnoFilter.toArray());
                    defaultFilters.add(new QFilter("parent","=", applyBill.getDynamicObject("orderchannel").getLong("id")));
                }
                // The channel-type restriction is added on every refresh, whether or not billno
                // was passed, and its ids are queried again each time.
                defaultFilters.add(getFilterChannels());
                e.setQFilters(defaultFilters);
            }
        });

    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }
    // restricts the list to channels whose channel type number is one of the listed ones
    private QFilter getFilterChannels(){
        List<String> numbers = new ArrayList<>(8);
        numbers.add("002");
        numbers.add("003");
        numbers.add("004");
        numbers.add("005");
        numbers.add("006");
        numbers.add("007");
        // The list's channeltype is matched against the ids of these types, so the numbers are
        // first resolved to ids here.
        DynamicObject[] dos = BusinessDataServiceHelper.load("ocdbd_channel_type","id", new QFilter[] { new QFilter("number", "in", numbers) });
        List<Long> ids = new ArrayList<>(dos.length);
        if (dos!=null && dos.length>0){
            for (DynamicObject eachDynamicObject : dos) {
                ids.add(eachDynamicObject.getLong("id"));
            }
        }
        return new QFilter("channeltype", "in",ids);
    }
    /**
     * This plugin is itself the listener for both events: row taps drive shop selection, and
     * search text changes drive the locate call.
     */
    public void registerListener(EventObject e) {
        BillList itemList = getView().getControl(BILLLISTAP);
        itemList.addListRowClickListener(this);
        MobileSearch search = getView().getControl(SEARCH);
        search.addMobileSearchTextChangeListener(this);
    }

    public void click(MobileSearchTextChangeEvent e){
        Object searchText= e.getText();
        // The text is kept in the page cache under searchTxt so it stays available to later
        // requests on this page.
        getPageCache().put("searchTxt", searchText.toString());
        ((MobileBillView)(super.getView())).locate();
    }

    public void click(EventObject evt){
        super.click(evt);
    }

    /**
     * Looks up the tapped row's name by primary key, using whatever entity and key field the list
     * is bound to, and puts the name in a Yes/No prompt; confirmCallBack matches on the callback
     * id selectData.
     */
    public void listRowClick(ListRowClickEvent e) {
        BillList list = getView().getControl(BILLLISTAP);
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        String pkName = list.getEntityType().getPrimaryKey().getName(),
                entityName = list.getEntityType().getName();
        Object pk = row.getPrimaryKeyValue();
        QFilter filters = new QFilter(pkName, "=", pk);
        DynamicObject shopInfo = QueryServiceHelper.queryOne(entityName, pkName + ",name", filters.toArray());
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("selectData");
        getView().showConfirm(String.format(ResManager.loadKDString("确认选择门店[%1$s]吗？",
                "ShopManListMobPlugin_0", "occ-ocdbd-formplugin")
                , shopInfo.getString("name")), MessageBoxOptions.YesNo, callBack);
    }
    public void confirmCallBack(MessageBoxClosedEvent ms) {
        if ("selectData".equals(ms.getCallBackId())) {
            // Any answer other than Yes ends here, so nothing is saved and the list stays open.
            if (!ms.getResult().equals(MessageBoxResult.Yes)) {
                return;
            }
            // Order matters: if saveShop throws because the entry already has a shop, the
            // exception stops openCostExecuteEdit from running, so no form opens and nothing is
            // returned to the parent.
            saveShop();
            openCostExecuteEdit();
        }
    }
    /**
     * Writes the selected shop into the cost application entry named by the entryId parameter.
     * Without that parameter it does nothing, and openCostExecuteEdit only passes the choice back
     * to the parent.
     */
    private void saveShop() {
        Object shopId = getShopId();
        Object entryId = getView().getFormShowParameter().getCustomParam("entryId");
        if (entryId!=null){
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(entryId, "ocmem_mcostapply_entry");
            // An entry can be given a shop only once; a second attempt raises a business error
            // instead of overwriting the first.
            if (entry.get("shop")!=null){
                throw new KDBizException(ResManager.loadKDString("分录已指定门店，不能重复指定。","ShopManListMobPlugin_1","occ-ocdbd-formplugin"));
            }
            entry.set("shop", shopId);
            SaveServiceHelper.save(new DynamicObject[]{entry});
            getView().showSuccessNotification(ResManager.loadKDString("门店指定成功。","ShopManListMobPlugin_2","occ-ocdbd-formplugin"));
        }
    }

    private void openCostExecuteEdit() {
        Object entryId = getView().getFormShowParameter().getCustomParam("entryId");
        // Without an entryId the list acts as a picker: the selected row's key goes back to the
        // parent form and this view closes.
        if (entryId == null) {
            selectData();
            return;
        }
        MobileBillShowParameter param = new MobileBillShowParameter();
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParam("applyEntryId", entryId);
        // The later ADDNEW replaces the VIEW set above, so the cost execution form opens to create
        // a new record, linked to the entry through applyEntryId.
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setFormId("ocmem_costexecute_editmob");
        getView().showForm(param);
    }
    /**
     * Reads the current selection on each call, so from the confirmation callback it gives the row
     * tapped in listRowClick.
     */
    private Object getShopId(){
        BillList list = getView().getControl(BILLLISTAP);
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        return row.getPrimaryKeyValue();
    }
    private void selectData() {
        getView().returnDataToParent(getShopId());
        getView().close();
    }
}
