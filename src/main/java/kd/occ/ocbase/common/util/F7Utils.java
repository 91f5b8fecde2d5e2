/*
 * Builds QFilter conditions and attaches them to F7 selection lists opened through
 * BeforeF7SelectEvent. The getters each return a new QFilter. The addF7Filter overloads append to
 * the filter list of the event's ListShowParameter, and addItemF7Filter and addF7FilterIncludeSelf
 * combine the two.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;

public class F7Utils {

	/**
	 * 已审核且可用
	 */
	public static QFilter getCommonStatusFilter() {
		QFilter filter = new QFilter("status", "=", "C");
		// The result of and() is discarded, so the enable condition reaches the caller only
		// because and() extends filter itself.
		filter.and("enable", "=", "1");
		return filter;
	}

	/**
	 * 可用数据的过滤条件
	 */
	public static QFilter getEnableFilter() {
		return new QFilter("enable", "=", "1");
	}

	/**
	 * The cast assumes the F7 opens as a list; any other show parameter type throws
	 * ClassCastException.
	 */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
	}

	public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
		// A null list adds nothing, and so does an empty one.
		if (filters != null) {
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
		}
	}

	/**
	 * 按可销控制过滤商品F7
	 */
	public static void addItemF7Filter(BeforeF7SelectEvent e, ItemSaleControlVO saleControlVO) {
		// The own-item restriction applies only for BYMYITEM, while the enable filter is checked
		// independently, so either, both or neither may be added.
		if (saleControlVO.getType() == ItemSaleControlTypeEnum.BYMYITEM) {
			// 本渠道的自有商品
			QFilter filter = new QFilter("goodsbelong", "=", "1");
			filter.and("createchannelid", "=", saleControlVO.getSaleChannelId());
			addF7Filter(e, filter);
		}
		if (saleControlVO.isOnlyEnable()) {
			addF7Filter(e, getEnableFilter());
		}
	}

	/**
	 * 加过滤条件，已选的自身（selfId）不受过滤影响
	 */
	public static void addF7FilterIncludeSelf(BeforeF7SelectEvent e, long selfId, QFilter... filters) {
		QFilter filter = null;
		// Non-null filters are joined with AND and null entries are skipped; if none remain,
		// nothing is added at all.
		for (QFilter f : filters) {
			if (f != null) {
				filter = filter == null ? f : filter.and(f);
			}
		}
		if (filter == null) {
			return;
		}
		// With selfId > 0 the list shows id = selfId OR all filters, so the record already chosen
		// stays visible; selfId 5 with enable = 1 still lists record 5 when it is disabled.
		addF7Filter(e, selfId > 0 ? new QFilter("id", "=", selfId).or(filter) : filter);
	}

	/**
	 * 销售组织：有销售职能的可用组织
	 */
	public static QFilter getSaleOrgFitler() {
		return new QFilter("fissale", "=", Boolean.TRUE).and("enable", "=", Boolean.TRUE);
	}

	/**
	 * 人员、部门F7包含所有下级组织
	 */
	public static void setOrgUserF7IncludeAllSub(BeforeF7SelectEvent e) {
		e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
	}

	/**
	 * 恒假的过滤条件
	 */
	public static QFilter getEveFalseFilter() {
		// Matches nothing as long as no record has id 0, which leaves the F7 list empty.
		return new QFilter("id", "=", 0L);
	}

	/**
	 * 商品F7的可销过滤：销售渠道已上架的商品
	 */
	public static List<QFilter> getItemF7Filter(ItemSaleControlVO saleControlVO, int maxCount, QFilter initFilter) {
		List<QFilter> filters = new ArrayList<>(1);
		// Gives an empty list, never null, when saleControlVO is null or its channel id is not
		// positive. Otherwise it holds one subquery filter limiting id to that channel's rows with
		// FITEMSTATUS '0'.
		if (saleControlVO != null && saleControlVO.getSaleChannelId() > 0) {
			String sql = " (SELECT FITEMID FROM t_ocdbd_itemchannelup WHERE FITEMSTATUS = '0' AND FCHANNELID = "
					+ saleControlVO.getSaleChannelId() + " )";
			filters.add(QFilter.sqlExpress("id", "in", sql));
		}
		return filters;
	}
}
