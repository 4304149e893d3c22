package com.talvitia.ycy.vo;

import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.domain.EmotionPack;

import java.util.List;

/**
 * An emotion pack with its emotions, as the detail screens show it.
 */
public class EmotionDetailVO {

	private EmotionPack pack;
	/**
	 * The emotions as objects; EmotionPack itself lists its images only as strings.
	 */
	private List<Emotion> emotions;

	public EmotionPack getPack() {
		return pack;
	}

	public void setPack(EmotionPack pack) {
		this.pack = pack;
	}

	public List<Emotion> getEmotions() {
		return emotions;
	}

	public void setEmotions(List<Emotion> emotions) {
		this.emotions = emotions;
	}

}
