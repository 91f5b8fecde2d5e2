/*
 * Request carrying the user id whose default address is queried; null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 查询默认地址
 */
public class QueryDefaultAddressDTO {
	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
