/*
 * Mutable holder that bundles a banner list, a Customization list and a map from String keys to
 * Customization lists. Each field has a getter and setter that store and return the reference as
 * given, with no null checks.
 */
package com.talvitia.ycy.vo;

import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.Customization;

import java.util.List;
import java.util.Map;

public class CustomsVO {

	private List<Banner> banners;
	private List<Customization> customs;
	/**
	 * Each String key maps to its own Customization list; nothing here ties these lists to the
	 * customs field.
	 */
	private Map<String, List<Customization>> cateCustoms;

	public List<Banner> getBanners() {
		return banners;
	}

	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	public List<Customization> getCustoms() {
		return customs;
	}

	public void setCustoms(List<Customization> customs) {
		this.customs = customs;
	}

	public Map<String, List<Customization>> getCateCustoms() {
		return cateCustoms;
	}

	public void setCateCustoms(Map<String, List<Customization>> cateCustoms) {
		this.cateCustoms = cateCustoms;
	}

}
