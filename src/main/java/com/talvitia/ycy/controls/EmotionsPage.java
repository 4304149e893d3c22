/*
 * Shows up to four custom emotions in fixed slots and forwards a tap on a filled slot, with that
 * slot's emotion, to an optional listener. setEmotions fills the slots from a list. makeComplete
 * and updateProgress later update one slot by index, so they rely on the list passed to
 * setEmotions.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;
import com.talvitia.ycy.domain.CustomEmotion;

import java.util.List;

public class EmotionsPage extends LinearLayout {
	private List<CustomEmotion> emotionList;
	
	private CustomEmotionItemView[] itemViews;
	
	private OnClickListener2<CustomEmotion> listener;
	
	public EmotionsPage(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.init(context);
	}

	public EmotionsPage(Context context) {
		super(context);
		
		this.init(context);
	}
	
	public EmotionsPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.init(context);
	}
	
	public void setOnClickListener2(OnClickListener2<CustomEmotion> listener) {
		this.listener = listener;
	}
	
	private void init(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.view_emotions_page, this);
	
		// Slot 0 is always shown. Slots 1 to 3 start invisible and get a click handler only once
		// setEmotions gives them an emotion.
		itemViews = new CustomEmotionItemView[4];
		
		itemViews[0] = (CustomEmotionItemView)rootView.findViewById(R.id.emotionItem1);
		itemViews[1] = (CustomEmotionItemView)rootView.findViewById(R.id.emotionItem2);
		itemViews[2] = (CustomEmotionItemView)rootView.findViewById(R.id.emotionItem3);
		itemViews[3] = (CustomEmotionItemView)rootView.findViewById(R.id.emotionItem4);
		
		itemViews[1].setVisibility(View.INVISIBLE);
		itemViews[2].setVisibility(View.INVISIBLE);
		itemViews[3].setVisibility(View.INVISIBLE);
		
		itemViews[0].setOnClickListener(emotionClickListener);
	}
	
	public void setEmotions(List<CustomEmotion> emotions) {
		this.emotionList = emotions;
		
		// The list needs at least one entry, since get(0) throws on an empty list, and entries
		// past the fourth are not shown. For a list of two, slots 0 and 1 are filled and shown,
		// while slots 2 and 3 keep their earlier state.
		this.itemViews[0].setEmotion(this.emotionList.get(0));
		
		if (emotions.size() > 1) {
			this.itemViews[1].setEmotion(this.emotionList.get(1));
			this.itemViews[1].setVisibility(View.VISIBLE);
			this.itemViews[1].setOnClickListener(emotionClickListener);
		}
		
		if (emotions.size() > 2) {
			this.itemViews[2].setEmotion(this.emotionList.get(2));
			this.itemViews[2].setVisibility(View.VISIBLE);
			this.itemViews[2].setOnClickListener(emotionClickListener);
		}
		
		if (emotions.size() > 3) {
			this.itemViews[3].setEmotion(this.emotionList.get(3));
			this.itemViews[3].setVisibility(View.VISIBLE);
			this.itemViews[3].setOnClickListener(emotionClickListener);
		}
	}
	
	/**
	 * index must be 0 to 3 and within the list. The emotion replaces the list entry and rebinds
	 * that slot's view.
	 */
	public void makeComplete(CustomEmotion emotion, int index) {
		this.emotionList.set(index, emotion);
		
		this.itemViews[index].setEmotion(emotion);
	}
	
	public void updateProgress(int index, int total, int size) {
		this.itemViews[index].updateProgress(total, size);
	}
	
	private View.OnClickListener emotionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (listener != null) {
				// The emotion comes from the tapped slot view, not from emotionList.
				CustomEmotionItemView itemView = (CustomEmotionItemView)v;
				
				listener.onClick(v, itemView.getEmotion());
			}
		}
	};
}
