/*
 * Shows a picked or captured photo as the candidate avatar and uploads it on confirmation. When
 * the activity is recreated the photo path comes from the saved state, otherwise from the
 * "photofile" intent extra. The path is decoded into the bitmap field, downsampled against the
 * window size. okText stays disabled until that decode succeeds, and tapping it runs
 * UploadAvatarTask with the same bitmap. On success the bitmap is cached under the big avatar URL
 * and the activity finishes with RESULT_OK; on failure a message is shown and okText is enabled
 * again.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.controls.CircleImageView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.tasks.UploadAvatarTask;

import java.io.File;

public class AvatarPreviewActivity extends Activity {

	private String photofile;
	
	private Bitmap bitmap;
	
	private TextView okText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_preview);
		
		if (savedInstanceState != null)
		{
			photofile = savedInstanceState.getString("photofile");
		}
		else
		{
			photofile = (String)getIntent().getExtras().get("photofile");
		}
		
		View backView = this.findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		CircleImageView avatarImage = (CircleImageView)findViewById(R.id.avatarImage);
		
		TextView cancelText = (TextView)findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		okText = (TextView)findViewById(R.id.okText);
		okText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (bitmap != null)
				{
					// Disabled before the upload starts so repeated taps cannot start a second
					// upload; a failed upload turns it back on for a retry.
					okText.setEnabled(false);
					uploadAvatar();
				}
			}
		});
		// Stays off until a bitmap decodes below, so a missing or unreadable file leaves only
		// cancel and back usable.
		okText.setEnabled(false);
		
		File file = new File(photofile);
		if (file != null && file.exists()) {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bmpFactoryOptions);
			
			int winH = Global.getInstance().getWindowHeight();
			int winW = Global.getInstance().getWindowWidth();

			// Each ratio is an image side over 1.2 times the window side, rounded up. Example: a
			// 3000x4000 photo on a 1080x1920 window gives ceil(4000/2304)=2 and ceil(3000/1296)=3,
			// so the larger, 3, becomes inSampleSize.
			int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight / (winH * 1.2));
			int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth / (winW * 1.2));
			
			// Downsampling happens only when both sides exceed 1.2 times the window; an image that
			// is large in one direction only is decoded at full size below.
			if (heightRatio > 1 && widthRatio > 1) {
				bmpFactoryOptions.inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
				bmpFactoryOptions.inJustDecodeBounds = false;
				
				bitmap = BitmapUtil.getBitmapFromFile(file.getPath(), bmpFactoryOptions);
				// A failed decode is retried once at twice the sample size, e.g. 3 becomes 6; a
				// second failure leaves bitmap null and okText disabled.
				if (bitmap == null) {
					bmpFactoryOptions.inSampleSize = bmpFactoryOptions.inSampleSize * 2;
					bitmap = BitmapUtil.getBitmapFromFile(file.getPath(), bmpFactoryOptions);
				}
			}
			else {
				bitmap = BitmapUtil.getBitmapFromFile(file.getPath());
			}
			
			if (bitmap != null) {
				avatarImage.setImageBitmap(bitmap);
				okText.setEnabled(true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("photofile", photofile);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// This runs after onCreate has already read the same key, so the field ends up holding the
		// saved path either way.
		photofile = savedInstanceState.getString("photofile");
	}

	private void uploadAvatar(){
		UploadAvatarTask task = new UploadAvatarTask();
		task.setTaskListener(new TaskListener() {
			
			@Override
			public void onComplete(DataResult result) {
				// A state other than 0 is treated as a failed request; with state 0, a non-zero
				// error code brings a server message to show.
				if (result.state == 0) {
					if (result.getErrCode() == 0) {
						String avatarUrl = Global.getInstance().getBigAvatarUrl();
						// Caching under the big avatar URL is what AvatarActivity reads after
						// RESULT_OK. The bitmap is recycled only after it has been saved, and once
						// the view, still drawn while the screen closes, has let go of it.
						ImageManager.saveToCache(bitmap, Bitmap.CompressFormat.JPEG, avatarUrl);
						((CircleImageView)findViewById(R.id.avatarImage)).setImageDrawable(null);
						bitmap.recycle();
						setResult(Activity.RESULT_OK);
						finish();
					}
					else
					{
						MessageBox.show(AvatarPreviewActivity.this, result.getErrMsg());
						okText.setEnabled(true);
					}
				}
				else
				{
					MessageBox.show(AvatarPreviewActivity.this, "访问异常，请重试");
					okText.setEnabled(true);
				}
			}
		});
		task.execute(bitmap);
	}
}
