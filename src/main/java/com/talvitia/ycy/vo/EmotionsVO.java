/*
 * Mutable holder that bundles a banner list, an EmotionPack list and a map from String keys to
 * EmotionPack lists. Each field has a getter and setter that store and return the reference as
 * given, with no null checks.
 */
package com.talvitia.ycy.vo;

import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.EmotionPack;

import java.util.List;
import java.util.Map;

public class EmotionsVO {

	private List<Banner> banners;
	private List<EmotionPack> emotions;
	/**
	 * Each String key maps to its own EmotionPack list; nothing here ties these lists to the
	 * emotions field.
	 */
	private Map<String, List<EmotionPack>> cateEmotions;

	public List<Banner> getBanners() {
		return banners;
	}

	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	public List<EmotionPack> getEmotions() {
		return emotions;
	}

	public void setEmotions(List<EmotionPack> emotions) {
		this.emotions = emotions;
	}

	public Map<String, List<EmotionPack>> getCateEmotions() {
		return cateEmotions;
	}

	public void setCateEmotions(Map<String, List<EmotionPack>> cateEmotions) {
		this.cateEmotions = cateEmotions;
	}

}
