/*
 * Holds one item as plain Serializable fields. userId, type, linkId and orderNo can be set but
 * have no getters, so only id, name, imageUrl, contentData and addTime are read back.
 */
package com.talvitia.ycy.domain;

import java.io.Serializable;

/**
 * Something the user made or bought: type 1 emotion set (contentData a JSON array of image paths),
 * 2 hand-drawn, 3 customization.
 */
public class UserContent implements Serializable {
	private int id;
	private int userId;
	private int type;
	private String name;
	private int linkId;
	private String imageUrl;
	private String orderNo;
	/**
	 * Raw text. Parsing it as JSON is left to the reader.
	 */
	private String contentData;
	private String addTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getContentData() {
		return contentData;
	}

	public void setContentData(String contentData) {
		this.contentData = contentData;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	/**
	 * Requires imageUrl to be set. Only the lowercase .gif suffix matches.
	 */
	public boolean isGif() {
		return imageUrl.endsWith(".gif");
	}
}
