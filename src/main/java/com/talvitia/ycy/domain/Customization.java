/*
 * Carries one customizable product as mutable fields: descriptive text, two image URLs, a
 * transRect string and the pricing trio. The class has no logic. Choosing between price and money
 * by buyMode is left to the code that reads it. Serializable lets the whole object be written
 * through Java serialization.
 */
package com.talvitia.ycy.domain;

import java.io.Serializable;

/**
 * A customizable product; buyMode 1 cash (price), 2 coins (money), 3 both.
 */
public class Customization implements Serializable {
	private int id;
	private String name;
	private String intro;
	private String bannerUrl;
	private String imageUrl;
	private String material;
	private String specification;
	private String remark;
	/**
	 * Kept as a raw string. Nothing here parses or validates it.
	 */
	private String transRect;
	/**
	 * Not range-checked: a value outside 1 to 3 is stored as is.
	 */
	private int buyMode;
	/**
	 * A float, so amounts such as 0.1 are held only approximately. Round when formatting.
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

	public String getMaterial() {
		return material;
	}

	public void setMaterial(String material) {
		this.material = material;
	}

	public String getSpecification() {
		return specification;
	}

	public void setSpecification(String specification) {
		this.specification = specification;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTransRect() {
		return transRect;
	}

	public void setTransRect(String transRect) {
		this.transRect = transRect;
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
