/*
 * Request to rename a tag group: groupId selects the group and name holds the new name, both null
 * until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.tag;

/**
 * 修改标签组
 */
public class ModifyTagGroupDTO {
	private Long groupId;
	private String name;

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
