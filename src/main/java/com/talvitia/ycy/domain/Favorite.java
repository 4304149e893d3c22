/*
 * Represents one favorite, either a single image (type 0) or an emotion pack (type 1) shown by its
 * cover, with an id hashed by MD5Util.
 */
package com.talvitia.ycy.domain;

import com.talvitia.utils.MD5Util;

public class Favorite {
	
	private String id;
	private int type = 0;
	private String imageUrl;
	private EmotionPack pack;
	
	public Favorite(String imageUrl) {
		this.type = 0;
		this.imageUrl = imageUrl;
		this.id = MD5Util.getMD5String(imageUrl);
	}

	public Favorite(EmotionPack pack) {
		this.type = 1;
		this.imageUrl = pack.getCover();
		this.pack = pack;
		// Uses imageUrl, so it must follow the cover assignment above.
		this.id = MD5Util.getMD5String(pack.getId() + imageUrl);
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public EmotionPack getPack() {
		return pack;
	}

}
