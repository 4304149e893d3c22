/*
 * Holds one emotion pack as plain Serializable fields with no checks. images can be set but has no
 * getter, so nothing reads it back through this class.
 */
package com.talvitia.ycy.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An emotion pack.
 */
public class EmotionPack implements Serializable {
	private int id;
	private String name;
	private String name2;
	private String intro;
	private String bannerUrl;
	private String cover;
	/**
	 * Int flags rather than booleans. Nothing here limits them to 0 and 1.
	 */
	private int isVIP;
	private int isCustom;
	/**
	 * Counts are stored as given. The class neither increments nor validates them.
	 */
	private int zanCount;
	private int caiCount;
	private ArrayList<String> images;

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

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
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

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getIsVIP() {
		return isVIP;
	}

	public void setIsVIP(int isVIP) {
		this.isVIP = isVIP;
	}

	public int getIsCustom() {
		return isCustom;
	}

	public void setIsCustom(int isCustom) {
		this.isCustom = isCustom;
	}

	public int getZanCount() {
		return zanCount;
	}

	public void setZanCount(int zanCount) {
		this.zanCount = zanCount;
	}

	public int getCaiCount() {
		return caiCount;
	}

	public void setCaiCount(int caiCount) {
		this.caiCount = caiCount;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	/**
	 * Requires cover to be set, not imageUrl. Only the lowercase .gif suffix matches.
	 */
	public boolean isGif() {
		return cover.endsWith(".gif");
	}
}
