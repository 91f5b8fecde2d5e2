/*
 * Looks up the base currency of the accounting system whose base accounting organisation is orgId.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别
 */
public class CurrencyHelper {

	/**
	 * 组织核算体系的本位币，key为baseCurrencyID
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		Map<String, Long> map = new HashMap<>(2);
		DynamicObject acctSys = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrency",
				new QFilter("baseacctorg", "=", orgId).toArray());
		// When no accounting system matches, the map is returned empty, so get("baseCurrencyID")
		// yields null.
		if (acctSys != null) {
			map.put("baseCurrencyID", acctSys.getLong("basecurrency"));
		}
		return map;
	}
}
