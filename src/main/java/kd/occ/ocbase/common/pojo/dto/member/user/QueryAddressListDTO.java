/*
 * Request carrying the user id whose address list is queried; null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 查询地址列表
 */
public class QueryAddressListDTO {
	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
