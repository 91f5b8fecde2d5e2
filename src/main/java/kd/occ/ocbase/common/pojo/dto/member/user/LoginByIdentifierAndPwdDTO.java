/*
 * Password login request holding an account identifier and the password as plain mutable strings
 * that stay null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 密码登录
 */
public class LoginByIdentifierAndPwdDTO {
	private String identifier;
	private String password;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
