/*
 * Shows an emotion image in a full-screen popup with close, favorite, share and save-to-album
 * buttons, and reports chosen actions to an optional listener. show works from a remote URL and
 * showLocal from a local file path. Each sets one of emotionUrl or emotionFile and clears the
 * other, builds a fresh popup, and wires the action buttons to the shared actionClickListener.
 * That listener reads the two fields when clicked, so the last show or showLocal call decides
 * which source every action uses.
 */
package com.talvitia.ycy.controls;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.FavoriteManager;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.ImageManager;

import java.io.File;

public class EmotionBox {
	private Activity activity;
	
	private View popupView;
	/**
	 * Replaced on every show or showLocal call. The click handlers read this field at click time,
	 * so they dismiss the most recently shown popup.
	 */
	private PopupWindow popup;
	
	private String emotionUrl;
	private String emotionFile;
	
	/**
	 * Hides the favorite button when equal to 1. The one-argument constructor leaves it at 0, so
	 * favorite is shown.
	 */
	private int noFavorite;
	
	private OnActionListener listener;
	
	public EmotionBox(Activity activity) {
		this.activity = activity;
	}
	
	public EmotionBox(Activity activity, int noFavorite) {
		this.activity = activity;
		this.noFavorite = noFavorite;
	}
	
	public void setOnActionListener(OnActionListener listener) {
		this.listener = listener;
	}
	
	public void show(String imageUrl) {
		// Returns without showing anything while the activity is finishing, so no window is
		// attached to an activity that is going away.
		if (activity.isFinishing()) return;
		
		this.emotionUrl = imageUrl;
		this.emotionFile = null;
		
		popupView = LayoutInflater.from(this.activity).inflate(R.layout.view_emotion_box, null, false);
		
		View frame = popupView.findViewById(R.id.dialog_frame);
		frame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		
		ImageView cancelImage = (ImageView)popupView.findViewById(R.id.cancelImage);
		cancelImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		
		// The suffix test is case-sensitive, so a URL ending in .GIF goes to the static image
		// view.
		if (imageUrl.endsWith(".gif")) {
			CacheableGifImageView shareGifImage = (CacheableGifImageView)popupView.findViewById(R.id.shareGifImage);
			shareGifImage.setImageUrl(Global.getInstance().getImageUrl(imageUrl));
		} else {
			CacheableImageView shareImage = (CacheableImageView)popupView.findViewById(R.id.shareImage);
			shareImage.setImageUrl(Global.getInstance().getImageUrl(imageUrl));
		}
		
		View favoriteLayout = popupView.findViewById(R.id.favoriteLayout);
		ImageView favoriteImage = (ImageView)popupView.findViewById(R.id.favoriteImage);
		if (noFavorite == 1) {
			favoriteLayout.setVisibility(View.GONE);
		} else {
			favoriteImage.setTag("favorite");
			favoriteImage.setOnClickListener(actionClickListener);
		}
		
		ImageView wechatImage = (ImageView)popupView.findViewById(R.id.wechatImage);
		wechatImage.setTag("wechat");
		wechatImage.setOnClickListener(actionClickListener);
		
		ImageView qqFriendImage = (ImageView)popupView.findViewById(R.id.qqFriendImage);
		qqFriendImage.setTag("qqfriend");
		qqFriendImage.setOnClickListener(actionClickListener);
		
		ImageView downloadImage = (ImageView)popupView.findViewById(R.id.downloadImage);
		downloadImage.setTag("download");
		downloadImage.setOnClickListener(actionClickListener);
		
		// Fills the screen and is focusable, so the popup takes input focus while open.
		popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		
		popup.showAtLocation(activity.findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Shared by the favorite, share and download buttons, which it tells apart by the string tag
	 * each one was given.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String action = (String)v.getTag();
			
			File emotion;
			// With no local file set (show mode), it looks up the cached download for the resolved
			// URL, because the share and save actions need a real file.
			if (StringUtil.isEmptyOrNull(emotionFile)) {
				String imageUrl = Global.getInstance().getImageUrl(emotionUrl);
				emotion = ImageCache.getInstance().getCachedImage(imageUrl);
			} else emotion = new File(emotionFile);
			
			// If the image has not finished downloading, a waiting message is shown and the popup
			// stays open so the user can tap again.
			if (emotion == null || !emotion.exists()) {
				MessageBox.show(activity, "正在下载中，请稍候...");
				return;
			}
			
			// The two share tags hand the file to the listener with button index -1, since no
			// dialog button was involved, and then close the popup.
			if ("wechat".equals(action) || "qqfriend".equals(action)) {
				if (listener != null)
					listener.onAction(action, emotionUrl, emotion, -1);
				
				popup.dismiss();
			} else if ("favorite".equals(action)) {
				FavoriteManager.getInstance().saveEmotion(emotionUrl);
				
				DialogBox.show(activity, "表情已收藏，请到“我的收藏”中查看",
						new String[]{"去看看", "确定"}, new DialogBox.OnClickListener() {
					public void onClick(View v, int index) {
						popup.dismiss();
						
						if (listener != null)
							listener.onAction(action, emotionUrl, emotion, index);
					}
				});
			} else if ("download".equals(action)) {
				// The source name passed along is the URL in show mode and the file path in
				// showLocal mode.
				ImageManager.saveAsToLocal(emotion, StringUtil.isEmptyOrNull(emotionFile) ? emotionUrl : emotionFile);
				MessageBox.show(activity, "表情已保存到相册。", new View.OnClickListener() {
					public void onClick(View v) {
						popup.dismiss();
					}
				});
			}
		}
	};
	
