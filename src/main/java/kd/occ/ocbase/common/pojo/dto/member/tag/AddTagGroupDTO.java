/*
 * Request for creating a tag group. It carries the group's number and name as mutable strings that
 * stay null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.tag;

/**
 * 新增标签组
 */
public class AddTagGroupDTO {
	private String number;
	private String name;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
