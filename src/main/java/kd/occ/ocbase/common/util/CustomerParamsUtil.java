/*
 * Supplies the default field values for a new customer parameters record as a map from field key
 * to value.
 */
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class CustomerParamsUtil {

	/**
	 * 客户参数（ocdbd_customer_params）新建时的默认值：字段标识 -> 值
	 */
	public static Map<String, Object> getParamsDefaultVal() {
		Map<String, Object> params = new HashMap<>(16);
		// Type codes are stored as the string 1, and the two flags as Boolean false.
		params.put("recusetype", "1");
		params.put("isinvreserve", Boolean.FALSE);
		params.put("isallot", Boolean.FALSE);
		params.put("enoughshowtype", "1");
		// The display texts come from ResManager.loadKDString under their resource keys, so they
		// follow the current language instead of staying fixed text.
		params.put("enoughshowvalue",
				ResManager.loadKDString("充足", "CustomerParamsUtil_0", "occ-ocdbd-formplugin", new Object[0]));
		params.put("tensionshowtype", "1");
		params.put("tensionshowvalue",
				ResManager.loadKDString("紧张", "CustomerParamsUtil_1", "occ-ocdbd-formplugin", new Object[0]));
		params.put("stockoutshowtype", "1");
		params.put("stockoutshowvalue",
				ResManager.loadKDString("缺货", "CustomerParamsUtil_2", "occ-ocdbd-formplugin", new Object[0]));
		return params;
	}
}
