/*
 * Appends a filter to those a before-F7 event applies on the list filter panel.
 */
package kd.occ.ocbase.formplugin.template;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * F7选择前的常用处理
 */
public class BeForeF7Template {

	/**
	 * 给列表过滤面板的F7加过滤条件
	 */
	public static void fastAddListF7Filter(BeforeFilterF7SelectEvent e, QFilter filter) {
		e.getQfilters().add(filter);
	}
}
