/*
 * Operation plugin that, inside the operation's transaction, writes one status for every selected
 * item against the channel given in the channelid option: "0" for channelupload and "1" for any
 * other operation key, stored in ocdbd_itemchannelup through ItemBusinessHelper.
 */
package kd.occ.ocdbd.business.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.util.Convert;

/**
 * 渠道商品上架（channelupload）、下架（channeldownload）：按操作参数 channelid 写渠道商品状态
 */
public class ItemChannelUpOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		long channelId = Convert.toLong(getOption().getVariableValue("channelid", null));
		Set<Long> itemIds = new HashSet<>();
		// A set, so an item selected twice is written once.
		for (DynamicObject item : e.getDataEntities()) {
			itemIds.add(Convert.toLong(item.getPkValue()));
		}
		String status = "channelupload".equals(e.getOperationKey()) ? "0" : "1";
		ItemBusinessHelper.saveItemStatus("ocdbd_itemchannelup", "channel", channelId, itemIds, status);
	}
}
