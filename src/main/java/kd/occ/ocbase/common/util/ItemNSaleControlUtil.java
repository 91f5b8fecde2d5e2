/*
 * Works out which items may be sold. isSaleControl checks channel authorisations for the
 * marketability flag, and getSaleControlItemFilterList turns a sale organisation's can-sell and
 * cannot-sell rules into id filters. getMyItemFilter collects a channel's own and sale-content
 * items. Rules name items directly, by class or by brand, and getRuleItemIds expands classes and
 * brands into item ids with one ocdbd_iteminfo query each.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品可销控制
 */
public class ItemNSaleControlUtil {

	/** 可销 */
	private static final String CAN_SALE = "A";

	/** 不可销 */
	private static final String CAN_NOT_SALE = "B";

	/**
	 * 供货关系是否开启可销控制，没有开启时返回null
	 */
	public static Boolean isSaleControl(Object saleOrgId, Object orderChannelId, Object saleChannelId) {
		// Returns TRUE at the first authorisation with marketability set; otherwise null, never
		// FALSE, including when no authorisation matches.
		DynamicObjectCollection auths = SaleOrderUtil.getChannelAuthColl(saleOrgId, orderChannelId, saleChannelId, null);
		for (DynamicObject auth : auths) {
			if (auth.getBoolean("marketability")) {
				return Boolean.TRUE;
			}
		}
		return null;
	}

	/**
	 * 销售组织的可销规则对应的商品过滤，没有规则时返回null
	 */
	public static List<QFilter> getSaleControlItemFilterList(Long saleOrgId) {
		// Loads every rule of the organisation; an organisation without rules gives null rather
		// than an empty list.
		DynamicObjectCollection rules = QueryServiceHelper.query("ocdbd_salecontrol", "cansale,item,itemclass,itembrands",
				new QFilter("saleorg", "=", saleOrgId).toArray());
		if (rules.isEmpty()) {
			return null;
		}
		List<DynamicObject> canSaleRules = new ArrayList<>();
		List<DynamicObject> notSaleRules = new ArrayList<>();
		for (DynamicObject rule : rules) {
			// A rule whose cansale is neither A nor B, such as C, goes into neither list.
			String canSale = rule.getString("cansale");
			if (CAN_SALE.equals(canSale)) {
				canSaleRules.add(rule);
			} else if (CAN_NOT_SALE.equals(canSale)) {
				notSaleRules.add(rule);
			}
		}
		// Holds up to two filters: id in the can-sell items and id not in the cannot-sell items.
		// If no rule has A or B, the list is empty but not null.
		List<QFilter> filters = new ArrayList<>(2);
		if (!canSaleRules.isEmpty()) {
			filters.add(new QFilter("id", "in", getRuleItemIds(canSaleRules)));
		}
		if (!notSaleRules.isEmpty()) {
			filters.add(new QFilter("id", "not in", getRuleItemIds(notSaleRules)));
		}
		return filters;
	}

	/**
	 * 规则涉及的商品：指定商品、分类下的商品、品牌下的商品
	 */
	private static Set<Object> getRuleItemIds(List<DynamicObject> rules) {
		// Sets collapse duplicate ids across rules, and addId drops empty ids, so a rule naming
		// only a brand adds nothing to itemIds directly.
		Set<Object> itemIds = new HashSet<>();
		Set<Object> classIds = new HashSet<>();
		Set<Object> brandIds = new HashSet<>();
		for (DynamicObject rule : rules) {
			addId(itemIds, rule.get("item"));
			addId(classIds, rule.get("itemclass"));
			addId(brandIds, rule.get("itembrands"));
		}
		if (!classIds.isEmpty()) {
			// Classes are matched through the item's class entry, the same path OcdbdItemInfo
			// names for the goods class.
			QFilter filter = new QFilter("itemclassentity.goodsclasssid", "in", classIds);
			for (DynamicObject item : QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray())) {
				itemIds.add(item.get("id"));
			}
		}
		if (!brandIds.isEmpty()) {
			QFilter filter = new QFilter("brand", "in", brandIds);
			for (DynamicObject item : QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray())) {
				itemIds.add(item.get("id"));
			}
		}
		return itemIds;
	}

	private static void addId(Set<Object> ids, Object id) {
		if (!WebUtil.isEmptyId(id)) {
			ids.add(id);
		}
	}

	/**
	 * 渠道的“我的商品”：渠道自建商品，isIncludeSaleContent 时再加上渠道可销商品；没有商品时返回 null
	 */
	public static QFilter getMyItemFilter(long channelId, boolean isIncludeSaleContent) {
		Set<Long> itemIds = new HashSet<>();
		// Own items are those with goodsbelong 1 created by this channel. With
		// isIncludeSaleContent the channel's itemid rows from ocdbd_itemsalecontent are added, and
		// the set removes overlaps.
		QFilter filter = new QFilter("goodsbelong", "=", "1");
		filter.and("createchannelid", "=", channelId);
		for (DynamicObject row : QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray())) {
			itemIds.add(row.getLong("id"));
		}
		if (isIncludeSaleContent) {
			QFilter contentFilter = new QFilter("channelid", "=", channelId);
			for (DynamicObject row : QueryServiceHelper.query("ocdbd_itemsalecontent", "itemid", contentFilter.toArray())) {
				itemIds.add(row.getLong("itemid"));
			}
		}
		// Gives null rather than an empty in-filter, for example for a channel with no own items
		// and no sale content.
		return itemIds.isEmpty() ? null : new QFilter("id", "in", itemIds);
	}
}
