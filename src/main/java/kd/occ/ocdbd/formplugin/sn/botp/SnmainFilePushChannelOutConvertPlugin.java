/*
 * Sets up the target bills of a push conversion once the platform has built them. For each target
 * bill it copies the currency from the out-channel's currency and sets the status and a localized
 * remark. If the bill has entries, it sets the total and the first entry's four quantities to one
 * and fills each quantity's unit from the entry item's matching unit field. Entries after the
 * first are left as the conversion produced them.
 */
package kd.occ.ocdbd.formplugin.sn.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SnmainFilePushChannelOutConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The lookup uses the target main entity key, so each element is one whole target bill
        // rather than an entry row.
        ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject channel = DynamicObjectUtils.getDynamicObject(bill, "outchannelid");
            // The currency follows the out-channel picked on the bill, so it is set before the
            // entry check and applies to bills without entries too.
            DynamicObjectUtils.setDynamicObjectLPkValue(bill, "currencyid", DynamicObjectUtils.getPkValue(channel, "currency"));
            bill.set("billstatus", "A");
            bill.set("remark", ResManager.loadKDString("作废序列号",
                    "SnmainFilePushChannelOutConvertPlugin_0", "occ-ocdbd-formplugin"));

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");

            // A bill with no entries keeps the currency, status and remark set above but gets no
            // quantities.
            if(CollectionUtil.isNull(entries)) continue;

            // The same value of one goes to sumqty and to every quantity on the first entry, so
            // the header total equals that entry's quantity.
            BigDecimal qty = BigDecimal.ONE;
            bill.set("sumqty", qty);

            DynamicObject entryInfo = entries.get(0);
            DynamicObject item = DynamicObjectUtils.getDynamicObject(entryInfo, "itemid");
            entryInfo.set("quantity", qty);
            // Each quantity is paired with its own item unit: quantity uses stockunit, snquantity
            // uses serialunit, basequantity uses baseunit and auxquantity uses assistunit.
            DynamicObjectUtils.setDynamicObjectLPkValue(entryInfo, "unitid", DynamicObjectUtils.getPkValue(item, "stockunit"));

            entryInfo.set("snquantity", qty);
            DynamicObjectUtils.setDynamicObjectLPkValue(entryInfo, "snunit", DynamicObjectUtils.getPkValue(item, "serialunit"));

            entryInfo.set("basequantity", qty);
            DynamicObjectUtils.setDynamicObjectLPkValue(entryInfo, "baseunitid", DynamicObjectUtils.getPkValue(item, "baseunit"));

            entryInfo.set("auxquantity", qty);
            DynamicObjectUtils.setDynamicObjectLPkValue(entryInfo, "auxptyunitid", DynamicObjectUtils.getPkValue(item, "assistunit"));
        }
    }
}
