/*
 * Holds one address as plain mutable fields with no checks, so any field may be null or zero until
 * set. Serializable lets the whole object be written through Java serialization.
 */
package com.talvitia.ycy.domain;

import java.io.Serializable;

/**
 * A shipping address; isDefault is 1 for the default one.
 */
public class AddressInfo implements Serializable {
	private int id;
	private String consignee;
	private String cellphone;
	private String province;
	private String city;
	private String address;
	/**
	 * An int, not a boolean. Nothing here limits it, so values other than 0 and 1 are stored
	 * unchanged.
	 */
	private int isDefault;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}
}
