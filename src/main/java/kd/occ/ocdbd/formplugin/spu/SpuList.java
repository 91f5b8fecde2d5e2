/*
 * Extends the shared list plugin for two jobs. A new bill opened from the list receives the
 * organisation the list is filtered by. The viewspu operation opens each selected record read-only
 * in its own main tab, at most five at a time.
 */
package kd.occ.ocdbd.formplugin.spu;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class SpuList extends OcbaseListPlugin {
	
	@Override
	public void setFilter(SetFilterEvent e){
		super.setFilter(e);
		
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		
		// Only the first value of the createorgid.id control filter is passed on, so when several
		// organisations are chosen the form gets the first one.
		List<Object> createOrg = ((IListView) this.getView()).getControlFilters().getFilter("createorgid.id");		
		if (!CollectionUtils.isEmpty(createOrg)) {
			// Other bill statuses pass no organisation.
			if(e.getParameter().getBillStatus().compareTo(BillOperationStatus.ADDNEW) == 0)
			{
				Object createOrgId = createOrg.get(0);
				// 把列表过滤的创建组织传给单据表单，用于设置创建组织
				e.getParameter().setCustomParam("createorgid", createOrgId);			
			}
		}		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		
		String operateKey = evt.getOperateKey();
		if("viewspu".equals(operateKey))
		{
			Object[] ids = getSelectIds();
			if (CommonUtils.isNull(ids)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SpuList_0", "occ-ocdbd-formplugin"));
				return;
			}
			// Selecting six ids shows the tip and opens no tab at all.
			if(ids.length>5)
			{
				this.getView().showTipNotification(ResManager.loadKDString("选择的数据不能大于5条。", "SpuList_1", "occ-ocdbd-formplugin"));
				return;
			}
			
			for (Object pk : ids) {
				// Each id gets a fresh parameter because each showForm call opens a separate
				// ocdbd_spu tab.
				BillShowParameter parameter = new BillShowParameter();
				parameter.setPkId(pk);
				parameter.setFormId("ocdbd_spu");
				parameter.setStatus(OperationStatus.VIEW);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// 标记为查看商品打开
				parameter.setCustomParam("viewspu", true);
				this.getView().showForm(parameter);
				
			}
		}
	}
	
}
