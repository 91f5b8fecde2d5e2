/*
 * Channel lookups: ids of records in several entities that share a name or credit code, and
 * enabled business partners with a given name that a channel can map to.
 */
package kd.occ.ocdbd.business.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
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
			// Name and credit code combine with OR, so a record matching either one counts. With
			// both blank the filter stays null, and every entity maps to an empty list without a
			// query.
			filter = filter == null ? creditFilter : filter.or(creditFilter);
		}
		for (String entityId : entityIds) {
			List<Object> ids = new ArrayList<>();
			if (filter != null) {
				for (DynamicObject row : QueryServiceHelper.query(entityId, "id", new QFilter[] {filter})) {
					ids.add(row.get("id"));
				}
			}
			// Every entity id gets an entry even without matches. Example: entityIds {a, b}, with
			// name "X" found only in b, gives {a=[], b=[that id]}.
			result.put(entityId, ids);
		}
		return result;
	}

	/**
	 * 查找可以对应渠道的同名商务伙伴，内部组织渠道只对应内部公司的商务伙伴
	 */
	public static DynamicObjectCollection querySameNameParter2Channel(String name, boolean isInnerOrg) {
		QFilter filter = new QFilter("name", "=", name);
		filter.and("enable", "=", Enable.ENABLE.toString());
		if (isInnerOrg) {
			// internal_company > 0 keeps only partners linked to an internal company; for other
			// channels, partners of any kind qualify.
			filter.and("internal_company", ">", 0L);
		}
		return QueryServiceHelper.query("bd_bizpartner", "id,internal_company", filter.toArray());
	}
}
