/*
 * Resolves base-data numbers to ids during an import, querying at most once per entity and number,
 * and keeps every answer in memory for the life of the instance.
 */
package kd.occ.ocbase.business.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入时按编码查找基础资料ID，查过的编码缓存起来
 */
public class ImportCache {

	/**
	 * Entity name to a map of number to id; a number that matched nothing is stored with a null
	 * id.
	 */
	private final Map<String, Map<String, Object>> cache = new HashMap<>();

	/** 渠道 */
	public Object getCustomerIdFromCache(String number) {
		return getIdFromCache("ocdbd_channel", number);
	}

	/** 渠道分类 */
	public Object getcustomerGroupIdFromCache(String number) {
		return getIdFromCache("ocdbd_channelclass", number);
	}

	public Object getItemIdFromCache(String number) {
		return getIdFromCache("ocdbd_iteminfo", number);
	}

	public Object getItemClassIdFromCache(String number) {
		return getIdFromCache("mdr_item_class", number);
	}

	public Object getItemBrandIdFromCache(String number) {
		return getIdFromCache("mdr_item_brand", number);
	}

	private Object getIdFromCache(String entity, String number) {
		Map<String, Object> ids = cache.computeIfAbsent(entity, k -> new HashMap<>());
		// Testing containsKey rather than for null caches missing records too, so an unknown
		// number is queried only once.
		if (!ids.containsKey(number)) {
			// Lookup is by number only, with no status or organisation condition.
			DynamicObject obj = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray());
			ids.put(number, obj == null ? null : obj.get("id"));
		}
		return ids.get(number);
	}
}
