/*
 * Defines operation keys and maps each one to a localized display name.
 */
package kd.occ.ocbase.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作标识
 */
public class OP {

	public static final String SAVE = "save";
	public static final String DELETE = "delete";
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable";

	/**
	 * 操作标识的显示名称
	 */
	public static String getName(String opKey) {
		// A switch on a String throws NullPointerException when opKey is null.
		switch (opKey) {
			case SAVE:
				return ResManager.loadKDString("保存", "OP_0", "occ-ocdbd-formplugin");
			case DELETE:
				return ResManager.loadKDString("删除", "OP_1", "occ-ocdbd-formplugin");
			case ENABLE:
				return ResManager.loadKDString("启用", "OP_2", "occ-ocdbd-formplugin");
			case DISABLE:
				return ResManager.loadKDString("禁用", "OP_3", "occ-ocdbd-formplugin");
			// Unknown keys come back as given, e.g. "submit" returns "submit".
			default:
				return opKey;
		}
	}
}
