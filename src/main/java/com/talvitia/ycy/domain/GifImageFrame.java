/*
 * A plain holder for one frame's image URL and transRect string. id has a setter but no getter, so
 * callers never read it back.
 */
package com.talvitia.ycy.domain;

/**
 * One frame of an animated emotion template.
 */
public class GifImageFrame {
	private int id;
	private String imageUrl;
	private String transRect;

	public void setId(int id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTransRect() {
		return transRect;
	}

	public void setTransRect(String transRect) {
		this.transRect = transRect;
	}
}
