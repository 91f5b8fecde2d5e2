package kd.occ.ocbase.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class F7Utils {

	/**
	 * 可用数据的过滤条件
	 */
	public static QFilter getEnableFilter() {
		return new QFilter("enable", "=", "1");
	}

	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
	}
}
