/*
 * Draws a two-tab bar, with tabs 0 and 1, that highlights the tapped tab and reports the switch to
 * an optional listener. A tap calls changeView, which restyles the tabs, notifies the listener
 * with the previous and new index, and then records the new index in oldIndex.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.mmx.R;

public class FavoriteNavBar extends LinearLayout {
	private View emotionLineView;
	private TextView emotionText;
	
	private View emotionPackLineView;
	private TextView emotionPackText;
	
	private OnTabClickListener listener;
	
	/**
	 * Starts at 0, so the first tap is compared against tab 0.
	 */
	private int oldIndex = 0;
	
	public FavoriteNavBar(Context context) {
		this(context, null);
	}

	public FavoriteNavBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		View rootView = LayoutInflater.from(context).inflate(R.layout.view_favorite_navbar, this);
		
		emotionLineView = rootView.findViewById(R.id.emotionLineView);
		emotionText = (TextView)rootView.findViewById(R.id.emotionText);
		View emotionGroup = rootView.findViewById(R.id.emotionGroup);
		emotionGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeView(v, 0);
			}
		});
		
		emotionPackLineView = rootView.findViewById(R.id.emotionPackLineView);
		emotionPackText = (TextView)rootView.findViewById(R.id.emotionPackText);
		View emotionPackGroup = rootView.findViewById(R.id.emotionPackGroup);
		emotionPackGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeView(v, 1);
			}
		});
	}
	
	/**
	 * Does nothing when both indices match. Otherwise the old tab gets black text over a white
	 * underline, and the new tab gets text and underline in rgb(128, 15, 181). Indices other than
	 * 0 and 1 are skipped by both switches.
	 */
	public void changeStyle(int oldIndex, int newIndex) {
		if (oldIndex != newIndex) {
			switch (oldIndex) {
			case 0:
				emotionText.setTextColor(Color.rgb(0, 0, 0));
				emotionLineView.setBackgroundColor(Color.rgb(255, 255, 255));
				break;
			case 1:
				emotionPackText.setTextColor(Color.rgb(0, 0, 0));
				emotionPackLineView.setBackgroundColor(Color.rgb(255, 255, 255));
				break;
			}
			
			switch (newIndex) {
			case 0:
				emotionText.setTextColor(Color.rgb(128, 15, 181));
				emotionLineView.setBackgroundColor(Color.rgb(128, 15, 181));
				break;
			case 1:
				emotionPackText.setTextColor(Color.rgb(128, 15, 181));
				emotionPackLineView.setBackgroundColor(Color.rgb(128, 15, 181));
				break;
			}
		}
	}
	
	public void setOnTabClickListener(OnTabClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The listener is called before oldIndex is updated, so it sees the previous tab. For example,
	 * from tab 0 a tap on tab 1 restyles both, reports (v, 0, 1), and then sets oldIndex to 1.
	 * Tapping the current tab still reports, with equal indices.
	 */
	private void changeView(View v, int index) {
		changeStyle(oldIndex, index);
		if (listener != null) {
			listener.onClick(v, oldIndex, index);
		}
		oldIndex = index;
	}
	
	public static interface OnTabClickListener {
		public void onClick(View v, int oldIndex, int newIndex);
	}
}
