package com.talvitia.ycy.domain;

/**
 * An emotion to choose: imageId > 0 means imageUrl is a server path, else a local file path;
 * checked is 1 when chosen.
 */
public class CustomEmotion {
	private int checked;
	private int imageId;
	private String imageUrl;

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Case-sensitive suffix test on imageUrl; throws NullPointerException when it is unset, and a
	 * .GIF name counts as not animated.
	 */
	public boolean isGif() {
		return imageUrl.endsWith(".gif");
	}
}
