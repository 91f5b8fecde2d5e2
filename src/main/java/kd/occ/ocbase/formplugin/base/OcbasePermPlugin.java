/*
 * Permission gate run before form operations. Unless the page cache holds "true" under hasRight,
 * it asks the permission service whether the current user may perform the operation key on this
 * entity in the current org. If not, it shows an error and cancels the operation.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 操作权限校验插件：按当前用户在当前组织的权限校验表单操作，无权限时取消操作
 */
public class OcbasePermPlugin extends AbstractFormPlugin {

	/** 表单代码已确认有权限的操作（页面缓存） */
	public static final String CACHE_HASRIGHT = "hasRight";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Once "true" is stored under this key, every later operation on the page skips the
		// service call.
		if ("true".equals(this.getPageCache().get(CACHE_HASRIGHT))) {
			return;
		}
		String key = ((FormOperate) args.getSource()).getOperateKey();
		MainEntityType entityType = this.getModel().getDataEntityType();
		int result = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
				RequestContext.get().getOrgId(), entityType.getAppId(), entityType.getName(), key);
		// Any result other than 1 counts as denied; the message shows the raw operate key, not a
		// display name.
		if (result != 1) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("无“%s”操作的权限，请联系管理员。", "OcbasePermPlugin_0", "occ-ocbase-formplugin"), key));
			args.setCancel(true);
		}
	}
}
