/*
 * Reads channel system parameters from ocdbd_sys_params. Each getter goes through getString, which
 * runs a fresh unfiltered queryOne for one field on every call, so nothing is cached and repeated
 * calls each hit the query service.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道参数（ocdbd_sys_params，只有一条记录）
 */
public class SysParamsUtil {

	private static final String ENTITY = "ocdbd_sys_params";

	private static String getString(String key) {
		DynamicObject params = QueryServiceHelper.queryOne(ENTITY, key, null);
		// Without a parameter record the value is "", so the string getters return "" and the
		// boolean getters return false.
		return params == null ? "" : params.getString(key);
	}

	/**
	 * 渠道申请移动端类型：A 提交审核，其他 一键认证
	 */
	public static String getChannelReqMobileType() {
		return getString("channelreqmobiletype");
	}

	/**
	 * 渠道重复校验方式：1 校验渠道申请，2 校验渠道档案与渠道申请，其他 不校验
	 */
	public static String getCheckRepateControlType() {
		return getString("checkrepatecontroltype");
	}

	/**
	 * 渠道授权默认启用“可销商品控制”
	 */
	public static boolean isDefaultSaleControl() {
		// Boolean.parseBoolean accepts "true" in any letter case; anything else, including "1",
		// gives false.
		return Boolean.parseBoolean(getString("isdefaultsalecontrol"));
	}

	/**
	 * 分销渠道按渠道用户的授权渠道过滤
	 */
	public static boolean isChannelFilterByCUser() {
		return Boolean.parseBoolean(getString("ischannelfilterbycuser"));
	}

	/**
	 * 启用商品SPU
	 */
	public static boolean getEnableItemSpu() {
		return Boolean.parseBoolean(getString("enableitemspu"));
	}
}
