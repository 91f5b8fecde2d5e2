/*
 * Pre-fills a new serial-number record from the custom parameters the opening form passed
 * (channel, sale org, warehouse, location, item, material, status). After a successful save, it
 * returns the saved record's id and number, plus the passed warehouse, location and row index, to
 * the parent, then closes. The two handlers share only the form's custom parameters, so the opener
 * must supply them when showing this form.
 */
package kd.occ.ocdbd.formplugin.sn;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SnMainFileSupplyEdit extends AbstractBasePlugIn {
    public SnMainFileSupplyEdit() {
    }

    /**
     * 创建新数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // One channel value fills channel, sales channel, owner and keeper, and the owner and
        // keeper types are set to the channel entity, so the new record is owned and kept by that
        // channel.
        Object channelid = customParams.get("channel");
        getModel().setValue("channelid", channelid);
        getModel().setValue("salechannelid", channelid);
        getModel().setValue("saleorgid", customParams.get("saleorg"));
        getModel().setValue("channelstockid", customParams.get("warehouse"));
        getModel().setValue("channellocationid", customParams.get("location"));
        getModel().setValue("ownertype", "ocdbd_channel");
        getModel().setValue("ownerid", channelid);
        getModel().setValue("keepertype", "ocdbd_channel");
        getModel().setValue("keeperid", channelid);
        //默认在库类型
        getModel().setValue("channelstocktypeid", 1042808009622820864l);
        //默认库存状态
        getModel().setValue("channelstockstatusid", 1042689155454212096l);
        getModel().setValue("itemid", customParams.get("item"));
        getModel().setValue("materialid", customParams.get("material"));
        getModel().setValue("snstatus", customParams.get("snstatus"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult opResult = e.getOperationResult();
        // These early returns leave the form open and send nothing back when the operation gave no
        // result or failed.
        if (opResult == null) return;

        if (!opResult.isSuccess()) return;
        String opKey = e.getOperateKey();
        if (StringUtils.equals(opKey, "save")) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            DynamicObject serial = getModel().getDataEntity(true);
            long serialid = DynamicObjectUtils.getPkValue(serial);

            Map<String, Object> returnData = new HashMap<>(5);
            returnData.put("serialid", serialid);
            returnData.put("serialno", getModel().getValue("number"));
            // Warehouse, location and rowindex are echoed unchanged from the opening parameters;
            // only serialid and serialno come from the saved record.
            returnData.put("warehouse", customParams.get("warehouse"));
            returnData.put("location", customParams.get("location"));
            returnData.put("rowindex", customParams.get("rowindex"));
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }
}
