/*
 * Edit-form plugin for an order line type that ties the money account field's required and enabled
 * state to the offset type and fills the entry grid from an item list. Clicking addrow opens a
 * filtered item list whose close callback writes the chosen items' ids and materials into new
 * entry rows. setFieldMustInput runs after data binding and on each offset type change.
 */
package kd.occ.ocdbd.formplugin.orderlinetype;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

public class OrderLineTypeEdit extends OcbaseBasePlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is only attached when the layout contains this toolbar; it is what routes
		// its clicks to beforeItemClick.
		Toolbar toolbar = getView().getControl("advcontoolbarap");
	    if (toolbar != null) {
		    toolbar.addItemClickListener(this);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		switch (itemKey) {
		case "addrow":
			showItemInfoPage();
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String key = evt.getActionId();
		ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
		// A null or empty selection ends the callback with no rows added.
		if (rows == null || rows.size() == 0) {
		    return;
		}
		List<Object> itemIdList = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
		switch (key) {
		case "addFromItemInfo":
			// New rows follow the query result's order, not the selection order, and ids that
			// match no record yield fewer rows than were selected.
			DynamicObjectCollection itemDynObjColl = QueryServiceHelper.query("ocdbd_iteminfo",
					String.join(",", "id", "material"), new QFilter("id", "in", itemIdList).toArray());
			int size = itemDynObjColl.size();
			// One batch sized to the result: 3 found items give 3 row indexes, each filled with
			// that item's id and material.
			int[] addRowIndexes = this.getModel().batchCreateNewEntryRow("entryentity", size);
			for (int i = 0; i < size; i++) {
				int rowIndex = addRowIndexes[i];
				DynamicObject itemDynObj = itemDynObjColl.get(i);
				this.setValue("itemid", itemDynObj.getLong("id"), rowIndex);
				this.setValue("materialid", itemDynObj.getLong("material"), rowIndex);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Assumes the change set has at least one entry; the old value is kept so a rejected
		// choice can be restored.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		switch (key) {
		case "offsettype":
		    // Runs before the value checks, so the control state follows the value just chosen,
		    // even one reverted below.
		    this.setFieldMustInput();
			Object offsetType = this.getModel().getValue("offsettype");
			// 抵扣类型不为 1 时清空资金账户
			boolean isOffsetAllowed = "1".equals(offsetType);
			// Switching to, say, 3 empties moneyaccountid, while 1 or 2 leave it untouched here.
			if (!isOffsetAllowed && !"2".equals(offsetType)) {
				this.setValue("moneyaccountid", null);
			}
			boolean isOffsetForbidden = "2".equals(offsetType);
			// 不允许手工选择类型 2，恢复原值并提示
			if (isOffsetForbidden) {
				this.setValue("offsettype", oldValue);
				getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u624b\u5de5\u65b0\u589e\u4e0d\u5141\u8bb8\u62b5\u6263\u7684\u8ba2\u5355\u884c\u7c7b\u578b\u3002", "OrderLineTypeEdit_0", "occ-ocdbd-formplugin", new Object[0]));
				return;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Applies the offset type rule once data is loaded, so an existing record opens with the
		// account control in the matching state.
		this.setFieldMustInput();
	}

	/**
	 * 根据抵扣类型设置资金账户是否必录、是否可编辑
	 */
	private void setFieldMustInput() {

		BasedataEdit basedataCtrl = getView().getControl("moneyaccountid");
		boolean isMustInput = "1".equals(this.getModel().getValue("offsettype"));
		// Only offset type 1 makes the account required and editable; any other value, null
		// included, leaves it optional and disabled.
		basedataCtrl.setMustInput(isMustInput);
		getView().setEnable(isMustInput, "moneyaccountid");
	}

	private void showItemInfoPage() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("ocdbd_iteminfo",true,0,true);
		// This action id must match the addFromItemInfo case in closedCallBack, or the selection
		// is ignored.
		parameter.setCloseCallBack(new CloseCallBack(this, "addFromItemInfo"));
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.getQFilters().add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		listFilterParameter.getQFilters().add(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
		DynamicObjectCollection orgColl = CommonUtils.getAllCuOrgByAppNumber("ocdbd_iteminfo", "ocdbd");
		if (!(CommonUtils.isNull(orgColl))) {
			// Items created by any returned organisation are listed, plus any item whose
			// ctrlstrategy is 5 whatever its organisation.
			QFilter orgFilter = new QFilter("createorg", "in", orgColl.stream().map(obj -> obj.getLong("id"))
					.collect(Collectors.toList()));
			orgFilter = orgFilter.or(new QFilter("ctrlstrategy", "=", "5"));
			listFilterParameter.getQFilters().add(orgFilter);
		} else {
			// 无可用组织时不显示任何商品
			listFilterParameter.getQFilters().add(new QFilter("id", "=", 0));
		}
		parameter.setListFilterParameter(listFilterParameter);
		this.getView().showForm(parameter);
	}
	
}
