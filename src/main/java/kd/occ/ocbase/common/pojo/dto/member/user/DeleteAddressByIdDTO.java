/*
 * Request carrying only the id of the address to delete, null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 删除地址
 */
public class DeleteAddressByIdDTO {
	private Long addressId;

	public Long getAddressId() {
		return addressId;
	}

	public void setAddressId(Long addressId) {
		this.addressId = addressId;
	}
}
