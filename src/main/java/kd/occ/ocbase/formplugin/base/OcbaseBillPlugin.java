/*
 * Bill plugin layer that adds a reload from the database and an empty hook for after copying.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据插件基类
 */
public class OcbaseBillPlugin extends OcbaseFormPlugin {

	/**
	 * 从数据库重新加载单据并刷新页面
	 */
	protected void reLoadPage() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Only data that came from the database has a key to reload; a new, unsaved bill is left
		// as it is.
		if (dataEntity.getDataEntityState().getFromDatabase()) {
			this.getModel().load(dataEntity.getPkValue());
			this.getView().updateView();
		}
	}

	/**
	 * 复制数据后
	 */
	public void afterCopyData(EventObject e) {
	}
}
