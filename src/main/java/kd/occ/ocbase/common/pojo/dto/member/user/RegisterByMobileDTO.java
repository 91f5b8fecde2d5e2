/*
 * Member registration by mobile number: the mobile and password for the account, a display name,
 * the channel joined, and a consultant id. The class performs no checks on these values. The
 * channel and consultant ids are Long wrappers, so null and 0 are distinct values.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 会员注册[手机号]
 */
public class RegisterByMobileDTO {
	private String mobile;
	private String password;
	private String name;
	private Long channelId;
	private Long consultantId;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getChannelId() {
		return channelId;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}

	public Long getConsultantId() {
		return consultantId;
	}

	public void setConsultantId(Long consultantId) {
		this.consultantId = consultantId;
	}
}
