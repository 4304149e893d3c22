package com.talvitia.ycy.domain;

/**
 * A row of the city list: flag 1 marks a province row.
 */
public class City {
	/**
	 * An int, not a boolean; province rows and city rows share this class.
	 */
	private int flag;
	private String province;
	private String city;

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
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
