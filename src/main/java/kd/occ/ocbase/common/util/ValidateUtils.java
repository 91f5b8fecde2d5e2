/*
 * Validates a phone number against a mobile pattern and a landline pattern, returning a
 * CheckResult that carries a localized message on failure.
 */
package kd.occ.ocbase.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.status.PhoneType;

/**
 * 数据校验
 */
public class ValidateUtils {

	/**
	 * Eleven digits: 1, then 3 to 9, then nine more, e.g. 13812345678.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * A 0 plus two or three digits, an optional hyphen, then seven or eight digits, e.g.
	 * 010-12345678 or 075512345678.
	 */
	private static final Pattern TELEPHONE = Pattern.compile("^0\\d{2,3}-?\\d{7,8}$");

	/**
	 * 校验电话号码：ALL 手机号或固话均可
	 */
	public static CheckResult validPhoneNum(PhoneType phoneType, String phone) {
		String num = phone == null ? "" : phone.trim();
		// Only PhoneType.ALL can pass; any other type returns the failure result. A null phone is
		// checked as "", and the message shows the trimmed text.
		if (phoneType == PhoneType.ALL && (MOBILE.matcher(num).matches() || TELEPHONE.matcher(num).matches())) {
			return new CheckResult(true, null);
		}
		return new CheckResult(false, String.format(ResManager.loadKDString("电话号码“%s”格式不正确，请输入手机号或固定电话。",
				"ValidateUtils_0", "occ-ocbase-common"), num));
	}
}
