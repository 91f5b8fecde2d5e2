/*
 * Request pairing a user id with the list of tag ids to sync for that user. The setter keeps the
 * caller's list reference itself.
 */
package kd.occ.ocbase.common.pojo.dto.member.tag;

import java.util.List;

/**
 * 同步用户标签
 */
public class SyncUserTagsDTO {
	private Long userId;
	private List<Long> tagIds;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public List<Long> getTagIds() {
		return tagIds;
	}

	public void setTagIds(List<Long> tagIds) {
		this.tagIds = tagIds;
	}
}
