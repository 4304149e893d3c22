/*
 * Pairs the home tab's banner list with its column list. Both are stored by reference and stay
 * null until set.
 */
package com.talvitia.ycy.vo;

import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.HomeColumn;

import java.util.List;

/**
 * The home tab: its banners and its columns.
 */
public class HomeData2VO {

	private List<Banner> banners;
	private List<HomeColumn> columns;

	public List<Banner> getBanners() {
		return banners;
	}

	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	public List<HomeColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<HomeColumn> columns) {
		this.columns = columns;
	}

}
