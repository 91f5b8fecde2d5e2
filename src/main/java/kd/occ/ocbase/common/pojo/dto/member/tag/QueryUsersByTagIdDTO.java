/*
 * Request holding the single tag id whose users are queried; null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.tag;

/**
 * 按标签查询用户
 */
public class QueryUsersByTagIdDTO {
	private Long tagId;

	public Long getTagId() {
		return tagId;
	}

	public void setTagId(Long tagId) {
		this.tagId = tagId;
	}
}
