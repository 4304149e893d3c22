/*
 * Carries one hand-drawn product as mutable fields with no logic: descriptive text, two image
 * URLs, the format, pixels and drawTime strings, and a buyMode, price and money trio. Serializable
 * lets the whole object be written through Java serialization, so its field set is part of that
 * form.
 */
package com.talvitia.ycy.domain;

import java.io.Serializable;

/**
 * A hand-drawn portrait product; buyMode, price and money as in Customization.
 */
public class Handdrawn implements Serializable {
	private int id;
	private String name;
	private String intro;
	private String bannerUrl;
	private String imageUrl;
	private String format;
	/**
	 * A string, not numbers, so it keeps whatever text form it is given.
	 */
	private String pixels;
	private String drawTime;
	private String remark;
	/**
	 * Not range-checked: any int is stored.
	 */
	private int buyMode;
	/**
	 * A float, so amounts such as 0.1 are held only approximately.
	 */
	private float price;
	/**
	 * Whole coins, unlike the fractional cash price.
	 */
	private int money;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getPixels() {
		return pixels;
	}

	public void setPixels(String pixels) {
		this.pixels = pixels;
	}

	public String getDrawTime() {
		return drawTime;
	}

	public void setDrawTime(String drawTime) {
		this.drawTime = drawTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getBuyMode() {
		return buyMode;
	}

	public void setBuyMode(int buyMode) {
		this.buyMode = buyMode;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}
}
