/*
 * Base-data plugin layer that copies the owning channel from the opener's page cache into a field.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.form.IFormView;

/**
 * 基础资料插件基类
 */
public class OcbaseBasePlugin extends OcbaseBillPlugin {

	/** 打开者页面缓存中的所属渠道 */
	private static final String CACHE_OWNER = "owner";

	/**
	 * 把打开本页面的列表缓存的所属渠道填到字段
	 */
	protected void SetOwnerFromCache(String key) {
		IFormView parentView = this.getView().getParentView();
		// Only a page opened from another view has a parent. The cached text must parse as a long,
		// or Long.valueOf throws NumberFormatException.
		String owner = parentView == null ? null : parentView.getPageCache().get(CACHE_OWNER);
		if (owner != null && !owner.isEmpty()) {
			// This goes through OcbaseFormPlugin.setValue without a fire flag, so the change event
			// runs.
			this.setValue(key, Long.valueOf(owner));
		}
	}
}
