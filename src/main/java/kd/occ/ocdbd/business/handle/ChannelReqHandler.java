/*
 * Turns the channel request open in a view into a new channel or a new customer. Both paths copy
 * same-named fields from the request and run the platform save operation on the new record. Only
 * when that succeeds do they set the new record on the request's channel or customer field and
 * save the request too. Each call returns the result of saving the new record, not of saving the
 * request.
 */
package kd.occ.ocdbd.business.handle;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 渠道申请：生成渠道、客户
 */
public class ChannelReqHandler {

	/**
	 * Each key must exist on both the request and the channel entity, since values are read and
	 * written under the same name.
	 */
	private static final String[] CHANNEL_FIELDS = {"number", "name", "creditcode", "channeltype", "channelproperty",
			"parent", "salechannel", "saleorg", "isstore", "salecontrolmode", "contactphone", "address", "area",
			"latitude", "longitude", "customer", "saler", "department"};

	private static final String[] CUSTOMER_FIELDS = {"number", "name", "creditcode"};

	/**
	 * 由界面上的渠道申请生成渠道并保存
	 */
	public static OperationResult pushAndSaveChannel(IFormView view, OperateOption option) {
		// getDataEntity(true) asks for the full data, including the entries the function rows
		// below need.
		DynamicObject req = view.getModel().getDataEntity(true);
		DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
		copy(req, channel, CHANNEL_FIELDS);
		DynamicObjectCollection functions = channel.getDynamicObjectCollection("channelfunctions");
		for (DynamicObject function : req.getDynamicObjectCollection("channelfunctions")) {
			// Only the base-data value of each function row is carried over, into a new row of the
			// channel's collection.
			functions.addNew().set("fbasedataid", function.getDynamicObject("fbasedataid"));
		}
		//渠道分类：按分类的标准生成渠道的分类行
		DynamicObject group = req.getDynamicObject("group");
		// Without a group no class row is made; with one, the group's own classification standard
		// fills the row.
		if (group != null) {
			DynamicObject classRow = channel.getDynamicObjectCollection("channelclassentity").addNew();
			classRow.set("classstandard", group.getDynamicObject("classstandard"));
			classRow.set("channelclass", group);
		}
		return save("ocdbd_channel", channel, req, "channel", option);
	}

	/**
	 * 由界面上的渠道申请生成客户并保存，客户回写到渠道申请
	 */
	public static OperationResult pushAndSaveCustomer(IFormView view, OperateOption option) {
		DynamicObject req = view.getModel().getDataEntity(true);
		DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
		copy(req, customer, CUSTOMER_FIELDS);
		// The customer's creating org is the request's sales org.
		customer.set("createorg", req.get("saleorg"));
		return save("bd_customer", customer, req, "customer", option);
	}

	private static void copy(DynamicObject src, DynamicObject target, String[] fields) {
		for (String field : fields) {
			target.set(field, src.get(field));
		}
	}

	private static OperationResult save(String entity, DynamicObject target, DynamicObject req, String linkField,
			OperateOption option) {
		OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {target},
				option);
		// On failure the request stays untouched, and the returned result carries the errors that
		// OperationResultUtil.getErrorInfoMsg can turn into text.
		if (result.isSuccess()) {
			req.set(linkField, target);
			SaveServiceHelper.save(new DynamicObject[] {req});
		}
		return result;
	}
}
