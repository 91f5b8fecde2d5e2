/*
 * Opens the mobile result prompt form as a floating window, carrying a status, title and content,
 * and calls the plugin back when it closes.
 */
package kd.occ.ocbase.business.helper.common;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.occ.ocbase.common.status.MobTipModelStatus;

/**
 * 移动端结果提示页
 */
public class MobTipModelHelper {

	/** 提示页 */
	public static final String FORM_MOBTIP = "ocbase_mobtipmodel";

	/**
	 * 打开结果提示页，关闭时回调 actionId
	 */
	public void openMobTipModel(MobTipModelStatus status, String title, String content, IFormView view,
			IFormPlugin plugin, String actionId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORM_MOBTIP);
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		// The status is passed as its enum constant name, so renaming a MobTipModelStatus constant
		// changes what the prompt receives.
		parameter.setCustomParam("status", status.name());
		parameter.setCustomParam("title", title);
		parameter.setCustomParam("content", content);
		// actionId identifies this close among the plugin's callbacks.
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		view.showForm(parameter);
	}
}
