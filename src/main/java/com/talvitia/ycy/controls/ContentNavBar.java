/*
 * A three-tab bar, indices 0 to 2, where each tab pairs a text label with an underline view. A tap
 * on a tab group goes through changeView. changeView restyles the old and new tabs with
 * changeStyle, tells the OnTabClickListener, and then records the new index in oldIndex for the
 * next tap.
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

public class ContentNavBar extends LinearLayout {
	private OnTabClickListener listener;
	private TextView emotionText,handdrawnText,customText;
	private View emotionLineView, handdrawnLineView, customLineView;
	/**
	 * Index of the tab styled as active. It starts at 0 and only changeView updates it; outside
	 * calls to changeStyle leave it alone.
	 */
	private int oldIndex = 0;
	
	public ContentNavBar(Context context){
		this(context, null);
	}
	
	public ContentNavBar(Context context , AttributeSet attrs) {
		super(context, attrs);
		
		View rootView = LayoutInflater.from(context).inflate(R.layout.view_content_navbar, this);
		this.emotionLineView = rootView.findViewById(R.id.emotionLineView);
		this.emotionText = (TextView)rootView.findViewById(R.id.emotionText);
		View emotionGroup = rootView.findViewById(R.id.emotionGroup);
		emotionGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				changeView(v, 0);
			}
		});
		
		this.handdrawnLineView = rootView.findViewById(R.id.handdrawnLineView);
		this.handdrawnText = (TextView)rootView.findViewById(R.id.handdrawnText);
		View handdrawnGroup = rootView.findViewById(R.id.handdrawnGroup);
		handdrawnGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				changeView(v, 1);
			}
		});
		
		this.customLineView = rootView.findViewById(R.id.customLineView);
		this.customText = (TextView)rootView.findViewById(R.id.customText);
		View customGroup = rootView.findViewById(R.id.customGroup);
		customGroup.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				changeView(v, 2);
			}
		});
	}
	
	/**
	 * Resets the old tab to black text and a white line, and gives the new tab rgb(128, 15, 181)
	 * for both. Equal indices do nothing. An index outside 0..2 matches no case and is skipped.
	 */
	public void changeStyle(int oldIndex, int newIndex){
		if ( oldIndex != newIndex){
			switch( oldIndex )
			{
				case 0:
					emotionText.setTextColor( Color.rgb(0, 0, 0));
					emotionLineView.setBackgroundColor(Color.rgb(255, 255, 255));
					break;
				case 1:
					handdrawnText.setTextColor( Color.rgb(0, 0, 0));
					handdrawnLineView.setBackgroundColor(Color.rgb(255, 255, 255));
					break;
				case 2:
					customText.setTextColor( Color.rgb(0, 0, 0));
					customLineView.setBackgroundColor(Color.rgb(255, 255, 255));
					break;
			}
			switch( newIndex )
			{
				case 0:
					emotionText.setTextColor( Color.rgb(128, 15, 181));
					emotionLineView.setBackgroundColor(Color.rgb(128, 15, 181));
					break;
				case 1:
					handdrawnText.setTextColor( Color.rgb(128, 15, 181));
					handdrawnLineView.setBackgroundColor(Color.rgb(128, 15, 181));
					break;
				case 2:
					customText.setTextColor( Color.rgb(128, 15, 181));
					customLineView.setBackgroundColor(Color.rgb(128, 15, 181));
					break;
			}
		}
	}
	
	public void setOnTabClickListener(OnTabClickListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Example: with tab 0 active, tapping tab 2 restyles tabs 0 and 2, passes (v, 0, 2) to the
	 * listener, then sets oldIndex to 2. Tapping the active tab again still calls the listener,
	 * with equal indices, though no style changes.
	 */
	private void changeView(View v, int newIndex)
	{
		changeStyle(this.oldIndex, newIndex);
		if ( listener != null ){
			listener.onClick(v, this.oldIndex, newIndex);
		}
		this.oldIndex = newIndex;
	}
	
	public interface OnTabClickListener
	{
		public void onClick(View v, int oldIndex, int newIndex);
	}
}
