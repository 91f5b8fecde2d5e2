/*
 * Opens the map point-picking form as a floating window and registers a close callback so the
 * calling plugin is notified when the picker closes.
 */
package kd.occ.ocbase.business.customcontrol;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 地图选点
 */
public class CustomGeoMapHelper {

	/** 地图选点页面 */
	public static final String FORM_GEOMAP = "ocbase_customgeomap";

	/**
	 * 打开地图选点，关闭时以 CustomGeoMapPoint 回调 actionId
	 */
	public void getLocationWithMap(IFormView view, IFormPlugin plugin, String actionId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORM_GEOMAP);
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		// The callback routes to plugin with actionId, letting the caller tell this close apart
		// from those of its other child forms.
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		view.showForm(parameter);
	}
}
