/*
 * Carries a location chosen on the map: address, place name, coordinates as BigDecimal, province
 * and city, each through a plain getter and setter.
 */
package kd.occ.ocbase.common.customcontrol.custommap;

import java.math.BigDecimal;

/**
 * 地图上选定的位置
 */
public class CustomGeoMapPoint {

	/** 地址 */
	private String address;

	/** 地点名称 */
	private String title;

	/**
	 * BigDecimal keeps the coordinate digits exactly as given, rather than as a binary
	 * floating-point value.
	 */
	private BigDecimal latitude;

	private BigDecimal longitude;

	/**
	 * Province and city are plain strings, not references to region records.
	 */
	private String province;

	private String city;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public BigDecimal getLatitude() {
		return latitude;
	}

	public void setLatitude(BigDecimal latitude) {
		this.latitude = latitude;
	}

	public BigDecimal getLongitude() {
		return longitude;
	}

	public void setLongitude(BigDecimal longitude) {
		this.longitude = longitude;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
