/*
 * Shows a single emotion pack as a cover image and name, with an optional mode that plays gif
 * covers as animations.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.domain.EmotionPack;

public class EmotionItemView extends LinearLayout {
	private View rootView;
	private CacheableImageView imageView;
	private CacheableGifImageView gifImageView;
	private ExTextView textView;
	
	/**
	 * Kept so that callers can get the bound pack back through getEmotion.
	 */
	private EmotionPack pack;
	private boolean gifMode;
	
	public EmotionItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
	}

	public EmotionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}
	
	public EmotionItemView(Context context) {
		super(context);
		this.initView(context);
	}
	
	public void destroy() {
		
	}
	
	private void initView(Context context) {
		rootView = LayoutInflater.from(context).inflate(R.layout.view_emotion_item, this);
		
		gifImageView = (CacheableGifImageView)rootView.findViewById(R.id.gifImage);
		imageView = (CacheableImageView)rootView.findViewById(R.id.image);
		textView = (ExTextView)rootView.findViewById(R.id.text);
	}
	
	public EmotionPack getEmotion() {
		return this.pack;
	}
	
	/**
	 * Only read inside setEmotion, so it must be set before setEmotion to affect the cover.
	 */
	public void setGifMode(boolean gifMode) {
		this.gifMode = gifMode;
	}
	
	public void setEmotion(EmotionPack pack) {
		this.pack = pack;
		
		// Animation needs both gif mode and a gif pack. Otherwise the still view is used: it loads
		// the gif thumbnail URL for gif packs and the full image URL for the rest.
		if (gifMode && pack.isGif()) {
			gifImageView.setImageUrl(Global.getInstance().getImageUrl(pack.getCover()));
			gifImageView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
		} else {
			if (pack.isGif()) {
				imageView.setImageUrl(Global.getInstance().getGifThumbUrl(pack.getCover()));
			} else imageView.setImageUrl(Global.getInstance().getImageUrl(pack.getCover()));
			imageView.setVisibility(View.VISIBLE);
			gifImageView.setVisibility(View.GONE);
		}

		textView.setText(pack.getName());
	}
	
}
