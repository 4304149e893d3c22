/*
 * A list cell that shows one CustomEmotion image with a tap-to-toggle selection marker. setEmotion
 * must come before any tap, because the click handler reads and writes the held emotion's checked
 * flag. Local images are decoded here and kept so getBitmap can return them.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.domain.CustomEmotion;

public class ChooseEmotionItemView extends LinearLayout {
	private View rootView;
	private CacheableImageView imageView;
	private ImageView chooseImage;
	
	private CustomEmotion emotion;
	private OnChooseListener listener;
	private Bitmap bitmap;
	
	public ChooseEmotionItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ChooseEmotionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChooseEmotionItemView(Context context) {
		super(context);
		initView(context);
	}
	
	public void setOnChooseListener(OnChooseListener listener) {
		this.listener = listener;
	}
	
	private void initView(Context context)
	{
		rootView = LayoutInflater.from(context).inflate(R.layout.view_choose_emotion_item,this);
		imageView = (CacheableImageView)rootView.findViewById(R.id.image);
		chooseImage = (ImageView)rootView.findViewById(R.id.chooseImage);
		// Flips the emotion's flag between 1 and 0 and sets xuanzhong or weixuan to match. The
		// listener is told only when the emotion becomes checked, never when it is unchecked.
		chooseImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if( emotion.getChecked() == 1){
					emotion.setChecked(0);
					chooseImage.setImageResource(R.drawable.weixuan);
				}
				else {
					emotion.setChecked(1);
					chooseImage.setImageResource(R.drawable.xuanzhong);
					if ( listener != null ){
						listener.OnChecked(emotion);
					}
				}			
			}
		});
	}
	
	/**
	 * Changes only the drawable; the emotion's checked flag is left as it was.
	 */
	public void setChecked(boolean checked){
		chooseImage.setImageResource(checked ? R.drawable.xuanzhong : R.drawable.weixuan);
	}
	
	public void destroy(){
		imageView.destroy();
	}
	
	public Bitmap getBitmap(){
		return bitmap != null ? bitmap : imageView.getBitmap();
	}
	
	public CustomEmotion getEmotion(){
		return emotion;
	}
	
	public void setEmotion(CustomEmotion emotion)
	{
		this.emotion = emotion;
		// An image id above 0 means a server image. A URL ending in .gif loads through its GIF
		// thumbnail URL and any other URL through the full image URL. The kept bitmap is cleared
		// so getBitmap falls back to the image view. Otherwise the image URL is read as a local
		// file path.
		if ( emotion.getImageId() > 0)
		{
			bitmap = null;
			String imageUrl = emotion.getImageUrl();
			if ( imageUrl.endsWith(".gif") ){
				imageView.setImageUrl(Global.getInstance().getGifThumbUrl(imageUrl));
			}
			else {
				imageView.setImageUrl(Global.getInstance().getImageUrl(imageUrl));
			}
		}
		else{
			bitmap = BitmapUtil.getBitmapFromFile(emotion.getImageUrl());
			imageView.setImageBitmap(bitmap);
		}
		chooseImage.setImageResource(emotion.getChecked() == 1 ? R.drawable.xuanzhong : R.drawable.weixuan);
	}
	
	public interface OnChooseListener {
		public void OnChecked(CustomEmotion emotion);
	}
}
