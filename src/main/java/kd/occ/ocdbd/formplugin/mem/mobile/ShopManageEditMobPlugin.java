/*
 * Mobile edit form for a shop that fills related fields as the user edits and, after a successful
 * save, can attach the saved shop to a cost application entry. On data binding the channel is
 * preset from the customerId parameter and a panel is hidden. Changing the channel copies that
 * channel's customer group into channelgroup, and changing the shop type copies its area range and
 * channel type. Tapping a button requests the phone's location, which comes back through locate
 * and fills longitude, latitude and address. Saving with an entryId parameter writes the shop into
 * that entry and opens a new cost execution form.
 */
package kd.occ.ocdbd.formplugin.mem.mobile;

import java.util.EventObject;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.LocateEvent;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;

public class ShopManageEditMobPlugin extends OCMEMBillFormMobPlugin implements BeforeF7SelectListener {
    /**
     * Field keys shared by beforeBindData, propertyChanged and channel_changed.
     */
    private static String CHANNEL="channel",CHANNELGROUP="channelgroup";
    public static final Log logger = LogFactory.getLog(ShopManageEditMobPlugin.class);
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful save goes on; other operations and failed saves leave the application
        // entry untouched.
        if (!e.getOperateKey().equals("save") || !e.getOperationResult().isSuccess()) return;
        // The id read from the model after the save is the saved shop's key, and that key is what
        // gets written into the entry.
        saveShop(getModel().getValue("id"));
        openCostExecuteEdit();
    }

    /**
     * Does nothing without an entryId. With one, it refuses an entry that already has a shop, so
     * saving this form a second time against the same entry saves the shop but then raises a
     * business error here.
     */
    private void saveShop(Object shopId) {
        Object entryId = getView().getFormShowParameter().getCustomParam("entryId");
        if (entryId!=null){
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(entryId, "ocmem_mcostapply_entry");
            if (entry.get("shop")!=null){
                throw new KDBizException(ResManager.loadKDString("分录已指定门店，不能重复指定。","ShopManageEditMobPlugin_0","occ-ocdbd-formplugin"));
            }
            entry.set("shop", shopId);
            SaveServiceHelper.save(new DynamicObject[]{entry});
            getView().showSuccessNotification(ResManager.loadKDString("门店指定成功。","ShopManageEditMobPlugin_1","occ-ocdbd-formplugin"));
        }
    }
    private void openCostExecuteEdit() {
        Object entryId = getView().getFormShowParameter().getCustomParam("entryId");
        // Without an entryId the form simply stays on the saved shop.
        if (entryId==null) return;
        MobileBillShowParameter param = new MobileBillShowParameter();
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParam("applyEntryId",entryId);
        // ADDNEW overrides the earlier VIEW, so the floating cost execution form opens as a new
        // record tied to the entry by applyEntryId.
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setFormId("ocmem_costexecute_editmob");
        getView().showForm(param);
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Presets the channel from the customerId passed by the opener.
        getModel().setValue(CHANNEL,getView().getFormShowParameter().getCustomParam("customerId"));
        // The panel with key flexpanelap is hidden each time data is bound.
        hiddenFlexpanelap("flexpanelap");
    }

    /**
     * 获取门店编号
     */
    private String getShopNumber() {
        // The number comes from the code rule for the ocdbd_channel entity. The rule is resolved
        // and applied against this blank object, whose channel field holds the channel loaded from
        // customerId.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
        Object customerId = getView().getFormShowParameter().getCustomParam("customerId");
        // A missing customerId is rejected with a business error before anything is loaded.
        if (customerId==null){
            throw new KDBizException(ResManager.loadKDString("未传入渠道参数。","ShopManageEditMobPlugin_2","occ-ocdbd-formplugin"));
        }
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel");
        obj.set("channel",channel);
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(obj.getDataEntityType().getName(), obj, null);
        return CodeRuleServiceHelper.getNumber(codeRuleInfo, obj);
    }

    /**
     * Only starts the request; the coordinates arrive later through locate(LocateEvent).
     */
    private void setLocation() {
        ((IMobileView)getView()).locate();
    }
    @Override
    public void locate(LocateEvent e) {
        super.locate(e);
        logger.info("locate in -------");
        if (e.getMobLocation() != null) {
            Float lon = e.getMobLocation().getLongitude();
            Float lat = e.getMobLocation().getLatitude();
            // Going through toString rather than widening keeps the decimal the phone reported:
            // 0.1f widened directly becomes 0.10000000149011612, while Double.valueOf("0.1") gives
            // 0.1.
            getModel().setValue("longitude", Double.valueOf(lon.toString()));
            getModel().setValue("latitude", Double.valueOf(lat.toString()));
            getModel().setValue("address", e.getMobLocation().getAddressdetail());
        } else {
            // When the event carries no location, the fields keep their values and a tip shows for
            // 3000 ms.
            getView().showTipNotification(ResManager.loadKDString("未获取到手机定位信息。","ShopManageEditMobPlugin_3","occ-ocdbd-formplugin"), 3000);
        }
    }

    /**
     * Hides the control by key through the view the control belongs to.
     */
    private void hiddenFlexpanelap(String key){
        Control control = getView().getControl(key);
        control.getView().setVisible(false,key);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only buttonap is registered here; its taps arrive in click.
        this.addClickListeners(new String[] { "buttonap"});
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Any Button source starts a location request, so any other button registered for clicks
        // would trigger it too.
        if (source instanceof Button){
            logger.info("click in -------");
            setLocation();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatches on the changed field's key: channel and shoptype each refill their dependent
        // fields, and other keys need nothing here.
        String propertyName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        if(CHANNEL.equals(propertyName)){
            this.channel_changed(dataModel);
        }
        if("shoptype".equals(propertyName)){
            this.shoptype_changed(dataModel);
        }
    }

    private void shoptype_changed(IDataModel dataModel) {
        // channelInfo here holds the selected shop type record; its arearange goes straight into
        // area.
        DynamicObject channelInfo = (DynamicObject) dataModel.getValue("shoptype");
        if(channelInfo!=null){
            this.getModel().setValue("area", channelInfo.getString("arearange"));
            QFilter filter = new QFilter("id", "=", channelInfo.getPkValue());
            StringBuilder selector = new StringBuilder();
            selector.append("id,");
            selector.append("number,");
            selector.append("name,");
            selector.append("channeltype,");
            selector.append("channeltype.id,");
            selector.append("channeltype.number,");
            selector.append("channeltype.name");
            // Reloads the shop type from its own entity by id, selecting channeltype so that it
            // can be copied into the form.
            DynamicObject[] documents = BusinessDataServiceHelper.load(channelInfo.getDataEntityType().getName(), selector.toString(), new QFilter[] { filter });
            // If no record is found, area has already been set but channeltype stays unchanged.
            if (documents == null || documents.length == 0) {
                return;
            }
            DynamicObject info = documents[0];
            DynamicObject channeltype = (DynamicObject) info.get("channeltype");
            this.getModel().setValue("channeltype", channeltype);
        }

    }

    private void channel_changed(IDataModel dataModel) {
        // Reloads the chosen channel by id with its customergroup so that channelgroup follows the
        // channel; clearing the channel leaves channelgroup as it was.
        DynamicObject channelInfo = (DynamicObject) dataModel.getValue(CHANNEL);
        if(channelInfo!=null){
            QFilter filter = new QFilter("id", "=", channelInfo.getPkValue());
            StringBuilder selector = new StringBuilder();
            selector.append("id,");
            selector.append("number,");
            selector.append("name,");
            selector.append("customergroup,");
            selector.append("customergroup.id,");
            selector.append("customergroup.number,");
            selector.append("customergroup.name,");
            selector.append("region,");
            selector.append("region.id,");
            selector.append("region.number,");
            selector.append("region.name");
            DynamicObject[] documents = BusinessDataServiceHelper.load(channelInfo.getDataEntityType().getName(), selector.toString(), new QFilter[] { filter });
            // No match leaves channelgroup unchanged.
            if (documents == null || documents.length == 0) {
                return;
            }
            DynamicObject info = documents[0];
            DynamicObject customergroup = (DynamicObject) info.get("customergroup");
            this.getModel().setValue(CHANNELGROUP, customergroup);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar item clicks are not handled here; every one goes to the base class.
        super.itemClick(evt);
    }
}
