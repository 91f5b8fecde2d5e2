/*
 * Builds open parameters for plain forms and F7 selection lists, leaving it to the caller to show
 * them. Also toggles must-input on form fields.
 */
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开界面工具类
 */
public class FormShowUtils {

	/**
	 * 构建打开表单的参数
	 */
	public static FormShowParameter openNewForm(String caption, String formId, ShowType showType, OperationStatus status,
			Map<String, Object> customParams) {
		FormShowParameter param = new FormShowParameter();
		param.setCaption(caption);
		param.setFormId(formId);
		param.getOpenStyle().setShowType(showType);
		param.setStatus(status);
		// A null map keeps the parameter's own custom params.
		if (customParams != null) {
			param.setCustomParams(customParams);
		}
		return param;
	}

	/**
	 * 设置字段必录
	 */
	public static void setMustInput(AbstractFormPlugin plugin, boolean mustInput, String... fieldKeys) {
		for (String fieldKey : fieldKeys) {
			// Each key must name a field edit control. A missing control or one of another type
			// fails at this line or the next.
			FieldEdit edit = plugin.getControl(fieldKey);
			edit.setMustInput(mustInput);
		}
	}

	/**
	 * 构建选择列表（F7列表）的打开参数，由调用方设置回调并打开
	 *
	 * @param caption     标题，为空时取列表默认标题
	 * @param formId      基础资料标识
	 * @param showType    打开方式
	 * @param filters     过滤条件
	 * @param isMulti     是否多选
	 * @param isLookUp    是否查找模式
	 */
	public static ListShowParameter openChooseList(String caption, String formId, ShowType showType, List<QFilter> filters,
			boolean isMulti, boolean isLookUp) {
		ListShowParameter parameter = new ListShowParameter();
		// The list opens in the generic bos_listf7 form, and setBillFormId chooses which base data
		// it lists.
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(formId);
		// A null caption keeps the list's default title; an empty string is still applied.
		if (caption != null) {
			parameter.setCaption(caption);
		}
		parameter.getOpenStyle().setShowType(showType);
		parameter.setMultiSelect(isMulti);
		parameter.setLookUp(isLookUp);
		if (filters != null) {
			// The filters are appended to any already on the list filter parameter.
			parameter.getListFilterParameter().getQFilters().addAll(filters);
		}
		return parameter;
	}
}
