/*
 * Opens the list of a base-data property's entity for picking a value. The list is limited to
 * audited and enabled records where the entity has those fields, and the choice comes back through
 * the given close callback.
 */
package kd.occ.ocbase.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 选择基础资料的值
 */
public class SelectBasedataValueUtil {

	/**
	 * 打开基础资料列表（已审核、可用的数据）
	 */
	public static void showF7List(BasedataProp prop, IFormView view, CloseCallBack closeCallBack) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
		ListShowParameter parameter = ShowFormHelper.createShowListForm(type.getName(), false);
		parameter.setCloseCallBack(closeCallBack);
		// Only entities that declare a bill-status field get the filter for BillStatus.C; entities
		// without one list records of every status.
		if (type.getBillStatus() != null) {
			parameter.getListFilterParameter().getQFilters().add(new QFilter(type.getBillStatus(), "=", BillStatus.C));
		}
		// The enable filter depends on a property named exactly "enable"; without one, disabled
		// records stay in the list.
		if (type.getProperties().containsKey("enable")) {
			parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
		}
		view.showForm(parameter);
	}
}
