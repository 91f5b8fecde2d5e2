/*
 * Request carrying the user id whose WeChat account is queried; null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 查询微信账户
 */
public class QueryWechatUserByIdDTO {
	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
