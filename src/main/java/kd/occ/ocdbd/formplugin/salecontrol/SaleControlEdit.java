/*
 * Validates sale-control rule rows as they are imported, and keeps paired fields on the edit form
 * mutually exclusive. For each imported row, checkImportData turns business numbers into ids in a
 * fixed order: sales org, then sales channel when required, then order channel or channel class,
 * then item, item class or item brand. Each resolved id is added to one shared QFilter as an
 * equality condition. The finished filter is checked against ocdbd_salecontrol, and the row is
 * cancelled with a message when any lookup fails or a matching rule already exists. Sales org and
 * sales channel ids are cached in instance maps across rows, while the other lookups go through
 * ImportCache.
 */
package kd.occ.ocdbd.formplugin.salecontrol;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.handle.ImportCache;
import kd.occ.ocbase.business.handle.ImportHandle;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * Listens for F7 lookups itself so that the selection rules for the listed fields stay in
 * SaleControlF7Util.
 */
public class SaleControlEdit extends OcbaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Reads the number given for a field in an import row; a null result is treated as the field
     * being absent.
     */
    private ImportHandle handle = new ImportHandle();

    /**
     * Resolves customer, customer group, item, item class and item brand numbers to ids, and is
     * kept for the life of this plugin instance.
     */
    private final ImportCache cache=new ImportCache();

    /**
     * Allowed codes for the cansale column; CAN_NOT_SALE is also compared with the supplyrelation
     * column to decide whether a sales channel is required.
     */
    public static final String CAN_SALE="A";
    public static final String CAN_NOT_SALE="B";
    public static final String CAN_SALE_NOT_ENABLE="C";

    //保存数据时缓存组织
    private Map<String,Object> saleOrgIdMap;
    //保存数据时缓存销售渠道
    private Map<String,Object> saleChannelIdMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every field listed here hands its F7 filtering to beforeF7Select.
        String[] fields={"saleorg","salechannel","orderchannel","channelclass","item","itemclass","itembrands"};
        this.addF7Listener(this,fields);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        SaleControlF7Util.beforeF7Select(e,this.getModel(),this.getView());
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes are ignored while the inherited triggerChangeEvent flag is false.
        if(!triggerChangeEvent){
            return;
        }

        // The row index is used only for the item fields; orderchannel and channelclass are
        // cleared without one.
        int index=getRowIndex(e);
        String key =e.getProperty().getName();
        // Order channel and channel class clear each other, and item clears both item class and
        // brand; item class and item brand never clear each other.
        switch (key) {
            case "orderchannel":
                this.setValue("channelclass", null, false);
                break;
            case "channelclass":
                this.setValue("orderchannel", null, false);
                break;
            //选择商品后清除商品分类和商品品牌
            case "item":
                this.setValue("itemclass",null,index,false);
                this.setValue("itembrands",null,index,false);
                break;
            case "itemclass" :
                this.setValue("item",null,index,false);
                break;
            case "itembrands" :
                this.setValue("item",null,index,false);
                break;
            // Any other field sets triggerChangeEvent back to true.
            default:triggerChangeEvent=true;
        }
    }


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String,Object> data=e.getSourceData();
        CheckResult result=checkImportData(data);
        // On failure the row is cancelled, the single message is reported at position 0,0, and the
        // after-import event is suppressed for it.
        if(!result.isSuccess()){
            e.setCancel(true);
            List<String> msgList=new ArrayList<>(1);
            msgList.add(result.getMsg());
            e.setCancelMessages(0,0,msgList);
            e.setFireAfterImportData(false);
        }
    }

    /**
     * 检查导入数据
     */
    private CheckResult checkImportData(Map<String, Object> data) {
        // Any exception thrown by a lookup becomes a failed result carrying the exception message.
        try {
            CheckResult result;
            //1 检查组织
            String saleOrgNumber=handle.getNumber(data,"saleorg");
            if(saleOrgNumber==null){
                return CheckResult.returnFalse(ResManager.loadKDString("saleorg(销售组织)不能为空。","SaleControlEdit_0","occ-ocdbd-formplugin"));
            }
            Object saleOrgId=querySaleOrgId(saleOrgNumber);
            if(saleOrgId==null){
                return CheckResult.returnFalse(String.format(ResManager.loadKDString("saleorg(销售组织)【%1$s】不存在。","SaleControlEdit_13","occ-ocdbd-formplugin"),saleOrgNumber));
            }
            // Every check that follows appends an equality condition to this filter, so the final
            // exists query matches only a rule with the same org, channel, order channel or class,
            // and item key.
            QFilter fs=new QFilter("saleorg","=",saleOrgId);
            Object supplyrelation=data.get("supplyrelation");
            Object ownerId=null;
            // Only when supplyrelation is "B" is salechannel required and added to the filter;
            // otherwise ownerId stays null and is passed on as null.
            if(CAN_NOT_SALE.equals(supplyrelation)){
                //2 检查渠道，是否必填
                String ownerNumber=handle.getNumber(data,"salechannel");
                if(StringUtils.isEmpty(ownerNumber)){
                    return CheckResult.returnFalse(ResManager.loadKDString("salechannel(销售渠道)不能为空。","SaleControlEdit_1","occ-ocdbd-formplugin"));
                }
                ownerId=queryOwnerId(ownerNumber);
                if(ownerId==null){
                    return CheckResult.returnFalse(String.format(ResManager.loadKDString("salechannel(销售渠道)【%1$s】不存在。","SaleControlEdit_2","occ-ocdbd-formplugin"),ownerNumber));
                }
                fs.and("salechannel","=",ownerId);
            }

            result=checkOrderChannel(data,saleOrgId,ownerId,fs);
            if(!result.isSuccess()){
                return result;
            }

            // Runs only after every lookup succeeded, so the filter holds all resolved ids.
            boolean exists = QueryServiceHelper.exists("ocdbd_salecontrol", fs.toArray());
            if(exists){
                return CheckResult.returnFalse(ResManager.loadKDString("规则已存在,无需导入。","SaleControlEdit_3","occ-ocdbd-formplugin"));
            }
        }catch (Exception e){
            return CheckResult.returnFalse(e.getMessage());
        }
        return CheckResult.returnTrue();
    }

    private CheckResult checkOrderChannel(Map<String, Object> data, Object saleOrgId, Object saleChannelId,QFilter fs) {
        // A missing cansale becomes the string "null", fails the check below and rejects the row;
        // cansale itself is never added to the filter.
        String canSale=String.valueOf(data.get("cansale"));
        //检查枚举值
        if(!(CAN_NOT_SALE.equals(canSale)||CAN_SALE.equals(canSale)||CAN_SALE_NOT_ENABLE.equals(canSale))){
            return CheckResult.returnFalse(ResManager.loadKDString("cansale输入不合法。","SaleControlEdit_4","occ-ocdbd-formplugin"));
        }

        //订货渠道与订货渠道分类必填其一
        String customerNumber = handle.getNumber(data, "orderchannel") ;
        String customerGroupNumber  = handle.getNumber(data, "channelclass");
        // At least one of the two is required; when both are given, both conditions are added.
        if(customerNumber ==null &&customerGroupNumber ==null  ){
            return CheckResult.returnFalse(ResManager.loadKDString("订货渠道和订货渠道分类二者中必须填一个。","SaleControlEdit_5","occ-ocdbd-formplugin"));
        }

        Object orderChannelId=null;
        if(customerNumber !=null){
            orderChannelId = cache.getCustomerIdFromCache(customerNumber);
            if(orderChannelId ==null){
                return CheckResult.returnFalse(String.format(ResManager.loadKDString("orderchannel(订货渠道)【%1$s】不存在。","SaleControlEdit_6","occ-ocdbd-formplugin"), customerNumber));
            }
            //检查 是否开启可销控制
            Boolean issale=ItemNSaleControlUtil.isSaleControl(saleOrgId,orderChannelId,saleChannelId);
            if(issale==null){
                return CheckResult.returnFalse(ResManager.loadKDString("供货关系未开启可销控制。","SaleControlEdit_7","occ-ocdbd-formplugin"));
            }
            fs.and("orderchannel","=",orderChannelId);
        }


        if(customerGroupNumber !=null){
            Object channelclassId = cache.getcustomerGroupIdFromCache(customerGroupNumber);
            if(channelclassId ==null){
                return CheckResult.returnFalse(String.format(ResManager.loadKDString("channelclass(订货渠道分类)【%1$s】不存在。","SaleControlEdit_8","occ-ocdbd-formplugin"), customerGroupNumber ));
            }
            fs.and("channelclass","=",channelclassId);
        }
        CheckResult result=checkItem(data,fs);
        if(!result.isSuccess()){
            return result;
        }
        return CheckResult.returnTrue();
    }
    private CheckResult checkItem(Map<String, Object> data, QFilter fs) {
        //依次检查商品、商品分类、商品品牌，取第一个已填写的
        String itemNumber = handle.getNumber(data, "item") ;
        if(StringUtils.isEmpty(itemNumber)){
           return checkItemClass(data,fs);
        }
        Object itemId = cache.getItemIdFromCache(itemNumber);
        if(itemId ==null){
            return CheckResult.returnFalse(String.format(ResManager.loadKDString("item(商品)【%1$s】不存在。","SaleControlEdit_9","occ-ocdbd-formplugin"), itemNumber));
        }
        fs.and("item","=",itemId);
        return CheckResult.returnTrue();
    }

    private CheckResult checkItemClass(Map<String, Object> data, QFilter fs) {
        String itemClassNumber = handle.getNumber(data, "itemclass") ;
        if(StringUtils.isEmpty(itemClassNumber)){
            return checkItemBrand(data,fs);
        }
        Object itemClassId = cache.getItemClassIdFromCache(itemClassNumber);
        if(itemClassId ==null){
            return CheckResult.returnFalse(String.format(ResManager.loadKDString("itemclass(商品分类)【%1$s】不存在","SaleControlEdit_10","occ-ocdbd-formplugin"), itemClassNumber));
        }
        fs.and("itemclass","=",itemClassId);
        return CheckResult.returnTrue();
    }

    private CheckResult checkItemBrand(Map<String, Object> data, QFilter fs) {
        String itemBrandNum = handle.getNumber(data, "itembrands") ;
        if(StringUtils.isEmpty(itemBrandNum)){
            // Reached only when item, item class and item brand are all empty.
            return CheckResult.returnFalse(ResManager.loadKDString("商品、商品分类和商品品牌必须输入其中一个","SaleControlEdit_11","occ-ocdbd-formplugin"));
        }
        Object itemBrandId = cache.getItemBrandIdFromCache(itemBrandNum);
        if(itemBrandId ==null){
            return CheckResult.returnFalse(String.format(ResManager.loadKDString("itembrands(商品品牌)【%1$s】不存在","SaleControlEdit_12","occ-ocdbd-formplugin"), itemBrandNum));
        }
        fs.and("itembrands","=",itemBrandId);
        return CheckResult.returnTrue();
    }

    /**
     * 查找销售渠道id
     */
    private Object queryOwnerId(String saleChannelNum) {
        //缓存中没有时加载
        if(saleChannelIdMap ==null || !saleChannelIdMap.containsKey(saleChannelNum)){
            initSaleChannelIdMap(saleChannelNum);
        }
        // The map can still be null when no channel number has been found yet.
        return saleChannelIdMap==null ? null : saleChannelIdMap.get(saleChannelNum);
    }

    /**
     * 查找销售组织 ID
     */
    private Object querySaleOrgId(String saleorgNum) {
        //缓存中没有时加载
        if(saleOrgIdMap==null || !saleOrgIdMap.containsKey(saleorgNum)){
            initSaleOrgIdMap(saleorgNum);
        }
        return saleOrgIdMap==null ? null : saleOrgIdMap.get(saleorgNum);
    }

    private void initSaleOrgIdMap(String saleorgNum) {
        QFilter qf=new QFilter("number","=",saleorgNum);
        // More than one org can share a number; each is put under its number, so the last one read
        // wins.
        Map<Object, DynamicObject>  orgMap=BusinessDataServiceHelper.loadFromCache("bos_org",qf.toArray());
        if(orgMap!=null && orgMap.size()>0){
            if(saleOrgIdMap==null){
                // Capacity is sized from the first result set only; later loads add to the same
                // map.
                saleOrgIdMap=new HashMap<>(orgMap.size());
            }
            for (DynamicObject org:orgMap.values()) {
                saleOrgIdMap.put(org.getString("number"),org.get("id"));
            }
        }
    }

    private void initSaleChannelIdMap(String saleChannelNum) {
        QFilter qf=new QFilter("number","=",saleChannelNum);
        // Same lookup pattern as the sales org map, run against ocdbd_channel.
        Map<Object, DynamicObject> channelMap=BusinessDataServiceHelper.loadFromCache("ocdbd_channel",qf.toArray());
        if(channelMap!=null && channelMap.size()>0){
            if(saleChannelIdMap==null){
                saleChannelIdMap=new HashMap<>(channelMap.size());
            }
            for (DynamicObject saleChannel:channelMap.values()) {
                saleChannelIdMap.put(saleChannel.getString("number"),saleChannel.get("id"));
            }
        }
    }
}
