/*
 * Request updating the profile of the user named by userId: name, gender, birthday and email.
 * Gender and birthday are plain strings, so this class fixes no format for them. Fields left unset
 * stay null.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 更新用户
 */
public class UpdateUserByIdDTO {
	private Long userId;
	private String name;
	private String gender;
	private String birthday;
	private String email;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
