/*
 * SMS quick-login request holding the mobile number and the verification code sent to it, both
 * plain strings null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 短信快捷登录
 */
public class LoginByMobileDTO {
	private String mobile;
	private String verifyCode;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}
}
