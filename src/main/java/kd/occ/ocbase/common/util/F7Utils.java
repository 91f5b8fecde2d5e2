package kd.occ.ocbase.common.util;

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
		filter.and("enable", "=", "1");
		return filter;
	}

	/**
	 * 可用数据的过滤条件
	 */
	public static QFilter getEnableFilter() {
		return new QFilter("enable", "=", "1");
	}

	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
	}

	public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
		if (filters != null) {
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
		}
	}

	/**
	 * 按可销控制过滤商品F7
	 */
	public static void addItemF7Filter(BeforeF7SelectEvent e, ItemSaleControlVO saleControlVO) {
		if (saleControlVO.getType() == ItemSaleControlTypeEnum.BYMYITEM) {
			// 本渠道的自有商品
			QFilter filter = new QFilter("goodsbelong", "=", "1");
			filter.and("createchannelid", "=", saleControlVO.getSaleChannelId());
			addF7Filter(e, filter);
		}
		if (saleControlVO.isOnlyEnable()) {
			addF7Filter(e, new QFilter("enable", "=", "1"));
		}
	}
}
