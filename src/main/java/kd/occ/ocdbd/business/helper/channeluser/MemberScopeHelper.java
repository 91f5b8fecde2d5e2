/*
 * Finds the items an employee may sell in a store from ocdbd_memberscope bills. A first query
 * collects ids of bills in that business org whose personnel entry names the user, or the
 * department when one is given; a second reads those bills' goods entries and expands each by its
 * type into item ids, querying item info for class and brand rows and item labels for label rows.
 */
package kd.occ.ocdbd.business.helper.channeluser;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 可销对象（销售范围）帮助类
 */
public class MemberScopeHelper {

	/**
	 * 员工在门店可销售的商品：取该业务组织下人员为该员工（或部门为该部门）的可销对象单据，
	 * 按商品、商品分类、品牌、商品标签展开为商品ID
	 *
	 * @param branchId 门店（业务组织）
	 * @param userId   员工
	 * @param deptId   部门
	 */
	public static Set<Object> getItemScopes(long branchId, long userId, long deptId) {
		QFilter filter = new QFilter("bizorgid", "=", branchId);
		QFilter personFilter = new QFilter("personnelentity.userid", "=", userId);
		// A deptId of 0 or below leaves only the user condition.
		if (deptId > 0) {
			personFilter.or(new QFilter("personnelentity.organization", "=", deptId));
		}
		filter.and(personFilter);
		Set<Object> billIds = new HashSet<>();
		for (DynamicObject bill : QueryServiceHelper.query("ocdbd_memberscope", "id", filter.toArray())) {
			billIds.add(bill.get("id"));
		}
		Set<Object> itemIds = new HashSet<>();
		// No matching bill means no goods query and an empty set.
		if (billIds.isEmpty()) {
			return itemIds;
		}
		String fields = "goodsentity.type,goodsentity.goodsid,goodsentity.itemclassid,goodsentity.brandid,goodsentity.itemlabelid";
		for (DynamicObject goods : QueryServiceHelper.query("ocdbd_memberscope", fields, new QFilter("id", "in", billIds).toArray())) {
			String type = goods.getString("goodsentity.type");
			if ("1".equals(type)) {
				itemIds.add(goods.getLong("goodsentity.goodsid"));
			} else if ("2".equals(type)) {
				addItems(itemIds, "ocdbd_iteminfo", "id", new QFilter("itemclassentity.goodsclasssid", "=", goods.getLong("goodsentity.itemclassid")));
			} else if ("3".equals(type)) {
				addItems(itemIds, "ocdbd_iteminfo", "id", new QFilter("itembrands", "=", goods.getLong("goodsentity.brandid")));
			} else if ("4".equals(type)) {
				addItems(itemIds, "ocdbd_item_label", "entryentity.item", new QFilter("id", "=", goods.getLong("goodsentity.itemlabelid")));
			}
		}
		// Removes 0L from the result, so an entry or row that produced 0 adds no item id.
		itemIds.remove(0L);
		return itemIds;
	}

	private static void addItems(Set<Object> itemIds, String entity, String itemField, QFilter filter) {
		for (DynamicObject row : QueryServiceHelper.query(entity, itemField, filter.toArray())) {
			itemIds.add(row.getLong(itemField));
		}
	}
}
