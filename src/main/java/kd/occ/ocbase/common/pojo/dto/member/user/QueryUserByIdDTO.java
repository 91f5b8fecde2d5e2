/*
 * Request carrying the id of the single user to fetch; null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 查询用户
 */
public class QueryUserByIdDTO {
	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
