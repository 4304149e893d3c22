/*
 * Mutable holder for a banner list, a Customization list, a Handdrawn list and two separate
 * EmotionPack lists. Each field is a plain reference with a getter and setter that store and
 * return it as given, so callers share the same list objects.
 */
package com.talvitia.ycy.vo;

import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.Handdrawn;

import java.util.List;

public class HomeDataVO {

	private List<Banner> banners;
	private List<Customization> customs;
	private List<EmotionPack> emotions;
	/**
	 * A second EmotionPack list kept apart from emotions; nothing in this class relates the two or
	 * fills one from the other.
	 */
	private List<EmotionPack> emotions2;
	private List<Handdrawn> handdrawns;

	public List<Handdrawn> getHanddrawns() {
		return handdrawns;
	}

	public void setHanddrawns(List<Handdrawn> handdrawns) {
		this.handdrawns = handdrawns;
	}

	public List<Customization> getCustoms() {
		return customs;
	}

	public void setCustoms(List<Customization> customs) {
		this.customs = customs;
	}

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

	public List<EmotionPack> getEmotions2() {
		return emotions2;
	}

	public void setEmotions2(List<EmotionPack> emotions2) {
		this.emotions2 = emotions2;
	}

}
