package com.talvitia.ycy.domain;

/**
 * A home page section: kind emotion/emotion2, handdrawn or custom, data the items of that kind.
 */
public class HomeColumn {
	private String title;
	private String kind;
	/**
	 * Object[] because the element type follows kind; callers must cast each element accordingly.
	 */
	private Object[] data;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public Object[] getData() {
		return data;
	}

	public void setData(Object[] data) {
		this.data = data;
	}
}
