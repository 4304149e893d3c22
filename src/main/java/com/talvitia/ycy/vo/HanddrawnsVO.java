/*
 * Mutable holder that bundles a banner list, a Handdrawn list and a map from String keys to
 * Handdrawn lists. Each field has a getter and setter that store and return the reference as
 * given, with no null checks.
 */
package com.talvitia.ycy.vo;

import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.Handdrawn;

import java.util.List;
import java.util.Map;

public class HanddrawnsVO {

	private List<Banner> banners;
	private List<Handdrawn> handdrawns;
	/**
	 * Each String key maps to its own Handdrawn list; nothing here ties these lists to the
	 * handdrawns field.
	 */
	private Map<String, List<Handdrawn>> cateHanddrawns;

	public List<Banner> getBanners() {
		return banners;
	}

	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	public List<Handdrawn> getHanddrawns() {
		return handdrawns;
	}

	public void setHanddrawns(List<Handdrawn> handdrawns) {
		this.handdrawns = handdrawns;
	}

	public Map<String, List<Handdrawn>> getCateHanddrawns() {
		return cateHanddrawns;
	}

	public void setCateHanddrawns(Map<String, List<Handdrawn>> cateHanddrawns) {
		this.cateHanddrawns = cateHanddrawns;
	}

}
