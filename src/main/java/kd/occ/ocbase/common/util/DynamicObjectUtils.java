/*
 * Null-tolerant accessors and setters for platform DynamicObject data. Reads return null, 0 or
 * false when the object is null. Several helpers load base data by primary key before assigning
 * it.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtils {

	public static long getPkValue(DynamicObject obj) {
		// Parses the primary key's text, so a non-numeric key throws NumberFormatException; a null
		// object or key gives 0.
		return obj == null || obj.getPkValue() == null ? 0L : Long.parseLong(obj.getPkValue().toString());
	}

	/**
	 * 属性引用的基础资料主键；查询结果中的属性本身即为主键
	 */
	public static long getPkValue(DynamicObject obj, String key) {
		return getObjectLong(obj, key);
	}

	/**
	 * 基础资料字段引用对象的主键
	 */
	public static Object getDynamicObjectID(DynamicObject obj, String key) {
		DynamicObject ref = obj == null ? null : obj.getDynamicObject(key);
		return ref == null ? null : ref.getPkValue();
	}

	public static boolean getBoolean(DynamicObject obj, String key) {
		return obj != null && obj.getBoolean(key);
	}

	/**
	 * 按主键设置基础资料字段，主键为 0 时清空
	 */
	public static void setDynamicObjectLPkValue(DynamicObject obj, String key, long pk) {
		obj.set(key, pk);
	}

	public static String getString(DynamicObject obj, String key) {
		return obj == null ? null : obj.getString(key);
	}

	public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
		return obj == null ? null : obj.getDynamicObject(key);
	}

	public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
		return obj == null ? null : obj.getBigDecimal(key);
	}

	/**
	 * 按主键给基础资料字段赋值（触发值改变事件），主键为0时清空
	 */
	public static void setBaseDataByPkValue(IDataModel model, String key, long pk) {
		// Ids of 0 or below pass null and so clear the field.
		model.setItemValueByID(key, pk > 0 ? pk : null);
	}

	public static void setBaseDataByPkValue(IDataModel model, String key, long pk, int row) {
		model.setItemValueByID(key, pk > 0 ? pk : null, row);
	}

	public static long getObjectLong(DynamicObject obj, String key) {
		Object value = obj == null ? null : obj.get(key);
		// A referenced object yields its primary key and a raw number its long value. Anything
		// else, including string text or a missing value, yields 0.
		if (value instanceof DynamicObject) {
			return getPkValue((DynamicObject) value);
		}
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
		return obj == null ? null : obj.getDynamicObjectCollection(key);
	}

	public static Date getDate(DynamicObject obj, String key) {
		return obj == null ? null : obj.getDate(key);
	}

	public static long getDynamicObjectLPkValue(DynamicObject obj, String key) {
		return getPkValue(obj, key);
	}

	public static void copyDynamicObjectLPkValue(DynamicObject src, String srcKey, DynamicObject dest, String destKey) {
		// Copies only the id: the destination key receives a long, not the loaded object.
		setDynamicObjectLPkValue(dest, destKey, getDynamicObjectLPkValue(src, srcKey));
	}

	/**
	 * 是否新建未保存的数据
	 */
	public static boolean isNewCreate(DynamicObject obj) {
		// True when the object's state is not marked as loaded from the database; a null object
		// throws.
		return !obj.getDataEntityState().getFromDatabase();
	}

	/**
	 * 加载基础资料设置到字段，主键为空时取默认主键
	 */
	public static void setF7Value(DynamicObject obj, String key, String entity, Object pk, Long defaultPk) {
		// Accepts either a loaded object or a raw id. An empty id falls back to defaultPk, and
		// when that is null too the field is cleared.
		Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
		if (DynamicObject.isEmptyId(id)) {
			id = defaultPk;
		}
		obj.set(key, id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity));
	}

	/**
	 * 设置多选基础资料字段
	 */
	public static void setMultiF7Value(DynamicObject obj, String key, String entity, Object[] pks) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
		// Existing selections are cleared first, so the field ends up holding only the given ids
		// that load.
		rows.clear();
		for (Object pk : pks) {
			// Each id is loaded on its own, and ids that load as null are skipped without notice.
			DynamicObject value = BusinessDataServiceHelper.loadSingle(pk, entity);
			if (value != null) {
				rows.addNew().set("fbasedataid", value);
			}
		}
	}

	public static String getStrPkValue(DynamicObject obj) {
		// Returns an empty string instead of null for a missing object or key.
		return obj == null || obj.getPkValue() == null ? "" : obj.getPkValue().toString();
	}

	public static long getLong(DynamicObject obj, String key) {
		return obj == null ? 0L : obj.getLong(key);
	}
}
