/*
 * Maps the field keys of an entity chosen in an F7 field to full paths and display names. It first
 * finds which entity owns each key: the main entity or one of its entries.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 字段映射
 */
public class ColMapUtil {

	/**
	 * 实体对象字段选中的实体
	 */
	public static MainEntityType getMainEntityType(IDataModel model, String f7Key) {
		DynamicObject entityObject = (DynamicObject) model.getValue(f7Key);
		// The selected row's id string is passed as the entity name to fetch metadata; with no
		// selection the result is null.
		return entityObject == null ? null : EntityMetadataCache.getDataEntityType(entityObject.getString("id"));
	}

	/**
	 * 字段全路径：分录字段带分录标识
	 */
	public static String getFullCol(MainEntityType type, String col) {
		EntityType owner = getOwner(type, col);
		// Example: a main-entity key col stays col, a key on entry entryentity becomes
		// entryentity.col, and an unknown key is returned unchanged.
		return owner == null || owner == type ? col : owner.getName() + "." + col;
	}

	/**
	 * 字段全名：分录字段带分录名称
	 */
	public static String getColFullName(MainEntityType type, String col) {
		EntityType owner = getOwner(type, col);
		if (owner == null) {
			return col;
		}
		String name = caption(owner.getProperties().get(col), col);
		// Entry fields are prefixed with the entry's caption on the main entity; a missing
		// property or display name falls back to the raw key.
		return owner == type ? name : caption(type.findProperty(owner.getName()), owner.getName()) + "." + name;
	}

	private static EntityType getOwner(MainEntityType type, String col) {
		if (type == null) {
			return null;
		}
		// The main entity is checked first, so a key defined there and in an entry resolves to the
		// main entity. Among entries, the first one iterated wins.
		if (type.getProperties().containsKey(col)) {
			return type;
		}
		for (EntityType entity : type.getAllEntities().values()) {
			if (entity.getProperties().containsKey(col)) {
				return entity;
			}
		}
		return null;
	}

	private static String caption(IDataEntityProperty prop, String key) {
		return prop == null || prop.getDisplayName() == null ? key : prop.getDisplayName().getLocaleValue();
	}
}
