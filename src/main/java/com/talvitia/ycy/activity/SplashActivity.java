/*
 * Shows the launch screen, then opens MainActivity. It builds a mixed list of images: guide
 * drawables only until Global records the guide as shown, then welcome image file paths from
 * Global, or the default splash drawable if there are none. A single image is shown for 3 seconds;
 * several images go into a ViewPager with a skip button, and selecting the last page starts a
 * 5-second countdown. All delays use one Handler so onDestroy can cancel them, and
 * startMainActivity marks the guide shown before leaving.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.ycy.Global;

import java.util.ArrayList;

public class SplashActivity extends Activity {
	/**
	 * index is the current pager page. count is the seconds left in the countdown, and -1 means
	 * none is running.
	 */
	private int index = 0;
	private int count = -1;
	private TextView skipText;
	private ViewPager viewPager;
	private ArrayList<View> welcomeViews;
	/**
	 * Holds Integer drawable ids and String file paths; createView and the single-image branch
	 * choose how to load each by its type.
	 */
	private ArrayList<Object> images;
	private Handler handler = new Handler();
	
	private int[] guides = new int[]{R.drawable.guide001,R.drawable.guide002,R.drawable.guide003};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		ImageView imageView = (ImageView) this.findViewById(R.id.imageView);
		FrameLayout imagesLayout = (FrameLayout) this.findViewById(R.id.imagesLayout);
		skipText = (TextView) this.findViewById(R.id.skipText);
		viewPager = (ViewPager) this.findViewById(R.id.vp);
		
		images = new ArrayList<Object>();
		
		// Guides are added first, so they come before welcome images. For example, a first launch
		// with two welcome images gives 5 pages.
		if (!Global.getInstance().isGuideShowed()){
			//首次进入才显示其中.
			for (int i=0; i<guides.length; i++){
				images.add(guides[i]);
			}
		}
		
		//获取欢迎图片.
		String[] adImages = Global.getInstance().getWelcomeImages();
		if (adImages!=null){
			for (int i=0; i<adImages.length; i++){
				images.add(adImages[i]);
			}
		} else {
			//默认为闪屏画面.
			images.add(R.drawable.splash);
		}
		
		// For example, a later launch with no welcome images leaves only the splash drawable,
		// which shows for 3000 ms.
		if (images.size()==1){
	        Object img = images.get(0);
            if (img instanceof Integer){
                imageView.setImageResource((Integer)img);
            } else if (img instanceof String){
            	//本地文件路径.
    		    imageView.setImageBitmap(BitmapUtil.getBitmapFromFile((String)img));
    	    }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {  
                	startMainActivity();
                }
            }, 3000);
		    
	    } else {
	        imageView.setVisibility(View.GONE);
	        imagesLayout.setVisibility(View.VISIBLE);
	        
	    	skipText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the button stops a second tap from opening the main screen twice.
					skipText.setEnabled(false);
					//停止倒计时，避免重复进入主界面.
					count = -1;
					startMainActivity();
				}
			});
	    	
	        welcomeViews = new ArrayList<View>();
	        
	        for (int x=0; x<images.size(); x++){
	        	welcomeViews.add(createView(images.get(x)));
	        }
	        
	        //要显示的view列表
	        viewPager.setAdapter(new MyAdapter());
	        viewPager.setOnPageChangeListener(new MyPageChangeListener());
	        
	        index = 0;
	        changeView();
	    }
	}

	@Override
	protected void onDestroy() {
		// The user may leave before the splash or the countdown ends: nothing opens after that.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 切换view
	 */
	private void changeView() {
		// Shows the page at index and then advances index. Once index reaches the page count, the
		// main screen opens 2000 ms later.
		viewPager.setCurrentItem(index);
		index++;
		if (index >= welcomeViews.size()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startMainActivity();
				}
			}, 2000);
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting the last page starts the countdown from 5. Any other page sets count to
			// -1, so a pending tick decrements it to -2 and countdown then does nothing.
			index = position;
			
			//最后一张，则倒计时5秒.
			if (index == welcomeViews.size()-1){
				skipText.setText(" " + "进入(5s)" + " ");
				count = 5;
				countdown();
			} else {
				count = -1;
				skipText.setText(" " + "跳过" + " ");
			}
		}
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return welcomeViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its view itself, so the comparison is by identity.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are built in advance, so this only attaches the view; destroyItem detaches it
			// but keeps it in welcomeViews.
			View iv = welcomeViews.get(position);
			((ViewPager) container).addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}
	
	private View createView(Object img){
		View view = LayoutInflater.from(this).inflate(R.layout.view_welcomeimage, null);
	    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
	    if (img instanceof Integer){
	        imageView.setImageResource((Integer)img);
	    } else if (img instanceof String){
	    	//本地文件路径.
		    imageView.setImageBitmap(BitmapUtil.getBitmapFromFile((String)img));
	    }
		return view;
	}

	private void startMainActivity() {
		//标识首次进入已执行.
		Global.getInstance().setGuideShowed();
		
		// Finishing the splash screen keeps Back on the main screen from returning here.
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Each call shows the seconds left and schedules the next tick 1000 ms later. Counting 5, 4,
	 * 3, 2, 1 and then 0 opens the main screen about 5 seconds after the last page is selected.
	 */
	private void countdown() {
		if (count >= 0) {
			if (count == 0) {
				startMainActivity();
				
			} else {
				skipText.setText(" " + String.format("进入(%ds)", count) + " ");
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						count--;
						countdown();
					}
				}, 1000);
			}
		}
	}
}
