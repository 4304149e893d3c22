/*
 * Shows a full-window popup with a message, an optional second line of content and an OK button.
 * The three short overloads forward to the four-argument one, filling in empty content and/or a
 * null listener. Pressing OK dismisses the popup first and then notifies the listener.
 */
package com.talvitia.ycy.controls;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;

/**
 * 消息提示
 */
public class MessageBox {
	public static void show(Activity activity,String message){
		show(activity,message,"",null);
	}
	
	public static void show(Activity activity,String message,View.OnClickListener listener){
		show(activity,message,"",listener);
	}
	
	public static void show(Activity activity,String message,String content){
		show(activity,message,content,null);
	}
	
	public static void show(Activity activity, String message,String content, final View.OnClickListener	listener) {
		// Nothing is shown for a missing or finishing activity.
		if(activity == null || activity.isFinishing()) return;
		
		// The root of the activity's window hierarchy serves as the anchor for showAtLocation.
		View rootView = activity.findViewById(android.R.id.content).getRootView();
		if (rootView == null)
			return;

		final View popupView = LayoutInflater.from(activity).inflate(R.layout.view_message_box, null, false);
		TextView messageText = (TextView)popupView.findViewById(R.id.messageText);
		messageText.setText(message);
		
		TextView contentText = (TextView)popupView.findViewById(R.id.contentText);
		// Null or empty content hides the second line entirely rather than leaving a blank gap.
		if(!StringUtil.isEmptyOrNull(content)){
			contentText.setText(content);
		}
		else{
			contentText.setVisibility(View.GONE);
		}
		
		// Fills the window and is focusable, so it takes input until it is dismissed.
		final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);

		View okButton = popupView.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
				
				if(listener != null){
					// The listener receives the whole popup view, not the OK button.
					listener.onClick(popupView);
				}
			}
		});
		
		popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}
}
