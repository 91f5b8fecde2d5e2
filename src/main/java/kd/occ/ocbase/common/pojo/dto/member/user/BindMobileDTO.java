/*
 * Request binding a mobile number to the user named by userId; both fields default to null until
 * set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 用户绑定手机
 */
public class BindMobileDTO {
	private Long userId;
	private String mobile;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
