/*
 * Lets the user replace their avatar. On creation it shows the cached big avatar, or the cached
 * small one if the big one is missing. It then loads the big avatar URL and shows and caches the
 * result. Tapping the avatar or the settings image opens an action sheet. Its first button starts
 * AvatarTakePhotoActivity (request 113) and its second starts ImageBrowserActivity (111). Either
 * result's "image" path goes on to AvatarPreviewActivity (115), and a success there makes
 * onActivityResult redraw the avatar from the cache.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.talvitia.components.ImageLoader;
import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.controls.ActionSheet;
import com.talvitia.ycy.controls.CircleImageView;

import java.io.File;

public class AvatarActivity extends FragmentActivity {

	private CircleImageView avatarImage;
	
	private String photoFile;
	
	/**
	 * Index 0 is the first other-button title set in showActions, so any other index, here only
	 * the second, opens the image browser; dismissal, cancelled or not, does nothing.
	 */
	private ActionSheet.ActionSheetListener sheetListener = new ActionSheet.ActionSheetListener() {

		@Override
		public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			
		}

		@Override
		public void onOtherButtonClick(ActionSheet actionSheet, int index) {
			if (index == 0)
			{
				Intent intn = new Intent();
				intn.setClass(AvatarActivity.this, AvatarTakePhotoActivity.class);
				startActivityForResult(intn, 113);
			}
			else
			{
				Intent intn = new Intent();
				intn.setClass(AvatarActivity.this, ImageBrowserActivity.class);
				startActivityForResult(intn, 111);
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar);
		setTheme(R.style.ActionSheetStyleIOS7);
		
		View backView = this.findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		ImageView settingsImage = (ImageView)findViewById(R.id.settingsImage);
		settingsImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showActions();
			}
		});
		
		avatarImage = (CircleImageView)findViewById(R.id.avatarImage);
		avatarImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showActions();
			}
		});
		
		// set image
		
		File cacheFile = ImageCache.getInstance().getCachedImage(Global.getInstance().getBigAvatarUrl());
		// The cached images only fill the view until the download below finishes; with neither one
		// cached the view keeps what the layout gives it.
		if (cacheFile != null)
		{
			avatarImage.setImageURI(Uri.fromFile(cacheFile));
		}
		else
		{
			cacheFile = ImageCache.getInstance().getCachedImage(Global.getInstance().getSmallAvatarUrl());
			if (cacheFile != null) {
				avatarImage.setImageURI(Uri.fromFile(cacheFile));
			}
		}
		
		ImageLoader loader = new ImageLoader(this);
		// Runs even when a cached copy was shown, so the loaded image replaces it; a null bitmap
		// leaves the shown image and adds no cache entry.
		loader.load(Global.getInstance().getBigAvatarUrl(), true, new ImageLoader.OnLoadListener() {
			
			@Override
			public void onComplete(Bitmap bitmap, String filename) {
				if (bitmap != null){
					ImageCache.getInstance().addImage(Global.getInstance().getBigAvatarUrl(), filename);
					avatarImage.setImageBitmap(bitmap);
				}
			}
		});
	}

	private void showActions()
	{
		// Both tap targets use the one sheetListener field, so they lead to the same two choices.
		ActionSheet.createBuilder(this, getSupportFragmentManager())
		            .setCancelButtonTitle("取消")
		            .setOtherButtonTitles("拍照", "从相册中选取")
		            .setCancelableOnTouchOutside(true).setListener(sheetListener).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes match those started above: 113 from the camera, 111 from the image
		// browser, 115 from the preview; results other than RESULT_OK, such as a back press, are
		// ignored for each.
		if (requestCode == 113) {
			if (Activity.RESULT_OK == resultCode) {
				// AvatarTakePhotoActivity puts this path in the "image" extra of its RESULT_OK
				// intent; the preview receives it under "photofile".
				photoFile = data.getExtras().getString("image");
				Intent intn = new Intent();
				intn.setClass(this, AvatarPreviewActivity.class);
				intn.putExtra("photofile", photoFile);
				startActivityForResult(intn, 115);
			}
		}
		else if (requestCode == 111)
		{
			if (Activity.RESULT_OK == resultCode){
				// The image browser's result is read under the same "image" key, so both sources
				// lead to the same preview step.
				photoFile = data.getExtras().getString("image");
				Intent intn = new Intent();
				intn.setClass(this, AvatarPreviewActivity.class);
				intn.putExtra("photofile", photoFile);
				startActivityForResult(intn, 115);
			}
		}
		else if (requestCode == 115) {
			if (Activity.RESULT_OK == resultCode) {
				// A successful preview has already written the uploaded bitmap to the cache under
				// the big avatar URL, so reading the cache here shows the new avatar without a
				// download. The file is always the same one, and ImageView skips a URI equal to the
				// one it shows: it is cleared first, so the file's new content is read.
				File cacheFile = ImageCache.getInstance().getCachedImage(Global.getInstance().getBigAvatarUrl());
				if (cacheFile != null) {
					avatarImage.setImageURI(null);
					avatarImage.setImageURI(Uri.fromFile(cacheFile));
				}
			}
		}
	}
}
