/*
 * Resolves an entity's base-data control strategy from bos_bdctrlstrategy rows. It prefers the
 * create organization's own row, then the organization-0 row, then the caller's fallback.
 */
package kd.occ.ocbase.common.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料管控策略
 */
public class CtrlStrategyUtils {

	/**
	 * 基础资料在创建组织下的默认管控策略：先取该组织的设置，再取全局设置，都没有时为defaultCtrlStrategy
	 */
	public static String getDefaultCtrlStrategy(String entity, long createOrgId, String defaultCtrlStrategy) {
		String strategy = null;
		String strategyOfAll = null;
		QFilter filter = new QFilter("entity", "=", entity);
		for (DynamicObject row : QueryServiceHelper.query("bos_bdctrlstrategy", "createorg,ctrlstrategy", filter.toArray())) {
			if (row.getLong("createorg") == createOrgId) {
				strategy = row.getString("ctrlstrategy");
			} else if (row.getLong("createorg") == 0L) {
				strategyOfAll = row.getString("ctrlstrategy");
			}
		}
		// Example: rows {org 5: X, org 0: Y} give X for createOrgId 5 and Y for 7. No rows give
		// the fallback, and among duplicate rows for one org the last one read wins.
		return strategy != null ? strategy : strategyOfAll != null ? strategyOfAll : defaultCtrlStrategy;
	}
}
