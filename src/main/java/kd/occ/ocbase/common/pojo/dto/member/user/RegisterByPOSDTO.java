/*
 * Member registration from a point-of-sale terminal: mobile, name, the store where the member
 * signs up, and a consultant id. There is no password field, and a store id takes the place of a
 * channel id.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 会员注册[POS]
 */
public class RegisterByPOSDTO {
	private String mobile;
	private String name;
	private Long storeId;
	private Long consultantId;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getStoreId() {
		return storeId;
	}

	public void setStoreId(Long storeId) {
		this.storeId = storeId;
	}

	public Long getConsultantId() {
		return consultantId;
	}

	public void setConsultantId(Long consultantId) {
		this.consultantId = consultantId;
	}
}
