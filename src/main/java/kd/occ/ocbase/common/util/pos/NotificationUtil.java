/*
 * Shows a message as a tip notification on the given view.
 */
package kd.occ.ocbase.common.util.pos;

import kd.bos.form.IFormView;

/**
 * 提示工具类
 */
public class NotificationUtil {

	/**
	 * 默认的提示信息
	 */
	public static void showDefaultTipNotify(String msg, IFormView view) {
		view.showTipNotification(msg);
	}
}
