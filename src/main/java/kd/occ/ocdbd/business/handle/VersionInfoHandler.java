/*
 * Switches the active version: every ocdbd_version record with id above zero is marked "1" if its
 * number equals the argument and "0" otherwise, then all are saved in one call; any exception is
 * logged and yields false.
 */
package kd.occ.ocdbd.business.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 版本参数
 */
public class VersionInfoHandler {
	private static final Log logger = LogFactory.getLog(VersionInfoHandler.class);

	/**
	 * 切换到指定版本：该版本的参数数据启用，其余版本禁用；没有该版本或更新失败时返回 false
	 */
	public static boolean enableVersion(String versionNum) {
		try {
			DynamicObject[] versions = BusinessDataServiceHelper.load("ocdbd_version", "id,number,enable",
					new QFilter[] { new QFilter("id", ">", 0L) });
			boolean found = false;
			for (DynamicObject version : versions) {
				boolean current = version.getString("number").equals(versionNum);
				found |= current;
				version.set("enable", current ? "1" : "0");
			}
			// Checked before saving, so an unknown number leaves every record unchanged instead of
			// disabling all versions.
			if (!found) {
				logger.error("version not found: " + versionNum);
				return false;
			}
			SaveServiceHelper.save(versions);
			return true;
		} catch (Exception e) {
			logger.error("enable version " + versionNum + " failed", e);
			return false;
		}
	}
}
