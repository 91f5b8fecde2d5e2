/*
 * Request pairing a tag group id with the list of tag names to sync into it. The setter stores the
 * caller's list reference as given.
 */
package kd.occ.ocbase.common.pojo.dto.member.tag;

import java.util.List;

/**
 * 同步标签
 */
public class SyncTagsDTO {
	private Long groupId;
	private List<String> tagNames;

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public List<String> getTagNames() {
		return tagNames;
	}

	public void setTagNames(List<String> tagNames) {
		this.tagNames = tagNames;
	}
}
