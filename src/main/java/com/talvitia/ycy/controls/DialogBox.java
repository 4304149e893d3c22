/*
 * Static helpers that build and show a popup with a message, optional content text and a row of
 * buttons. The shorter overloads pass an empty content string, a null listener, or both, into the
 * five-argument show. Each button keeps its index in its tag. A tap dismisses the popup and then,
 * if a listener was given, reports that index together with the popup view.
 */
package com.talvitia.ycy.controls;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;

public class DialogBox {
	public static void show(Activity activity, String message, String[] buttons) {
		DialogBox.show(activity, message, "", buttons, null);
	}
	
	public static void show(Activity activity, String message, String[] buttons, OnClickListener listener){
		DialogBox.show(activity, message, "", buttons, listener);
	}
	
	public static void show(final Activity activity, String message, String content, String[] buttons){
		DialogBox.show(activity, message, content, buttons, null);
	}
	
	public static void show(final Activity activity, String message, String content, String[] buttons, final OnClickListener listener) {
		// No popup is built or shown once the activity is finishing.
		if (!activity.isFinishing()) {
			final View popupView = LayoutInflater.from(activity).inflate(R.layout.view_dialog_box, null, false);
			TextView messageText = (TextView) popupView.findViewById(R.id.messageText);
			messageText.setText(message);
			TextView contentText = (TextView) popupView.findViewById(R.id.contentText);
			// Empty or null content hides the content text, which is the case for overloads that
			// pass "".
			if (!StringUtil.isEmptyOrNull(content)) {
				contentText.setText(content);
			} else {
				contentText.setVisibility(View.GONE);
			}

			// The popup fills the window; true makes it focusable.
			final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

			LinearLayout buttonLayout = (LinearLayout) popupView
					.findViewById(R.id.buttonLayout);
			// Buttons share the row equally (width 0, weight 1). Example with three labels: left
			// background, separator, middle background, separator, then right background with
			// button_purple text. A single label gets the single-button background and purple text
			// instead, and an empty array adds no buttons.
			for (int i = 0; i < buttons.length; i++) {
				FrameLayout view = (FrameLayout) LayoutInflater.from(activity)
						.inflate(R.layout.view_dialog_button, null);
				view.setTag(i);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						popup.dismiss();
						if (listener != null) {
							// The tag is read from the clicked view, so each button reports its
							// own index even though they all run the same handler code.
							int index = (Integer) view.getTag();
							listener.onClick(popupView, index);
						}
					}
				});
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(buttons[i]);

				// 设置外观
				if (buttons.length == 1) {
					view.setBackgroundResource(R.drawable.dialog_single_button);
					text.setTextColor(activity.getResources().getColor(R.color.button_purple));
				} else {
					if (i == 0) {
						view.setBackgroundResource(R.drawable.dialog_left_button);
					} else if (i == buttons.length - 1) {
						view.setBackgroundResource(R.drawable.dialog_right_button);
						text.setTextColor(activity.getResources().getColor(R.color.button_purple));
					} else {
						view.setBackgroundResource(R.drawable.dialog_middle_button);
					}

					if (i > 0) {
						View sepView = new View(activity);
						sepView.setBackgroundColor(activity.getResources().getColor(R.color.button_gray));
						buttonLayout.addView(sepView, new LinearLayout.LayoutParams(1,
								LinearLayout.LayoutParams.MATCH_PARENT));
					}
				}

				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				lParams.weight = 1;
				buttonLayout.addView(view, lParams);
			}

			// Anchored to the window's root view and centred with no offset.
			View rootView = activity.findViewById(android.R.id.content)
					.getRootView();
			popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}
	}
	
	public interface OnClickListener {
		public void onClick(View popupView, int buttonIndex);
	}
}
