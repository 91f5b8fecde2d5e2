/*
 * Request carrying the id of the single address to look up, null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 查询用户地址
 */
public class QueryAddressByIdDTO {
	private Long addressId;

	public Long getAddressId() {
		return addressId;
	}

	public void setAddressId(Long addressId) {
		this.addressId = addressId;
	}
}
