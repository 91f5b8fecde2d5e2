/*
 * Multi-condition user query with mobile, name and channel id as criteria. Any of them may be left
 * null, and this class enforces no combination of them.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 多条件查询用户
 */
public class QueryUserByConditionDTO {
	private String mobile;
	private String name;
	private Long channelId;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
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
}
