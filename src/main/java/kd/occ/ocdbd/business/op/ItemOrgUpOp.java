/*
 * Operation plugin that, inside the operation's transaction, sets the receipt status of every
 * selected item for the sales org given in the saleorg option: "1" for orgupload and "0" for any
 * other key, written to ocdbd_itemupmanage through ItemBusinessHelper.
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
 * 单品接收（orgupload）、取消接收（orgdownload）：按操作参数 saleorg 写销售组织的商品接收状态
 */
public class ItemOrgUpOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		long saleOrgId = Convert.toLong(getOption().getVariableValue("saleorg", null));
		Set<Long> itemIds = new HashSet<>();
		for (DynamicObject item : e.getDataEntities()) {
			itemIds.add(Convert.toLong(item.getPkValue()));
		}
		String status = "orgupload".equals(e.getOperationKey()) ? "1" : "0";
		ItemBusinessHelper.saveItemStatus("ocdbd_itemupmanage", "saleorg", saleOrgId, itemIds, status);
	}
}
