/*
 * Shows one user content item's image with save and share actions, and reports Sina Weibo share
 * results. The item comes from saved state or the launching intent, and both actions need the
 * image file already in ImageCache. Sharing opens a ShareBox whose choice picks a share URL and
 * hands off to ShareUtil. When Weibo returns here, onNewIntent passes the intent to the Weibo API,
 * which calls onResponse to notify the app's share listener and show the outcome.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.OnSnsListener;
import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.MyApplication;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.controls.ShareBox;
import com.talvitia.ycy.domain.UserContent;
import com.talvitia.ycy.utils.ShareUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;

import java.io.File;

public class UserContentDetailActivity extends Activity implements IWeiboHandler.Response  {


	private UserContent content ; 
	private CacheableImageView contentImage ;
	private IWeiboShareAPI weiboShareAPI ;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_content_detail);


		// Saved state is preferred; on a first launch the intent must carry a "content" extra.
		if (savedInstanceState != null) {
			this.content=(UserContent)savedInstanceState.get("content") ;
		}
		else {
			this.content=(UserContent)this.getIntent().getExtras().get("content") ;
		}

		View backView=findViewById(R.id.backView) ;
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish() ;
			}
		}) ;

		TextView titleText=(TextView)findViewById(R.id.titleText) ;
		titleText.setText(this.content.getName()) ;


		weiboShareAPI=WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY") ;
		// The app registers with Weibo only when the Weibo client is installed. On recreation, the
		// original intent is checked in case it carries a Weibo response.
		if (weiboShareAPI.isWeiboAppInstalled()) {
			weiboShareAPI.registerApp() ;

			if (savedInstanceState != null) {
				weiboShareAPI.handleWeiboResponse(getIntent(), this) ;
			}
		}


		//头图
		final String imageUrl=Global.getInstance().getImageUrl(content.getImageUrl()) ;
		contentImage=(CacheableImageView)findViewById(R.id.contentImage) ;
		contentImage.setCacheDir(Global.getInstance().getDataDir()) ;
		contentImage.setImageUrl(imageUrl) ;

		TextView saveText=(TextView)findViewById(R.id.saveText) ;
		saveText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A null file means the image is not cached yet, so nothing is saved and the user
				// is asked to try later.
				File photoFile=ImageCache.getInstance().getCachedImage(imageUrl) ;

				if (photoFile != null) {
					ImageManager.saveAsToLocal(photoFile, imageUrl) ; //保存到相册
					MessageBox.show(UserContentDetailActivity.this, "图片已保存到相册。") ;
				}
				else {
					MessageBox.show(UserContentDetailActivity.this, "图片下载中，请稍后保存。") ;
				}
			}

		}) ;


		TextView shareText=(TextView)findViewById(R.id.shareText) ;
		shareText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				File photoFile=ImageCache.getInstance().getCachedImage(imageUrl) ;



				if (photoFile != null) {
					// The bitmap currently shown goes along with the file path to the share box
					// and the share call.
					Bitmap bitmap=contentImage.getBitmap() ;

					doShare(photoFile.getPath(), bitmap) ;
				}
				else {
					MessageBox.show(UserContentDetailActivity.this, "图片下载中，请稍后分享。") ;
				}
			}
		}) ;



	}


	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putSerializable("content", this.content) ;

		super.onSaveInstanceState(outState) ;
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState) ;		
		this.content=(UserContent)savedInstanceState.get("content") ;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
		// 来接收微博客户端返回的数据；执行成功，返回 true，并调用
		// {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
		weiboShareAPI.handleWeiboResponse(intent, this);		
	}
	@Override
	public void onResponse(BaseResponse baseResp) {      
		// The listener may be null, in which case only the message is shown. shareData has the
		// same "content_<id>" form as in doShare, so results match what was shared.
		OnSnsListener listener=MyApplication.getCurrent() ;
		String shareData="content_"+content.getId() ;

		switch (baseResp.errCode) {
		// Success reports 1 and failure reports 0 to the listener, with the user id as a string; a
		// cancel does nothing, and any other code is ignored.
		case WBConstants.ErrorCode.ERR_OK:
		    if (listener != null) {
		        //分享成功通知进行积分
		        listener.onSnsShared("sina_weibo", shareData, "" + UserContext.getInstance().getUserId(), 1);
		    }
			MessageBox.show(this, "分享成功.") ;

			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			if (listener != null) {
				//分享失败通知
				listener.onSnsShared("sina_weibo", shareData, "" + UserContext.getInstance().getUserId(), 0);
			}
			MessageBox.show(this, "分享失败.") ;
			break;
		}

	}


	private void doShare(String imagePath, Bitmap bitmap ) {

		ShareBox shareBox=new ShareBox(UserContentDetailActivity.this) ;
		shareBox.setOnShareListener(new ShareBox.OnShareListener() {

			@Override
			public void onShare(String kind) {
				String shareData="content_"+content.getId() ;
				String shareUrl="" ;

				// wechat and wxfriend pass 1 to getContentShareUrl, sinaweibo passes 2, and
				// qqfriend and qqzone pass 3. Any other kind is shared with an empty URL.
				if ("wechat".equals(kind)) {
					shareUrl=Global.getInstance().getContentShareUrl(1, content.getId()) ;
				}

				if ("wxfriend".equals(kind)) {
					shareUrl=Global.getInstance().getContentShareUrl(1, content.getId()) ;
				}
				else if ("sinaweibo".equals(kind)) {
					shareUrl=Global.getInstance().getContentShareUrl(2, content.getId()) ;
				}
				else if ("qqfriend".equals(kind)) {
					shareUrl=Global.getInstance().getContentShareUrl(3, content.getId()) ;
				}
				else if ("qqzone".equals(kind)) {
					shareUrl=Global.getInstance().getContentShareUrl(3, content.getId()) ;
				}
				//分享
				com.talvitia.ycy.utils.ShareUtil.share(UserContentDetailActivity.this, kind, shareData, imagePath, bitmap, shareUrl);

			}
		}) ;

		shareBox.show(contentImage.getBitmap()) ;	    
	}

}
