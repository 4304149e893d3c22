/*
 * Holds the profile as plain fields without logic. isVip and vipEndTime can be set but have no
 * getters, so only the contact details, nickname and money are read back.
 */
package com.talvitia.ycy.domain;

/**
 * The profile of the signed-in user; money is the coin balance.
 */
public class User {
	private String email;
	private String mobile;
	private String nickname;
	private int isVip;
	/**
	 * Kept as text, not parsed here.
	 */
	private String vipEndTime;
	private int money;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}

	public void setVipEndTime(String vipEndTime) {
		this.vipEndTime = vipEndTime;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}
}
