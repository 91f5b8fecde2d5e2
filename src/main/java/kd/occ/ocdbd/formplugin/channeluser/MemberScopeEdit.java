/*
 * Drives a form that defines a sales-target scope. The header field salestargettype ("A", "B" or
 * "C") decides which personnel columns are visible, and the goods entry holds items, classes,
 * brands or labels. The select operations open modal pickers, each tagged with a callback key.
 * closedCallBack sends the returned rows by that key to fillItemEntity, which creates the entry
 * rows. Editing a personnel row's user or channel looks up the enabled channel-user record to fill
 * channel and issaler, and the organization F7 for type "A" only lists the chosen user's
 * departments.
 */
package kd.occ.ocdbd.formplugin.channeluser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.PosItemUtil;

public class MemberScopeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 新建时回调
     */
    @Override
    public void afterCreateNewData(EventObject e) {


        // New records start with the business org set to the org of the current request context.
        getModel().setValue("bizorgid", RequestContext.get().getOrgId());

    }

    /**
     * 页面数据加载时回调
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The type must already hold a value on load, since toString on a null value throws a
        // NullPointerException.
        String salestargettype = getModel().getValue("salestargettype").toString();

        // Applies the column visibility for the stored type, so reopened records show the same
        // columns they were edited with.
        updatePersonnelentity(salestargettype);
    }

    /**
     * 改变属性值时回调
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Read once before the switch; in the salestargettype branch this is already the new
        // value, because the change has been applied to the model.
        String salestargettype = getModel().getValue("salestargettype").toString();
        switch (fieldKey) {
            case "userid":
            {
                checkUserId(e);
                break;
            }
            case "salestargettype":
                // Rows entered under the previous type use columns that the new type may hide, so
                // both entries are cleared; the emptiness checks skip deleting when there is
                // nothing to delete.
                DynamicObjectCollection entity = getModel().getEntryEntity("personnelentity");
                if (entity != null && !entity.isEmpty()) {
                    getModel().deleteEntryData("personnelentity");
                }
                entity = getModel().getEntryEntity("goodsentity");
                if (entity != null && !entity.isEmpty()) {
                    getModel().deleteEntryData("goodsentity");
                }
                // Visibility is switched first, then the goods grid is redrawn so the cleared rows
                // disappear.
                updatePersonnelentity(salestargettype);
                getView().updateView("goodsentity");

                // Types "A" and "C" get one starter personnel row stamped with the type; type "B"
                // rows are only created from a partner selection, which stamps them "B".
                if (salestargettype.equals("A") || salestargettype.equals("C")) {
                    int index = getModel().createNewEntryRow("personnelentity");
                    getModel().setValue("targettype", salestargettype, index);
                }
                break;
            case "channel":
                // The row is taken from the index of the first change entry.
                DynamicObject personnelEntry = getPersonnelEntry(e);
                DynamicObject user = personnelEntry.getDynamicObject("userid");
                DynamicObject newChannel = personnelEntry.getDynamicObject("channel"); //--新渠道值，渠道的id

                // A row without a user keeps its current issaler value.
                if(user==null){
                    return;
                }
                // Matches an enabled channel-user record for this user under the new channel; a
                // cleared channel compares owner with 0.
                QFilter qFilter = new QFilter("sysuser", "=", user.getLong("id"));
                qFilter.and("owner", "=", newChannel == null ? 0L : newChannel.getLong("id"));
                qFilter.and("enable", "=", "1");
                // The record is found, its id is queried, and the full record is then loaded to
                // read issaler. For example, if user 1001 has an enabled record under channel 2002
                // flagged as saler, issaler becomes true, and switching to a channel with no
                // record sets it to false.
                boolean exists = QueryServiceHelper.exists("ocdbd_channeluser", qFilter.toArray());
                if (exists) {
                    DynamicObject channeluser = QueryServiceHelper.queryOne("ocdbd_channeluser", "id",
                            qFilter.toArray());
                    DynamicObject channelUserInfo = BusinessDataServiceHelper.loadSingle(channeluser.getLong("id"),
                            "ocdbd_channeluser");
                    personnelEntry.set("issaler", channelUserInfo.get("issaler"));
                } else {
                    personnelEntry.set("issaler", false);
                }
                // The row was changed directly on the data entity rather than through setValue, so
                // the whole view is refreshed to show it.
                this.getView().updateView();
                break;
            default:

                break;
        }
    }


    /**
     * 在操作执行之前回调
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        FormOperate operate = (FormOperate) evt.getSource();
        String key = operate.getOperateKey();

        // Each select operation opens a picker whose callback key is handled in closedCallBack;
        // any other operation key passes through untouched.
        switch (key) {
            case "selectitem":
                showPage("ocdbd_iteminfo", "itemck");
                break;
            case "selectclass":
                showPage("mdr_item_class", "itemclassck");
                break;
            case "selectbrand":
                showPage("mdr_item_brand", "itembrandck");
                break;
            case "selectlabel":
                showPage("ocdbd_item_label", "itemlabelck");
                break;
            case "selectpartner":
                showPage("bos_bizpartneruser", "partneruserck");
                break;
        }
    }

    /**
     * Uses this plugin as the callback owner, so the picker's close event returns to
     * closedCallBack here.
     */
    private void showPage(String datasourceFormid, String callbacktag) {
        showF7Page(this.getView(), this, datasourceFormid, callbacktag);
    }


    /**
     * 操作执行后回调
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // After a new entry row is added, targettype is stamped with the current header type so
        // the row matches the scope.
        if (operateKey.equals("newentryset")) {
            String salestargettype = getModel().getValue("salestargettype").toString();
            getModel().setValue("targettype", salestargettype);


        }
    }

    /**
     * 打开查找界面
     *
     * @param iFormView
     * @param formPlugin
     * @param datasourceFormid
     * @param callbacktag
     */
    public static void showF7Page(IFormView iFormView, AbstractFormPlugin formPlugin, String datasourceFormid,
                                  String callbacktag) {
        //构建过滤器
        QFilter filter = F7Utils.getCommonStatusFilter();

        //会员数据按组织过滤
        if ("ocdbd_member_n".equals(datasourceFormid)) {
            // Only the member list is narrowed, using the base-data filter for the org of the
            // calling form; every other list uses the common status filter alone.
            DynamicObject org = (DynamicObject) formPlugin.getView().getModel().getValue("org");
            QFilter memberfilter = BaseDataServiceHelper.getBaseDataProFilter(datasourceFormid,
                    DynamicObjectUtils.getPkValue(org), "id");
            filter.and(memberfilter);
        }

        // The filter is passed as a list of QFilter parts. The close callback carries callbacktag,
        // so the owner can tell which picker returned.
        ListShowParameter listParam = FormShowUtils.openChooseList(null, datasourceFormid,
                ShowType.Modal, Arrays.asList(filter.toArray()), true, true);
        //回调监听
        listParam.setCloseCallBack(new CloseCallBack(formPlugin, callbacktag));
        //注意：回调监听可有可无；如果不需要监听回调，则无需设置

        iFormView.showForm(listParam);
    }

    /**
     * 打开动态表单界面
     *
     * @param iFormView
     * @param formPlugin
     * @param billid
     * @param callbacktag
     */
    public static void showDynamicPage(IFormView iFormView, AbstractFormPlugin formPlugin, String billid, String callbacktag) {


        // Opens the form given by billid as a floating window, with the same callback-tag routing
        // as the list picker.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(billid);

        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        //回调监听
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, callbacktag));
        //注意：回调监听可有可无；如果不需要监听回调，则无需设置
        //加载表单
        iFormView.showForm(formShowParameter);
    }

    /**
     * 关闭回调事件
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        //返回的标识值
        String actionId = e.getActionId();

        // Read once to guard the goods-side selections below.
        DynamicObjectCollection personnelentity = this.getView().getModel().getEntryEntity("personnelentity");

        switch (actionId) {
            case "itemck":
                // Goods rows need at least one personnel row to exist. Otherwise a message is
                // shown and the returned selection is dropped; the same guard repeats for class,
                // brand and label.
                if (personnelentity == null || personnelentity.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("请先维护可销对象单据体。",
                            "MemberScopeEdit_0", "occ-ocdbd-formplugin"));
                    return;
                }
                fillItemEntity(e, "ocdbd_iteminfo");
                break;
            case "itemclassck":
                if (personnelentity == null || personnelentity.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("请先维护可销对象单据体。",
                            "MemberScopeEdit_0", "occ-ocdbd-formplugin"));
                    return;
                }
                fillItemEntity(e, "mdr_item_class");
                break;
            case "itembrandck":
                if (personnelentity == null || personnelentity.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("请先维护可销对象单据体。",
                            "MemberScopeEdit_0", "occ-ocdbd-formplugin"));
                    return;
                }
                fillItemEntity(e, "mdr_item_brand");
                break;
            case "itemlabelck":
                if (personnelentity == null || personnelentity.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("请先维护可销对象单据体。",
                            "MemberScopeEdit_0", "occ-ocdbd-formplugin"));
                    return;
                }
                fillItemEntity(e, "ocdbd_item_label");
                break;
            // Partner selections create personnel rows themselves, so they have no guard.
            case "partneruserck":
                fillItemEntity(e, "bos_bizpartneruser");
                break;
        }
    }

    private void fillItemEntity(ClosedCallBackEvent e, String formid) {
        //返回值为空时

        if (e.getReturnData() == null) {
            return;
        }

        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) e.getReturnData();

        switch (formid) {
            case "ocdbd_iteminfo":
                // A selected item is added only if no goods row already holds that item. The goods
                // entry is re-read for each returned row, so repeats inside one selection are
                // caught as well. For example, with rows for items 5 and 7 and a return of 7, 9,
                // 9, only one row for 9 is added.
                for (ListSelectedRow returnData : returnDatas) {
                    Long itemPkId = (Long) returnData.getPrimaryKeyValue();
                    DynamicObjectCollection goodsentity = getModel().getEntryEntity("goodsentity");
                    boolean isNewGoods = true;

                    for (DynamicObject good : goodsentity) {
                        DynamicObject goodsid = good.getDynamicObject("goodsid");
                        if (goodsid != null) {
                            // Primary keys are cast to Long, so the comparison uses Long.equals on
                            // values, not references.
                            Long pkValue = (Long) goodsid.getPkValue();
                            if (pkValue.equals(itemPkId)) {
                                isNewGoods = false;
                            }
                        }
                    }

                    if (isNewGoods) {
                        setItemInfo(itemPkId);
                    }
                }
                break;
            case "mdr_item_class":
                for (ListSelectedRow returnData : returnDatas) {
                    // Class, brand and label rows are not checked for duplicates; each returned
                    // row adds a new goods row.
                    int rowIndex = getModel().createNewEntryRow("goodsentity");
                    Long classPkId = (Long) returnData.getPrimaryKeyValue();

                    // Only the id is loaded, which is enough to set the base-data reference on the
                    // row.
                    QFilter[] classFilter = {new QFilter("id", "=", classPkId)};
                    DynamicObject classInfo = BusinessDataServiceHelper.loadSingle("mdr_item_class",
                            "id", classFilter);
                    // Type codes used in the goods entry: "1" item, "2" class, "3" brand, "4"
                    // label.
                    getModel().setValue("type", "2", rowIndex);
                    getModel().setValue("itemclassid", classInfo, rowIndex);
                }
                break;
            case "mdr_item_brand":
                for (ListSelectedRow returnData : returnDatas) {
                    int rowIndex = getModel().createNewEntryRow("goodsentity");
                    Long brandPkId = (Long) returnData.getPrimaryKeyValue();

                    QFilter[] brandFilter = {new QFilter("id", "=", brandPkId)};
                    DynamicObject brandInfo = BusinessDataServiceHelper.loadSingle("mdr_item_brand", "id",
                            brandFilter);
                    getModel().setValue("type", "3", rowIndex);
                    getModel().setValue("brandid", brandInfo, rowIndex);
                }
                break;
            case "ocdbd_item_label":
                for (ListSelectedRow returnData : returnDatas) {
                    int rowIndex = getModel().createNewEntryRow("goodsentity");
                    Long labelPkId = (Long) returnData.getPrimaryKeyValue();

                    QFilter[] labelFilter = {new QFilter("id", "=", labelPkId)};
                    DynamicObject labelInfo = BusinessDataServiceHelper.loadSingle("ocdbd_item_label",
                            "id", labelFilter);
                    getModel().setValue("type", "4", rowIndex);
                    getModel().setValue("itemlabelid", labelInfo, rowIndex);
                }

                break;
            case "bos_bizpartneruser":
                for (ListSelectedRow returnData : returnDatas) {
                    // Each returned partner user becomes a type "B" personnel row. The name and
                    // number come from the linked user's name and phone.
                    int rowIndex = getModel().createNewEntryRow("personnelentity");
                    Long partnerUserPkId = (Long) returnData.getPrimaryKeyValue();
                    String fields = "id,user.name,user.phone,org";

                    QFilter[] partnerUserFilter = {new QFilter("id", "=", partnerUserPkId)};
                    DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                            fields, partnerUserFilter);

                    getModel().setValue("targettype", "B", rowIndex);
                    getModel().setValue("partnername", partnerUser.getString("user.name"), rowIndex);
                    getModel().setValue("partnernumber", partnerUser.getString("user.phone"),
                            rowIndex);
                    getModel().setValue("bizpartnerid", partnerUser, rowIndex);
                }

                break;
        }

    }

    /**
     * Builds one goods row of type "1" for the item, together with its class, brand and one label.
     * The lookups run before the row is created, so every value is written to that same row.
     */
    private void setItemInfo(Long itemPkId) {
        String fields = getItemInfoFields();
        QFilter[] itemFilter = {new QFilter("id", "=", itemPkId)};

        DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo",
                fields, itemFilter);

        DynamicObject classInfo = null;
        Long classId = PosItemUtil.queryItemClass(itemPkId);
        // PosItemUtil returns 0 when the item has no class, and the class cell is then left null.
        if (!classId.equals(0L)) {
            classInfo = BusinessDataServiceHelper.loadSingle(classId, "mdr_item_class");
        }

        // The brand comes from the item's itembrands field; if the item was not found, the brand
        // stays null.
        DynamicObject brandInfo = null;
        if (itemInfo != null) {
            brandInfo = itemInfo.getDynamicObject("itembrands");
        }

        fields = "id";
        // Loads one label record whose entry lists this item, or null if no label lists it.
        QFilter[] labelFilter = {new QFilter("entryentity.item.id", "=", itemPkId)};
        DynamicObject labelInfo = BusinessDataServiceHelper.loadSingle("ocdbd_item_label",
                fields, labelFilter);

        int rowIndex = getModel().createNewEntryRow("goodsentity");

        getModel().setValue("goodsid", itemInfo, rowIndex);
        getModel().setValue("type", "1", rowIndex);
        getModel().setValue("itemclassid", classInfo, rowIndex);
        getModel().setValue("brandid", brandInfo, rowIndex);
        getModel().setValue("itemlabelid", labelInfo, rowIndex);
    }

    /**
     * Type "A" shows the internal-user columns, "B" shows the partner columns, and "C" hides both,
     * leaving only addrow. Any other value leaves visibility unchanged.
     */
    private void updatePersonnelentity(String type) {
        switch (type) {
            case "A":
                getView().setVisible(Boolean.FALSE, new String[] { "partnername", "partnernumber", "selectpartner"
                });
                getView().setVisible(Boolean.TRUE, new String[] { "addrow", "userid", "username", "issaler"
                });
                break;
            case "B":
                getView().setVisible(Boolean.FALSE, new String[] { "addrow", "userid", "username"
                });
                getView()
                        .setVisible(Boolean.TRUE, new String[] { "partnername", "partnernumber", "selectpartner", "issaler"
                        });
                break;
            case "C":
                getView().setVisible(Boolean.TRUE, new String[] { "addrow"
                });
                getView().setVisible(Boolean.FALSE, new String[] { "partnername", "partnernumber", "userid", "username",
                        "selectpartner", "issaler"
                });
                break;
        }
    }

    /**
     * The item fields loaded by setItemInfo, joined with commas into one select list.
     */
    private static String getItemInfoFields() {
        return String.join(",", new CharSequence[] { "itemclassentity.goodsclasssid", "itemclassentity.classstandardid",
                "itemclassentity", "itembrands", "retailunit"
        });
    }

        /**
         * @param e
         * @explain 重写 registerListener(EventObject e)方法，动态注册监听
         */
        @Override
        public void registerListener (EventObject e){
            // Hooks this plugin into the organization field's F7 so beforeF7Select can filter or
            // cancel it.
            super.registerListener(e);
            BasedataEdit fieldEdit = this.getView().getControl("organization");//F7 控件
            fieldEdit.addBeforeF7SelectListener(this);
        }

        @Override
        public void beforeF7Select (BeforeF7SelectEvent beforeF7SelectEvent){

            // The row index of the F7 selects the personnel row whose user limits the choice.
            int index = beforeF7SelectEvent.getRow();
            String fieldKey = beforeF7SelectEvent.getProperty().getName();
            String salestargettype = getModel().getValue("salestargettype").toString();

            DynamicObject personnelentity = getModel().getEntryEntity("personnelentity").get(index);
            DynamicObject userid = (DynamicObject) personnelentity.get("userid");

            // The filter applies only to organization and only under type "A"; other fields and
            // types open the F7 unfiltered.
            if (StringUtils.equals(fieldKey, "organization") && "A".equals(salestargettype)) {//如果属性标识一致

                // Without a user there is nothing to filter by, so a 1500 ms tip is shown and the
                // F7 is cancelled.
                if (userid == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择人员", "MemberScopeEdit_1", "occ-ocdbd-formplugin"),
                            1500);
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Limits the choice to the user's department ids. For example, a user with
                    // department rows 11 and 12 gets the filter id in [11, 12].
                    QFilter qFilter = new QFilter("id", "in", this.getSalerOwnerIds(userid));
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

                    showParameter.getListFilterParameter().setFilter(qFilter);
                }

            }
        }

        /**
         * Collects the dpt id from each row of the user's entryentity in order, skipping rows
         * without a department; duplicates are kept.
         */
        private List<Long> getSalerOwnerIds (DynamicObject user){
            DynamicObjectCollection orgs = DynamicObjectUtils.getDynamicObjectCollection(user, "entryentity");
            List<Long> owners = new ArrayList<>(orgs.size());
            if (CommonUtils.isNull(orgs) || orgs.isEmpty()) {
                return owners;
            }

            for (DynamicObject org : orgs) {
                DynamicObject dpt = org.getDynamicObject("dpt");
                if (dpt == null) {
                    continue;
                }
                long dptId = dpt.getLong("id");
                owners.add(dptId);
            }
            return owners;
        }

        /**
         * Fills the edited personnel row from its new user: targettype from the header,
         * organization from the user's first department, and channel and issaler from the user's
         * default enabled channel-user record.
         */
        private void checkUserId (PropertyChangedArgs e){
            ChangeData[] changeset = e.getChangeSet();
            int index = changeset[0].getRowIndex();
            DynamicObject personnelEntry = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("personnelentity").get(index);

            DynamicObject userid = personnelEntry.getDynamicObject("userid");
            String salestargettype = getModel().getValue("salestargettype").toString();
            personnelEntry.set("targettype", salestargettype);
            if (userid != null) {
                DynamicObjectCollection entryentity = userid.getDynamicObjectCollection("entryentity");
                // A user with no department rows leaves the row's organization as it was.
                if (entryentity != null && !entryentity.isEmpty()) {
                    DynamicObject dpt = entryentity.get(0).getDynamicObject("dpt");
                    personnelEntry.set("organization", dpt);
                }
                QFilter qFilter = new QFilter("sysuser", "=", userid.getLong("id"));
                // Only the user's default record counts here, unlike the channel branch of
                // propertyChanged, which matches on the chosen channel.
                qFilter.and(new QFilter("isdefault", "=", '1'));
                qFilter.and("enable", "=", "1");
                boolean exists = QueryServiceHelper.exists("ocdbd_channeluser", qFilter.toArray());
                if (exists) {
                    DynamicObject channeluser = QueryServiceHelper.queryOne("ocdbd_channeluser", "id",
                            qFilter.toArray());
                    DynamicObject channelUserInfo = BusinessDataServiceHelper.loadSingle(channeluser.getLong("id"),
                            "ocdbd_channeluser");
                    personnelEntry.set("channel", channelUserInfo.get("owner"));

                    personnelEntry.set("issaler", channelUserInfo.get("issaler"));
                } else {
                    // No default enabled record clears the channel and resets issaler to false.
                    personnelEntry.set("issaler", false);
                    personnelEntry.set("channel", null);
                }
            } else {
                // Clearing the user also clears the fields derived from it: issaler, channel and
                // organization.
                personnelEntry.set("issaler", false);
                personnelEntry.set("channel", null);
                personnelEntry.set("organization", null);
            }
            // The row was set directly on the data entity, so the view is refreshed to show it.
            this.getView().updateView();
        }

        /**
         * Resolves the personnel row from the first change entry's row index, reading the model's
         * data entity with true passed to getDataEntity.
         */
        private DynamicObject getPersonnelEntry (PropertyChangedArgs e){
            ChangeData[] changeSet = e.getChangeSet();
            int index = changeSet[0].getRowIndex();
            return getModel().getDataEntity(true)
                    .getDynamicObjectCollection("personnelentity").get(index);
        }



}
