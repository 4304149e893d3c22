/*
 * Bottom tab bar with three tabs: home at index 0, gc at 1 and user at 2. A tab tap goes through
 * changeView. changeView calls changeStyle to restore the old tab's normal icon and black text and
 * to highlight the new tab in purple. It then notifies the listener with both indices and records
 * the new index as the current one.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.mmx.R;

public class NavBar extends LinearLayout {
	private ImageView homeImage;
	private TextView homeText;

	private ImageView gcImage;
	private TextView gcText;

	private ImageView userImage;
	private TextView userText;

	public NavBar(Context context) {
		this(context, null);
	}

	/**
	 * Starts at 0, treating the home tab as selected at first. changeView updates it only after
	 * notifying the listener, so the listener sees the previous tab.
	 */
	private int oldIndex = 0;
	
	public NavBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		View view = LayoutInflater.from(context).inflate(
				R.layout.view_navbar, this);

		homeImage = (ImageView) view.findViewById(R.id.homeImage);
		homeText = (TextView) view.findViewById(R.id.homeText);
		View homeGroup = view.findViewById(R.id.homeGroup);
		homeGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView(v,0);
			}
		});

		gcImage = (ImageView) view.findViewById(R.id.gcImage);
		gcText = (TextView) view.findViewById(R.id.gcText);
		View gcGroup = view.findViewById(R.id.gcGroup);
		gcGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView(v,1);
			}
		});
		
		userImage = (ImageView) view.findViewById(R.id.userImage);
		userText = (TextView) view.findViewById(R.id.userText);
		View userGroup = view.findViewById(R.id.userGroup);
		userGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView(v,2);
			}
		});
	}

	/**
	 * Indices outside 0–2 match no case and change nothing. This method does not update oldIndex;
	 * only changeView does.
	 */
	public void changeStyle(int oldIndex, int newIndex) {
		// Re-tapping the selected tab changes no styles, but changeView still calls the listener,
		// for example onClick(v, 0, 0).
		if (oldIndex == newIndex)
			return;

		switch (oldIndex) {
		case 0:
			homeImage.setImageResource(R.drawable.tab_hom_nor);
			homeText.setTextColor(Color.rgb(0, 0, 0));
			break;
		case 1:
			gcImage.setImageResource(R.drawable.tab_gc_nor);
			gcText.setTextColor(Color.rgb(0, 0, 0));
			break;
		case 2:
			userImage.setImageResource(R.drawable.tab_use_nor);
			userText.setTextColor(Color.rgb(0, 0, 0));
			break;
		}

		switch (newIndex) {
		case 0:
			homeImage.setImageResource(R.drawable.tab_hom_sel);
			homeText.setTextColor(Color.rgb(128, 15, 181));
			break;
		case 1:
			gcImage.setImageResource(R.drawable.tab_gc_sel);
			gcText.setTextColor(Color.rgb(128, 15, 181));
			break;
		case 2:
			userImage.setImageResource(R.drawable.tab_use_sel);
			userText.setTextColor(Color.rgb(128, 15, 181));
			break;
		}
	}
	
	public interface OnTabClickListener{
		public void onClick(View view,int oldIndex,int newIndex);
	}
	
	private OnTabClickListener listener;
	public void setOnTabClickListener(OnTabClickListener listener){
		this.listener = listener;
	}
	
	private void changeView(View view,int newIndex){
		changeStyle(oldIndex, newIndex);
		if(listener != null){
			listener.onClick(view,oldIndex,newIndex);
		}
		oldIndex = newIndex;
	}
}
