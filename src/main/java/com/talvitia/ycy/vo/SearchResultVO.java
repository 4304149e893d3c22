/*
 * Holds the keyword of one search and the three kinds of results it found: hand-drawn images,
 * customization products and emotion packs. Setters keep the list reference they are given, and no
 * field starts with a value, so each getter returns null until its setter is called.
 */
package com.talvitia.ycy.vo;

import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.Handdrawn;

import java.util.List;

public class SearchResultVO {
	private String searchWord;       //搜索的关键词
	private List<Handdrawn> handdrawns; //包括的手绘图列表
	private List<Customization> customs; //包括的定制类产品列表
	private List<EmotionPack> emotions;   //包括的表情列表
	
	public String getSearchWord() {
		return searchWord;
	}
	public void setSearchWord(String searchWord) {
		this.searchWord = searchWord;
	}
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
	public List<EmotionPack> getEmotions() {
		return emotions;
	}
	public void setEmotions(List<EmotionPack> emotions) {
		this.emotions = emotions;
	}
}
