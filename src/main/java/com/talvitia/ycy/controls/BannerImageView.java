/*
 * Banner image that shows a picture from the shared ImageCache when present, or else downloads it
 * behind a progress bar. setImageUrl first asks ImageCache for a file for the URL and decodes it
 * directly. On a miss it starts an ImageLoader that writes into the global cache directory and
 * reports progress to the bar. When a bitmap arrives, the file is recorded in ImageCache, so the
 * next call for that URL takes the cached path.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talvitia.components.ImageLoader;
import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;

import java.io.File;

public class BannerImageView extends RelativeLayout {
	private ImageView imageView;
	private ProgressBar progressBar;
	private String imageUrl;
	private int imgWidth;
	private int imgHeight;
	
	
	public BannerImageView(Context context) {
		this(context, null);
	}
	
	public BannerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		View view = LayoutInflater.from(context).inflate(R.layout.banner_image, this);
		imageView = (ImageView)view.findViewById(R.id.banner_imageView);
		progressBar = (ProgressBar)view.findViewById(R.id.banner_progressBar);
		// The bar's range is 0 to 100, the scale against which onProgress values are set.
		progressBar.setMax(100);
	}

	public void destroy(){
		
	}
	
	public void setImageUrl(String url,int imgWidth,int imgHeight){
		this.imageUrl = url;
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		
		File cachedFile = ImageCache.getInstance().getCachedImage(imageUrl);
		if(cachedFile!=null){
			// The cached path never touches the progress bar.
			Bitmap bmp = BitmapUtil.getBitmapFromFile(cachedFile.getPath());
            imageView.setImageBitmap(bmp);
		}else{
			ImageLoader loader = new ImageLoader(getContext());
			loader.setShowProgress(true);
			loader.setCacheDir(Global.getInstance().getCacheDir());
			progressBar.setVisibility(View.VISIBLE);
			loader.load(imageUrl, new ImageLoader.OnLoadListener(){
				@Override
				public void onComplete(Bitmap bitmap,String filename) {
					// 显示图片
					if(bitmap != null){
						// 缓存图片
						ImageCache.getInstance().addImage(imageUrl, filename);
						
	                    imageView.setImageBitmap(bitmap);
					}
					// The bar is hidden whether or not a bitmap arrived, so a failed load leaves
					// the previous image with no progress shown.
					progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onProgress(int progress){
					progressBar.setProgress(progress);
				}
			});
		}
	}
}
