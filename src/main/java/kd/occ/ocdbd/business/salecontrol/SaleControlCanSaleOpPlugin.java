/*
 * Sets the cansale field of every rule in the operation to one code, chosen by the operation key,
 * and saves the rules in the operation's transaction. docansale and cansale give A, donotcansale
 * and forbid give B, and uncansaleenable gives C. Any other key changes nothing.
 */
package kd.occ.ocdbd.business.salecontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品销控规则：设置可销、不可销、可销未启用
 */
public class SaleControlCanSaleOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads cansale into the data entities so that the value set below has a property to land
		// in and is saved.
		e.getFieldKeys().add("cansale");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String canSale;
		switch (e.getOperationKey()) {
			case "docansale":
			case "cansale":
				canSale = "A";
				break;
			case "donotcansale":
			case "forbid":
				canSale = "B";
				break;
			case "uncansaleenable":
				canSale = "C";
				break;
			default:
				return;
		}
		for (DynamicObject rule : e.getDataEntities()) {
			rule.set("cansale", canSale);
		}
		SaveServiceHelper.save(e.getDataEntities());
	}
}
