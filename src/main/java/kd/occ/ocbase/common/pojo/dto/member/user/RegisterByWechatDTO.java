/*
 * Member registration through WeChat, carrying the openId and unionId identifiers WeChat issues,
 * the WeChat nickname and a mobile number. There is no password field; all values are plain
 * strings, null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 会员注册[微信]
 */
public class RegisterByWechatDTO {
	private String openId;
	private String unionId;
	private String nickName;
	private String mobile;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getUnionId() {
		return unionId;
	}

	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
