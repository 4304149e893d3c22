/*
 * Holds one inbox message as mutable Serializable fields. toUser and readed have setters but no
 * getters, so they are written and never read back through this class.
 */
package com.talvitia.ycy.domain;

import java.io.Serializable;

/**
 * An inbox message; userId 0 means customer service.
 */
public class Message implements Serializable {
	private int id;
	private int userId;
	private int toUser;
	private String title;
	private String content;
	/**
	 * Kept as text. Nothing here parses or orders it as a time.
	 */
	private String addTime;
	private int readed;
	private String username;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setToUser(int toUser) {
		this.toUser = toUser;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public void setReaded(int readed) {
		this.readed = readed;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
