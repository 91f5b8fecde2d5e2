/*
 * Request for adding an address to a user: contact person, phone, address text, address type, and
 * whether it becomes the default. isDefault is a Boolean wrapper, so it has three states: true,
 * false, and null when never set. Code that unboxes it has to handle null.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 添加地址
 */
public class AddAddressDTO {
	private Long userId;
	private String contact;
	private String phone;
	private String address;
	private String addressType;
	private Boolean isDefault;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
}
