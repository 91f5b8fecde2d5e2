/*
 * Runs the sale control rule list. It blocks the default open-on-click behaviours and replaces the
 * "toadd" operation with a custom add form opened in a new main tab. The list is reloaded after
 * sale-enable or forbid operations, and again when that add form closes through the "refresh"
 * callback. The add form receives the list's first filtered sale organization id and is picked by
 * the list's bill form id.
 */
package kd.occ.ocdbd.formplugin.salecontrol;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class SaleControlRuleList extends OcbaseListPlugin {
	private static final String RE_FRESH = "refresh";
	private static final String TO_ADD = "toadd";
	// 禁售使能
	private static final String UN_CANSALE_ENABLE = "uncansaleenable";
	// 设置可售
	private static final String CANSALE = "cansale";
	// 禁售
	private static final String FORBID_CANSALE = "forbid";
	private static final String DO_CANSALE = "docansale";
	private static final String DO_NOTCANSALE = "donotcansale";

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// Cancelling stops the platform from opening the bill when a hyperlink cell is clicked.
		evt.setCancel(true);
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		evt.setCancel(true);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);

		String key = ((AbstractOperate) evt.getSource()).getOperateKey();
		if (TO_ADD.equalsIgnoreCase(key)) {
			// Cancelling prevents the default add handling, so only showAddPage opens a form.
			evt.setCancel(true);
			showAddPage();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String key = e.getOperateKey();
		switch (key) {
		case DO_CANSALE:
		case DO_NOTCANSALE:
		case UN_CANSALE_ENABLE:
		case FORBID_CANSALE:
		case CANSALE:
			// Reloads rows so they show the sale status these operations changed.
			this.getListView().refresh();
			break;
		case TO_ADD:
			break;
		default:
			break;
		}
	}

	private void showAddPage() {
		// 查询组织Id
		List<Object> saleOrgIdList = ((IListView) this.getView()).getControlFilters().getFilter("saleorg.id");
		// 获取工作台的销售组织id
		FormShowParameter parameter = new FormShowParameter();
		// Stays 0 when no sale org filter value exists; with several values only the first is
		// sent, e.g. [101, 205] gives 101.
		long saleOrgId = 0;
		if (!CommonUtils.isNull(saleOrgIdList)) {
			saleOrgId = Convert.toLong(saleOrgIdList.get(0));
		}
		parameter.setCustomParam("saleorgId", saleOrgId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey(TO_ADD);
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		// Self-control lists open the self item form flagged with fromselfcontrol=1; every other
		// list opens the standard add form.
		if ("ocdbd_selfsalecontrol".equals(param.getBillFormId())) {
			parameter.setCustomParam("fromselfcontrol", "1");
			parameter.setFormId("ocdbd_selfitemsalecontrol");
		} else {
			parameter.setFormId("ocdbd_itemsalecontrol_add");
		}
		// The "refresh" action id is matched in closedCallBack to reload the list once this form
		// closes.
		parameter.setCloseCallBack(new CloseCallBack(this, RE_FRESH));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String key = e.getActionId();
		switch (key) {
		case RE_FRESH:
			this.getListView().refresh();
		default:
			break;
		}
	}
}
