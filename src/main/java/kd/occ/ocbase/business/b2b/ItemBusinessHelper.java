/*
 * Builds the standard ordering-portal item filter, and reads and writes per-user attention records
 * and per-owner item status rows. Attention lookups are keyed by the current user plus an entity
 * and item field that the caller names, so one set of methods serves any attention entity with a
 * user field. saveItemAttention reads existing attention before inserting, and saveItemStatus
 * loads existing status rows before updating or creating them, so both act as upserts over the
 * given item ids. The two status readers share queryItemStatus, which turns rows into an
 * item-to-status map.
 */
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 订货门户商品
 */
public class ItemBusinessHelper {

	/**
	 * 订货门户商品的默认过滤：已审核、可用
	 */
	public static QFilter getDpItemFilter() {
		// The two conditions are ANDed: status must equal the audited code and enable the enabled
		// code.
		QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		return filter;
	}

	/**
	 * 当前用户关注（常用）的全部商品
	 */
	public static List<Long> queryAttentionItemIds(String entity, String itemField) {
		return queryAttentionItemIds(entity, itemField, null);
	}

	/**
	 * 当前用户关注（常用）的商品，限定在 itemIds 之内
	 */
	public static List<Long> queryAttentionItemIds(String entity, String itemField, List<Long> itemIds) {
		// Rows are limited to the current user, so each user reads only their own attention list.
		QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId());
		// A null list means no item restriction; any non-null list, even an empty one, adds an
		// in-condition on the item field.
		if (itemIds != null) {
			filter.and(new QFilter(itemField, "in", itemIds));
		}
		// distinct drops ids that appear in more than one row, e.g. rows 5, 5, 7 give [5, 7].
		return QueryServiceHelper.query(entity, itemField, filter.toArray()).stream()
				.map(row -> row.getLong(itemField)).distinct().collect(Collectors.toList());
	}

	/**
	 * 加入关注（常用），已有的不重复加入
	 */
	public static void saveItemAttention(List<Long> itemIds, String entity, String itemField) {
		// Existing attention is read only for the requested ids, to decide which of them still
		// need a new row.
		List<Long> existIds = queryAttentionItemIds(entity, itemField, itemIds);
		List<DynamicObject> attentions = new ArrayList<>(itemIds.size());
		long userId = UserUtil.getCurrUserId();
		for (Long itemId : itemIds) {
			// Adding each new id to existIds also skips duplicates inside itemIds itself, e.g.
			// input [3, 3] with no stored row creates one record.
			if (!existIds.contains(itemId)) {
				DynamicObject attention = BusinessDataServiceHelper.newDynamicObject(entity);
				// Reference values are written through the "_id" suffix of user and of itemField.
				attention.set("user_id", userId);
				attention.set(itemField + "_id", itemId);
				attentions.add(attention);
				existIds.add(itemId);
			}
		}
		// All new records are saved in one call; when nothing is new an empty array is passed.
		SaveServiceHelper.save(attentions.toArray(new DynamicObject[0]));
	}

	/**
	 * 取消关注（常用）
	 */
	public static int deleteItemAttention(List<Long> itemIds, String entity, String itemField) {
		// Only the current user's rows for the given items are deleted, and the count from
		// DeleteServiceHelper.delete is returned.
		QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId());
		filter.and(new QFilter(itemField, "in", itemIds));
		return DeleteServiceHelper.delete(entity, filter.toArray());
	}

	/**
	 * 商品在渠道上的上下架状态
	 */
	public static Map<Long, String> queryItemChannelStatus(long channelId, List<Long> itemIds) {
		QFilter filter = new QFilter("channel", "=", channelId);
		filter.and(new QFilter("item", "in", itemIds));
		// Each item id maps to its itemstatus on the channel; items without a row are absent from
		// the map.
		return queryItemStatus("ocdbd_itemchannelup", filter);
	}

	/**
	 * 商品在销售组织上的接收状态
	 */
	public static Map<Long, String> queryItemOrgStatus(long saleOrgId, List<Long> itemIds) {
		QFilter filter = new QFilter("saleorg", "=", saleOrgId);
		filter.and(new QFilter("item", "in", itemIds));
		// Items with no row for the sales organisation are absent from the result.
		return queryItemStatus("ocdbd_itemupmanage", filter);
	}

	/**
	 * If several rows share an item, the one read last wins in the map.
	 */
	private static Map<Long, String> queryItemStatus(String entity, QFilter filter) {
		Map<Long, String> statusMap = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, "item,itemstatus", filter.toArray())) {
			statusMap.put(row.getLong("item"), row.getString("itemstatus"));
		}
		return statusMap;
	}

	/**
	 * 按商品写入状态行：已有的改状态，没有的新增
	 */
	public static void saveItemStatus(String entity, String ownerField, long ownerId, Set<Long> itemIds,
			String status) {
		// Rows are scoped by ownerField equal to ownerId and limited to the given items.
		QFilter filter = new QFilter(ownerField, "=", ownerId);
		filter.and(new QFilter("item", "in", itemIds));
		Map<Long, DynamicObject> rows = new HashMap<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(entity, "item,itemstatus," + ownerField,
				filter.toArray())) {
			// Loaded rows are indexed by item id so each requested item is found with one map
			// lookup below.
			rows.put(row.getLong("item_id"), row);
		}
		for (Long itemId : itemIds) {
			DynamicObject row = rows.get(itemId);
			// An item without a row gets a new one with item and owner references; e.g. items {1,
			// 2} with only 1 stored update 1 and create 2.
			if (row == null) {
				row = BusinessDataServiceHelper.newDynamicObject(entity);
				row.set("item_id", itemId);
				row.set(ownerField + "_id", ownerId);
				rows.put(itemId, row);
			}
			// Every requested item, old or new, takes the same status.
			row.set("itemstatus", status);
		}
		// Updated and new rows are saved together in one call.
		SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
	}
}
