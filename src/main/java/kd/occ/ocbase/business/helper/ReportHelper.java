/*
 * Opens the channel link report in a new main tab, passing the chosen channel ids as a custom
 * parameter.
 */
package kd.occ.ocbase.business.helper;

import java.util.Arrays;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开报表
 */
public class ReportHelper {

	/**
	 * 打开渠道关系链路报表，查看所选渠道
	 */
	public static void showChannelLinkRPT(IFormView view, Object[] channelIds) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ocdbd_channellinkrpt");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The array is passed as a list under the key channelids.
		parameter.setCustomParam("channelids", Arrays.asList(channelIds));
		view.showForm(parameter);
	}
}
