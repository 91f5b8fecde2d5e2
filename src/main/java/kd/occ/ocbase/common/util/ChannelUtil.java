package kd.occ.ocbase.common.util;

import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;

/**
 * 渠道
 */
public class ChannelUtil {

	/**
	 * 预置渠道功能的主键，用作渠道功能（多选基础资料）的值
	 */
	public static Object[] getCustomerFunctionIds(SystemPresetChannelFuction... functions) {
		Object[] ids = new Object[functions.length];
		for (int i = 0; i < functions.length; i++) {
			ids[i] = functions[i].toLong();
		}
		return ids;
	}
}
