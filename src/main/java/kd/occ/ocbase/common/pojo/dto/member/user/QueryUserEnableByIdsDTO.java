/*
 * Request carrying the list of user ids whose usable status is queried; the setter keeps the list
 * as given.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

import java.util.List;

/**
 * 查询用户是否可用
 */
public class QueryUserEnableByIdsDTO {
	private List<Long> userIds;

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}
}