	/**
	 * Mirrors show, except that the image views load straight from the file through a file URI
	 * instead of a resolved remote URL.
	 */
	public void showLocal(String emotionFile) {
		if (activity.isFinishing()) return;
		
		this.emotionFile = emotionFile;
		this.emotionUrl = null;
		
		popupView = LayoutInflater.from(this.activity).inflate(R.layout.view_emotion_box, null, false);
		
		View frame = popupView.findViewById(R.id.dialog_frame);
		frame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		
		ImageView cancelImage = (ImageView)popupView.findViewById(R.id.cancelImage);
		cancelImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		
		if (emotionFile.endsWith(".gif")) {
			CacheableGifImageView shareGifImage = (CacheableGifImageView)popupView.findViewById(R.id.shareGifImage);
			shareGifImage.setImageURI(Uri.fromFile(new File(emotionFile)));
		} else {
			CacheableImageView shareImage = (CacheableImageView)popupView.findViewById(R.id.shareImage);
			shareImage.setImageURI(Uri.fromFile(new File(emotionFile)));
		}
		
		View favoriteLayout = popupView.findViewById(R.id.favoriteLayout);
		ImageView favoriteImage = (ImageView)popupView.findViewById(R.id.favoriteImage);
		if (noFavorite == 1) {
			favoriteLayout.setVisibility(View.GONE);
		} else {
			favoriteImage.setTag("favorite");
			favoriteImage.setOnClickListener(actionClickListener);
		}
		
		ImageView wechatImage = (ImageView)popupView.findViewById(R.id.wechatImage);
		wechatImage.setTag("wechat");
		wechatImage.setOnClickListener(actionClickListener);
		
		ImageView qqFriendImage = (ImageView)popupView.findViewById(R.id.qqFriendImage);
		qqFriendImage.setTag("qqfriend");
		qqFriendImage.setOnClickListener(actionClickListener);
		
		ImageView downloadImage = (ImageView)popupView.findViewById(R.id.downloadImage);
		downloadImage.setTag("download");
		downloadImage.setOnClickListener(actionClickListener);
		
		popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		
		popup.showAtLocation(activity.findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
	}

	public static interface OnActionListener {
		/**
		 * buttonIndex is -1 for share actions and the dialog button index for favorite. The
		 * download action never calls this.
		 */
		public void onAction(String action, String url, File file, int buttonIndex);
	}
	
}
