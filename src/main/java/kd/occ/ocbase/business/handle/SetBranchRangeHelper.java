/*
 * Rebuilds a tree entry from a multi-select range. The entry is cleared and the picked ids are
 * read from the range rows. Channels that pass the common status filter and match those ids, by
 * sales org or by channel class, are then grouped under their sales org. Each org becomes a parent
 * row, with one child row per channel marked as applied.
 */
package kd.occ.ocbase.business.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * 活动门店范围：按组织范围或渠道分组，把组织及其门店（渠道）填入树形分录
 */
public class SetBranchRangeHelper {

	/**
	 * @param range 组织范围或渠道分组（多选基础资料）
	 * @param isOrgRange true 组织范围，false 渠道分组
	 */
	public static void setBranchRange(IDataModel model, DynamicObjectCollection range, boolean isOrgRange, String entryKey,
			String orgField, String branchField) {
		// The entry is emptied even when the range is empty, so clearing the range also clears the
		// rows.
		model.deleteEntryData(entryKey);
		List<Object> rangeIds = new ArrayList<>();
		for (DynamicObject row : range) {
			rangeIds.add(row.get("fbasedataid_id"));
		}
		if (rangeIds.isEmpty()) {
			return;
		}
		QFilter filter = F7Utils.getCommonStatusFilter();
		filter.and(isOrgRange ? "saleorg" : "channelclass", "in", rangeIds);
		// LinkedHashMap keeps the orgs in the order the query first returns them, which is the
		// order of the parent rows.
		Map<Long, List<Long>> orgBranches = new LinkedHashMap<>();
		for (DynamicObject channel : QueryServiceHelper.query("ocdbd_channel", "id,saleorg", filter.toArray())) {
			orgBranches.computeIfAbsent(channel.getLong("saleorg"), k -> new ArrayList<>()).add(channel.getLong("id"));
		}
		for (Map.Entry<Long, List<Long>> org : orgBranches.entrySet()) {
			int parentRow = model.createNewEntryRow(entryKey);
			model.setItemValueByID(orgField, org.getKey(), parentRow);
			for (Long branchId : org.getValue()) {
				int row = model.appendEntryRow(entryKey, parentRow);
				// Child rows repeat the org beside their channel.
				model.setItemValueByID(orgField, org.getKey(), row);
				model.setItemValueByID(branchField, branchId, row);
				model.setValue("isapply", true, row);
			}
		}
	}
}
