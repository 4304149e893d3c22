/*
 * A grid cell for a CustomEmotion that switches between a GIF view and a still image view and
 * shows a selection marker. setEmotion picks the image source and the visible view, and must come
 * before any tap, since the marker's handler toggles the held emotion's checked flag.
 * updateProgress only rewrites the percentage text, which setEmotion hides once it has an image.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.domain.CustomEmotion;

import java.io.File;

public class CustomEmotionItemView extends LinearLayout {
	private View rootView;
	private CacheableGifImageView gifImageView;
	private CacheableImageView imageView;
	private ProgressBar progressBar;
	private TextView progressText;
	private ImageView chooseImage;
	private String imagePath;
	private CustomEmotion emotion;
	
	public CustomEmotionItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CustomEmotionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CustomEmotionItemView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context)
	{
		rootView = LayoutInflater.from(context).inflate(R.layout.view_custom_emotion_item,this);
		gifImageView = (CacheableGifImageView)rootView.findViewById(R.id.gifImage);
		imageView = (CacheableImageView)rootView.findViewById(R.id.image);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		progressText = (TextView)rootView.findViewById(R.id.progressText);
		chooseImage = (ImageView)rootView.findViewById(R.id.chooseImage);
		chooseImage.setOnClickListener(new OnClickListener() {
			// Flips the checked flag between 1 and 0 and swaps the drawable to match; no listener
			// is notified.
			public void onClick(View v) {
				if( emotion.getChecked() == 1){
					emotion.setChecked(0);
					chooseImage.setImageResource(R.drawable.weixuan);
				}
				else {
					emotion.setChecked(1);
					chooseImage.setImageResource(R.drawable.xuanzhong);
				}			
			}
		});
	}
	
	public void destroy(){
		imageView.destroy();
	}
	
	/**
	 * Returns the still image view's bitmap only; an image shown in gifImageView is not reached
	 * here.
	 */
	public Bitmap getBitmap(){
		return imageView.getBitmap();
	}
	
	public CustomEmotion getEmotion(){
		return emotion;
	}
	
	public void setEmotion(CustomEmotion emotion)
	{
		this.emotion = emotion;
			// Server image, with an id above 0: Global resolves the relative URL, which loads into
			// the GIF or the still view according to isGif, and the other view is hidden.
			if ( emotion.getImageId() > 0)
			{
				String imageUrl = Global.getInstance().getImageUrl( emotion.getImageUrl() );
				if ( emotion.isGif() ){
					gifImageView.setImageUrl(imageUrl);
					gifImageView.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.GONE);
				}
				else {
					imageView.setImageUrl(imageUrl);
					imageView.setVisibility(View.VISIBLE);
					gifImageView.setVisibility(View.GONE);
				}
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				chooseImage.setVisibility(View.VISIBLE);
				chooseImage.setImageResource(emotion.getChecked() == 1 ? R.drawable.xuanzhong : R.drawable.weixuan);
			}
			else if (!StringUtil.isEmptyOrNull(emotion.getImageUrl())){
				if ( emotion.isGif() ){
					gifImageView.setImageURI( Uri.fromFile(new File(emotion.getImageUrl())));
					gifImageView.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.GONE);
				}
				else {
					imageView.setImageURI( Uri.fromFile(new File(emotion.getImageUrl())));
					imageView.setVisibility(View.VISIBLE);
					gifImageView.setVisibility(View.GONE);
				}
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				chooseImage.setVisibility(View.VISIBLE);
				chooseImage.setImageResource(emotion.getChecked() == 1 ? R.drawable.xuanzhong : R.drawable.weixuan);
			}
	}
	
	/**
	 * A percentage rounded to the nearest whole number, e.g. 1 of 3 gives 33%. A total of 0 makes
	 * the double division return NaN or Infinity, which Math.round and the int cast turn into 0 or
	 * -1.
	 */
	public void updateProgress(int total, int progress){
		this.progressText.setText(((int)Math.round(progress*100.0 / total)) + "%");
	}
}
