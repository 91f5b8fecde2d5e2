package kd.occ.ocbase.common.util;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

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
			FieldEdit edit = plugin.getControl(fieldKey);
			edit.setMustInput(mustInput);
		}
	}
}
