/*
 * Popup that previews a bitmap and offers five share targets. Each target view carries a kind
 * string as its tag, and one shared click listener passes that tag to OnShareListener and then
 * closes the popup. Tapping the frame or the cancel image only closes it. Each show inflates a
 * fresh view and popup into the fields, which the click handlers read when they fire.
 */
package com.talvitia.ycy.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.talvitia.mmx.R;

public class ShareBox{
	private View popupView;
	private Activity activity;
	private PopupWindow popup;
	
	public ShareBox(Activity activity){
		this.activity = activity;
	}
	
	public interface OnShareListener{
		public void onShare(String kind);
	}
	
	private OnShareListener listener;
	public void setOnShareListener(OnShareListener listener){
		this.listener = listener;
	}
	
	/**
	 * One listener serves all five targets and tells them apart by tag: "wechat", "wxfriend",
	 * "qqfriend", "qqzone" or "sinaweibo".
	 */
	private View.OnClickListener shareClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			String kind = (String)view.getTag();
			
			if(listener != null){
				listener.onShare(kind);
			}
		
			// The listener runs before the popup closes.
			popup.dismiss();
		}};
		
	public void show(Bitmap bitmap){
		if(activity.isFinishing()) return;
		
		popupView = LayoutInflater.from(activity).inflate(R.layout.view_share_box, null, false);
		
		// 整个弹出框
		View frameView = popupView.findViewById(R.id.dialog_frame);
		// Tapping the outer frame closes the popup without sharing.
		frameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
			}
		});
		
		// 取消按钮
		ImageView cancelImage = (ImageView)popupView.findViewById(R.id.cancelImage);
		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
			}
		});
		
		// 分享图片
		ImageView shareImage = (ImageView)popupView.findViewById(R.id.shareImage);
		shareImage.setImageBitmap(bitmap);
		
		// 分享到微信
		ImageView wechatImage = (ImageView)popupView.findViewById(R.id.wechatImage);
		// The tag is the exact kind string handed to onShare.
		wechatImage.setTag("wechat");
		wechatImage.setOnClickListener(shareClickListener);
		
		// 分享到微信好友
		ImageView wxFriendImage = (ImageView)popupView.findViewById(R.id.wxFriendImage);
		wxFriendImage.setTag("wxfriend");
		wxFriendImage.setOnClickListener(shareClickListener);
		
		// 分享到QQ好友
		ImageView qqFriendImage = (ImageView)popupView.findViewById(R.id.qqFriendImage);
		qqFriendImage.setTag("qqfriend");
		qqFriendImage.setOnClickListener(shareClickListener);
		
		// 分享到QZONE
		ImageView qzoneImage = (ImageView)popupView.findViewById(R.id.qzoneImage);
		qzoneImage.setTag("qqzone");
		qzoneImage.setOnClickListener(shareClickListener);
		
		// 分享到新浪微博
		ImageView sinaWeiboImage = (ImageView)popupView.findViewById(R.id.sinaWeiboImage);
		sinaWeiboImage.setTag("sinaweibo");
		sinaWeiboImage.setOnClickListener(shareClickListener);
		
		// Assigned after the handlers are attached; they read this field only when clicked, so it
		// is set by then.
		popup = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		// Centred over the root of the activity's window.
		popup.showAtLocation(activity.findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
	}
}
