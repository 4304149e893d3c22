/*
 * Shows the generated game image for one entry of a GameImage array and lets the user share it or
 * go back. onCreate reads the image array, index, head image id, local flag and photo file from
 * saved state or the launching intent. It then starts either a local or a remote image-making
 * task, and the matching listener fills gameImage, sets imageId and enables the buttons. Sharing
 * goes through ShareBox and ShareUtil. Outcomes are reported to MyApplication's current
 * OnSnsListener as "game_" plus imageId, and Weibo client results come back through onNewIntent
 * and onResponse.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.OnSnsListener;
import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.MyApplication;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.controls.ShareBox;
import com.talvitia.ycy.domain.GameImage;
import com.talvitia.ycy.tasks.MakeGameImageLocalTask;
import com.talvitia.ycy.tasks.MakeGameImageTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.utils.MP3Util;
import com.talvitia.ycy.utils.ShareUtil;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;

import java.io.File;

public class PlayGameActivity extends Activity implements
		com.sina.weibo.sdk.api.share.IWeiboHandler.Response
 {

	/**
	 * Position in images of the entry being rendered; the last index gets different handling in
	 * both listeners and in doShare.
	 */
	private int imageIndex;
	private int headImgId;
	/**
	 * Stays 0 until a task succeeds, so a share before that would report "game_0"; the remote path
	 * takes it from the result's "ImageId", the local path from images[imageIndex].getId().
	 */
	private int imageId;
	private String imageUrl;
	private GameImage[] images;
	private boolean useLocal;
	private String photoFile;
	private CacheableImageView gameImage;
	private TextView shareText;
	private TextView transText;
	private ImageView transImage;
	private IWeiboShareAPI weiboShareAPI;
	/**
	 * Kept as the raw Parcelable array so onSaveInstanceState can store exactly what was received.
	 */
	private Parcelable[] parcels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_game);
		
		// Saved state wins over the intent so a recreated activity keeps its values; both sources
		// use the same five keys.
		if(savedInstanceState!=null){
			parcels=savedInstanceState.getParcelableArray("images");
			imageIndex=savedInstanceState.getInt("index");
			headImgId=savedInstanceState.getInt("imageid");
			useLocal=savedInstanceState.getBoolean("local");
			photoFile=savedInstanceState.getString("photofile");
		}else{
			// Requires the intent extras to hold all five keys, with "images" an array whose
			// elements are GameImage, or the cast below fails.
			parcels=(Parcelable[]) getIntent().getExtras().get("images");
			imageIndex=getIntent().getExtras().getInt("index");
			headImgId=getIntent().getExtras().getInt("imageid");
			useLocal=getIntent().getExtras().getBoolean("local");
			photoFile=getIntent().getExtras().getString("photofile");
		}
		images=new GameImage[parcels.length];
		for(int i=0;i<images.length;i++){
			images[i]=(GameImage)parcels[i];
		}

		View backView=findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}});

		weiboShareAPI = WeiboShareSDK.createWeiboAPI(this,"YOUR_WEIBO_APP_KEY");
		// Registers only when the Weibo app is installed; otherwise the API object exists but is
		// never registered, and onNewIntent still passes responses to it.
		if (weiboShareAPI.isWeiboAppInstalled()) {
			weiboShareAPI.registerApp(); // 将应用注册到微博客户端
			if(savedInstanceState!=null)
				weiboShareAPI.handleWeiboResponse(getIntent(), this);
		}


		gameImage=(CacheableImageView)findViewById(R.id.gameImage);

		shareText=(TextView)findViewById(R.id.shareText);
		shareText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {

				// A null bitmap means the image is not loaded yet, so the user gets a wait message
				// instead of the share box.
				Bitmap bitmap=gameImage.getBitmap();
				if(bitmap!=null){
					doShare();
				}else{
					MessageBox.show(PlayGameActivity.this, "图片下载中，请稍后分享。");
				}

			}});
		// Share and trans stay disabled until a task listener reports a usable image.
		shareText.setEnabled(false);

		transText=(TextView)findViewById(R.id.transText);
		transText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Returns result code 1003 to the caller instead of RESULT_OK.
				setResult(1003);
				finish();
			}});
		transText.setEnabled(false);

		transImage=(ImageView)findViewById(R.id.transImage);
		// The overlay shows while the image is made; for non-last images the listener hides it,
		// for the last one doShare hides it two seconds after a share.
		transImage.setVisibility(View.VISIBLE);
		// The local task gets the GameImage object and the photo file path, while the remote one
		// gets the image id and headImgId as strings; both get the same JSON bounds string.
		if(useLocal){
			MakeGameImageLocalTask task = new MakeGameImageLocalTask();
			task.setTaskListener(makeGameImageLocalListener);
			task.execute(images[imageIndex],photoFile,"{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}");
		}else{
			MakeGameImageTask task = new MakeGameImageTask();
			task.setTaskListener(makeGameImageListener);
			task.execute(images[imageIndex].getId()+"",headImgId+"","{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate and onRestoreInstanceState.
		outState.putParcelableArray("images", parcels);
		outState.putInt("index", imageIndex);
		outState.putInt("imageid", headImgId);
		outState.putBoolean("local", useLocal);
		outState.putString("photofile", photoFile);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
		// Reassigns the same fields onCreate already restored; the running task is not restarted.
		parcels=savedInstanceState.getParcelableArray("images");
		imageIndex=savedInstanceState.getInt("index");
		headImgId=savedInstanceState.getInt("imageid");
		useLocal=savedInstanceState.getBoolean("local");
		photoFile=savedInstanceState.getString("photofile");
		
	}
	
	private TaskListener makeGameImageListener=new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			// State 0 means the call went through, and error code 0 means the server accepted it;
			// an empty ImageUrl leaves every button disabled with no message.
			if(result.state==0){
				if(result.getErrCode()==0){
					imageId=result.getInt("ImageId");
					imageUrl=result.getString("ImageUrl");
					if(!StringUtil.isEmptyOrNull(imageUrl)){
						// For the last image the overlay stays and trans stays disabled, and the
						// user is prompted to share; with three images, index 2 takes this branch.
						if(imageIndex==images.length-1){
							gameImage.setImageUrl(Global.getInstance().getImageUrl(imageUrl));
							MessageBox.show(PlayGameActivity.this, "分享后才能看到变身哦〜");
						}else{
							gameImage.setImageUrl(Global.getInstance().getImageUrl(imageUrl));
							MP3Util.playChangeFaceMusic(PlayGameActivity.this);
							transText.setEnabled(true);
							transImage.setVisibility(View.GONE);
						}
						shareText.setEnabled(true);
					}
				}else{
					MessageBox.show(PlayGameActivity.this, result.getErrMsg());
				}
			}else{
				MessageBox.show(PlayGameActivity.this, "访问异常，请重试");
			}
		}};

		private TaskListener makeGameImageLocalListener=new TaskListener(){

			@Override
			public void onComplete(DataResult result) {
				if(result.state==0){
					if(result.getErrCode()==0){
						// The local task returns a file path in result.data; a missing path or
						// file silently leaves the buttons disabled.
						String imagePath=(String)result.data;
						if(!StringUtil.isEmptyOrNull(imagePath)){
							File imgFile=new File(imagePath);
							if(imgFile.exists()){
								imageId=images[imageIndex].getId();
								if(imageIndex==images.length-1){
									gameImage.setImageFile(imgFile);
									MessageBox.show(PlayGameActivity.this, "分享后才能看到变身哦〜");
								}else{
									gameImage.setImageFile(imgFile);
									MP3Util.playChangeFaceMusic(PlayGameActivity.this);
									transText.setEnabled(true);
									transImage.setVisibility(View.GONE);
								}
								shareText.setEnabled(true);
							}
						}
					}else{
						MessageBox.show(PlayGameActivity.this, result.getErrMsg());
					}
				}else{
					MessageBox.show(PlayGameActivity.this, "访问异常，请重试");
				}
			}};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 接收微博客户端返回的数据。
		// 当微博客户端唤起当前应用并进行分享时，该方法被调用。
		weiboShareAPI.handleWeiboResponse(intent, this);
		
	}

	// WEIBO SHARE 用户显示回调通知
	public void onResponse(com.sina.weibo.sdk.api.share.BaseResponse baseResp) {
		
		OnSnsListener os=MyApplication.getCurrent();
		String shareData="game_"+imageId;
		
		// Only OK and FAIL are reported, with status 1 and 0; any other code is ignored.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			if(os!=null)
				os.onSnsShared("sina_weibo", shareData, UserContext.getInstance().getUserId()+"", 1);
			MessageBox.show(this, "分享成功.");
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			if(os!=null)
				os.onSnsShared("sina_weibo", shareData, UserContext.getInstance().getUserId()+"", 0);
			MessageBox.show(this, "分享失败.");
			break;
		}
	}
	
	private void doShare(){
	 ShareBox shareBox=new ShareBox(this);
	 shareBox.setOnShareListener(new ShareBox.OnShareListener(){
		@Override
		public void onShare(String kind) {
			
			String shareData="game_"+imageId;
			String shareUrl="";
			// Maps the channel to a share URL code: wechat and wxfriend use 1, sinaweibo 2,
			// qqfriend and qqzone 3; any other kind shares with an empty URL.
			if("wechat".equals(kind)){
				shareUrl=Global.getInstance().getGameShareUrl(1,imageId);
			}
			if("wxfriend".equals(kind)){
				shareUrl=Global.getInstance().getGameShareUrl(1,imageId);
			}else if("sinaweibo".equals(kind)){
				shareUrl=Global.getInstance().getGameShareUrl(2,imageId);
			}else if("qqfriend".equals(kind)){
				shareUrl=Global.getInstance().getGameShareUrl(3,imageId);
			}else if("qqzone".equals(kind)){
				shareUrl=Global.getInstance().getGameShareUrl(3,imageId);
			}
			ShareUtil.share(PlayGameActivity.this, kind, shareData, gameImage.getImagePath(),gameImage.getBitmap(),shareUrl, shareListener);
			// Two seconds after starting a share, hides the overlay only when this is the last
			// image, posting the change to the UI thread.
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(imageIndex==images.length-1){
								transImage.setVisibility(View.GONE);
							}
						}});		
				}}, 2000);
		}});
	 // For the last image the share box preview uses the trans drawable rather than the generated
	 // bitmap.
	 if(imageIndex==images.length-1){
		 Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.trans);
		 shareBox.show(bmp);
	 }else{
	 shareBox.show(gameImage.getBitmap());
	 }
	}
	
	/**
	 * Reports a completed ShareUtil share with status 1, using the channel kind ShareUtil passes
	 * back.
	 */
	private ShareUtil.OnShareListener shareListener=new ShareUtil.OnShareListener(){
		@Override
		public void onComplete(String kind, Object obj) {
			OnSnsListener os=MyApplication.getCurrent();
			String shareData="game_"+imageId;
			if(os!=null)
				os.onSnsShared(kind,shareData , UserContext.getInstance().getUserId()+"", 1);
		}};

}
