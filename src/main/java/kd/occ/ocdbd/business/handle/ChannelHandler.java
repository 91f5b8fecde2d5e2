package kd.occ.ocdbd.business.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 渠道
 */
public class ChannelHandler {

	/**
	 * 按名称或统一社会信用代码查重复的数据：实体标识 -> 重复数据的主键
	 */
	public static Map<String, List<Object>> queryRepateNameOrCreditCode(String name, String creditCode,
			String[] entityIds) {
		Map<String, List<Object>> result = new HashMap<>();
		QFilter filter = null;
		if (StringUtils.isNotEmpty(name)) {
			filter = new QFilter("name", "=", name);
		}
		if (StringUtils.isNotEmpty(creditCode)) {
			QFilter creditFilter = new QFilter("creditcode", "=", creditCode);
			filter = filter == null ? creditFilter : filter.or(creditFilter);
		}
		for (String entityId : entityIds) {
			List<Object> ids = new ArrayList<>();
			if (filter != null) {
				for (DynamicObject row : QueryServiceHelper.query(entityId, "id", new QFilter[] {filter})) {
					ids.add(row.get("id"));
				}
			}
			result.put(entityId, ids);
		}
		return result;
	}
}
