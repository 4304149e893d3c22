/*
 * Holds one order as plain Serializable fields. type has a setter but no getter.
 */
package com.talvitia.ycy.domain;

import java.io.Serializable;

/**
 * A submitted order: state 0 unpaid, 1 paid; buyMode 1 cash, 2 coins.
 */
public class UserOrder implements Serializable {
	private String orderNo;
	private int type;
	private String body;
	private int buyMode;
	/**
	 * A float, so amounts such as 0.1 are held only approximately.
	 */
	private float amount;
	/**
	 * Not range-checked: values other than 0 and 1 are stored unchanged.
	 */
	private int state;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getBuyMode() {
		return buyMode;
	}

	public void setBuyMode(int buyMode) {
		this.buyMode = buyMode;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
