/*
 * Keeps the fenable column of over-sale policy entry rows in step with list operations, and blocks
 * submit and enable when a policy would overlap another. beforeDoOperation runs first. For submit,
 * allenable and entryenable, it loads each affected bill and rejects it if any entry's item and
 * date range overlaps another row. That row may be a status C, row-enabled row of another policy
 * for the same resource stock, or another entry of the same item in the same bill. Only after a
 * successful operation does afterDoOperation write fenable, for the selected rows or all rows of
 * the current list, through updateEnable in its own transaction.
 */
package kd.occ.ocdbd.formplugin.oversalepolicy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class OverSalePolicyListPlugin extends OcbaseListPlugin {
	/**
	 * Operation keys matched in both event handlers; BILLLISTAP names the list control whose
	 * selected rows beforeDoOperation checks.
	 */
	private static final String BILLLISTAP = "billlistap", 
			ENTRYENABLE="entryenable", ENTRYDISABLE="entrydisable",
			ALLENABLE = "allenable", ALLDISABLE = "alldisable"; 

	/**
	 * Runs after the platform has executed the operation. The database update happens only when a
	 * result exists and reports success, so a failed or vetoed enable leaves fenable untouched.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		OperationResult operationResult = e.getOperationResult();
		if (operationResult != null && operationResult.isSuccess()) {
			String key = e.getOperateKey();
			switch (key) {
				case ENTRYENABLE:
					setEnable(Boolean.TRUE);
					break;
				case ENTRYDISABLE:
					setEnable(Boolean.FALSE);
					break;
				case ALLENABLE:
					setAllEnable(Boolean.TRUE);
					break;
				case ALLDISABLE:
					setAllEnable(Boolean.FALSE);
					break;
				case "copy":
					System.out.println("ddd");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Writes the flag for every row in the current list, then calls setEnable, which issues the
	 * same update again for the selected rows.
	 */
	private void setAllEnable(Boolean isEnable){
		ListSelectedRowCollection currentListAllRowCollection = this.getCurrentListAllRowCollection();
		String updatesql = "update t_ocdbd_ospolicydtl set fenable = ? where FENTRYID = ?";//执行操作的sql语句
		updateEnable(currentListAllRowCollection, isEnable, updatesql);
		this.setEnable(isEnable);
	}

	/***
	 * 设置列表选择行的销售政策的可用状态
	 * @param isEnable  可用状态
	 */
	private void setEnable(Boolean isEnable) {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		String updatesql = "update t_ocdbd_ospolicydtl set fenable = ? where FENTRYID = ?";//执行操作的sql语句
		updateEnable(selectedRows, isEnable, updatesql);
	}



	/**
	 * Turns each entry primary key into one parameter row [isEnable, entryId], matching the order
	 * of the two placeholders in updatesql, and sends all rows as one batch on the drp route.
	 * Example: three selected entries give three rows of two values each. An empty selection
	 * issues no statement.
	 */
	private void updateEnable(ListSelectedRowCollection selectedRows, Boolean isEnable, String updatesql) {
		Object[] entryIds = selectedRows.getEntryPrimaryKeyValues();//获取列表选中行的分录主键
		//DB.executeBatch 批量更新销售政策信息
		try (TXHandle txHandle = TX.requiresNew()) {
			// The batch runs in a new transaction, apart from the caller's. Any failure marks it
			// for rollback before rethrowing, so a partly applied batch is not committed.
			try {
				List<Object[]> paramsList = new ArrayList<Object[]>(entryIds.length);

				for (Object object : entryIds) {
					List<Object> dataValueList = new ArrayList<Object>(2);
					dataValueList.add(isEnable);
					dataValueList.add(object);
					paramsList.add(dataValueList.toArray());
				}

				if(paramsList.size() > 0) {
					DB.executeBatch(new DBRoute("drp"), updatesql, paramsList);
				}
			} catch (Throwable ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
	}

    /**
     * Validates before the operation runs; throwing KDBizException aborts it and shows the
     * message. For allenable the check covers every row of the current list, otherwise only the
     * selected rows. Each row loads its whole bill by primary key, so a bill with several selected
     * entry rows is checked once per row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String formId =  ((IListView)this.getView()).getBillFormId();//单据formid
        String key = op.getOperateKey();
        BillList billList = (BillList) this.getControl(BILLLISTAP);//获取列表控件
        ListSelectedRowCollection listSelectedRowCol = ALLENABLE.equals(key) ? this.getCurrentListAllRowCollection() : billList.getSelectedRows();//获取列表选中行，全部启用时为列表全部行
        if("submit".equals(key)|| ALLENABLE.equals(key)||ENTRYENABLE.equals(key)){
            for (ListSelectedRow selectedRow : listSelectedRowCol) {
                DynamicObject policyBill = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),formId);
                DynamicObject resoustock = policyBill.getDynamicObject("resoustockid");
                // Stays 0 when the bill has no resource stock, and the query then compares
                // resoustockid with 0.
                long resoustockId=0;
                if(resoustock!=null){
                    resoustockId = DynamicObjectUtils.getPkValue(resoustock);
                }
                DynamicObjectCollection policyEntity = policyBill.getDynamicObjectCollection("policyentity");
                for (DynamicObject policy : policyEntity) {
                    DynamicObject item = DynamicObjectUtils.getDynamicObject(policy,"item");
                    long itemId = DynamicObjectUtils.getPkValue(item);
                    Date beginDate = DynamicObjectUtils.getDate(policy,"begindt");
                    Date endDate = DynamicObjectUtils.getDate(policy,"enddt");
                    // The three filters together find any other row whose range touches
                    // [beginDate, endDate]: one holding endDate, one holding beginDate, and one
                    // lying wholly inside. Example: a new entry for days 5–20 against an existing
                    // row for days 1–10 matches the second; an existing row for days 8–12 matches
                    // the third.
                    QFilter endOverlapFilter=new QFilter("policyentity.item.id","=",itemId);
                    endOverlapFilter.and("status", "=", "C");
                    endOverlapFilter.and("policyentity.rowenable", "=", "1");
                    endOverlapFilter.and("policyentity.begindt", "<=", endDate);
                    endOverlapFilter.and("policyentity.enddt", ">=", endDate);
                    endOverlapFilter.and("resoustockid", "=", resoustockId);

                    QFilter beginOverlapFilter=new QFilter("policyentity.item.id","=",itemId);
                    beginOverlapFilter.and("status", "=", "C");
                    beginOverlapFilter.and("policyentity.rowenable", "=", "1");
                    beginOverlapFilter.and("policyentity.begindt", "<=", beginDate);
                    beginOverlapFilter.and("policyentity.enddt", ">=", beginDate);
                    beginOverlapFilter.and("resoustockid", "=", resoustockId);

                    QFilter insideFilter=new QFilter("policyentity.item.id","=",itemId);
                    insideFilter.and("status", "=", "C");
                    insideFilter.and("policyentity.rowenable", "=", "1");
                    insideFilter.and("policyentity.begindt", ">=", beginDate);
                    insideFilter.and("policyentity.enddt", "<=", endDate);
                    insideFilter.and("resoustockid", "=", resoustockId);

                    QFilter qFilter = endOverlapFilter.or(beginOverlapFilter).or(insideFilter);
                    //同一商品、同一资源仓在重叠期间已有审核且启用的负卖政策则不允许
                    DynamicObjectCollection result = QueryServiceHelper.query("ococic_oversalepolicy","number",new QFilter[]{qFilter, new QFilter("id","!=",policyBill.getPkValue())});
                    if(result.size()>0){
                        throw new KDBizException(String.format(ResManager.loadKDString("商品[%1$s]已在编号[%2$s]负卖政策中存在了", "OverSalePolicyListPlugin_1", "occ-ocdbd-formplugin", new Object[0]),
                                DynamicObjectUtils.getString(item, "name"),DynamicObjectUtils.getString(result.get(0), "number")));
                    }

                    // Compares each entry with every other entry of the same item in the bill,
                    // using the same three inclusive tests on epoch milliseconds, so ranges
                    // sharing only an end point still count as overlapping. Each clashing pair
                    // would be found twice, but the first throw ends the check.
                    for (DynamicObject otherPolicy : policyEntity) {
                        Date otherBeginDate = DynamicObjectUtils.getDate(otherPolicy,"begindt");
                        Date otherEndDate = DynamicObjectUtils.getDate(otherPolicy,"enddt");
                        if(otherPolicy != policy && itemId == DynamicObjectUtils.getPkValue(otherPolicy,"item") && ((otherBeginDate.getTime() <= beginDate.getTime() && otherEndDate.getTime() >= beginDate.getTime())
                                ||(otherBeginDate.getTime() <= endDate.getTime() && otherEndDate.getTime() >= endDate.getTime())
                                ||(otherBeginDate.getTime() >= beginDate.getTime() && otherEndDate.getTime() <= endDate.getTime()))){
                            throw new KDBizException(String.format(ResManager.loadKDString("商品[%1$s]负卖政策不能重叠", "OverSalePolicyListPlugin_2", "occ-ocdbd-formplugin", new Object[0]),
                                    DynamicObjectUtils.getString(item, "name")));
                        }

                    }

                }
            }
        }

    }
}
