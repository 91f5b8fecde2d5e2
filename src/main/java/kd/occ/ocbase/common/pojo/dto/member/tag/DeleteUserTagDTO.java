/*
 * Request naming a user and the tag to remove from that user; both ids are nullable wrappers that
 * default to null.
 */
package kd.occ.ocbase.common.pojo.dto.member.tag;

/**
 * 删除用户标签
 */
public class DeleteUserTagDTO {
	private Long userId;
	private Long tagId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getTagId() {
		return tagId;
	}

	public void setTagId(Long tagId) {
		this.tagId = tagId;
	}
}
