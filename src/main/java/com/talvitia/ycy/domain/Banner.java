package com.talvitia.ycy.domain;

/**
 * A carousel item: target is emotion, handdrawn, customization, game or url, data its id or URL.
 */
public class Banner {
	private int id;
	private String imageUrl;
	private String target;
	/**
	 * Text even when it holds an id; callers parse it according to target.
	 */
	private String data;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
