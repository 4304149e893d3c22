/*
 * Shows up to six banners in a ChildViewPager that pages through them endlessly, with a row of
 * dots marking the current one. setBannerItems builds the page views and adapter, resets the dots,
 * and starts a 5-second Timer when there is more than one item. The Timer's task posts a message
 * to a Handler, which advances the pager on the thread that built the view. MyPageChangeListener
 * keeps currentIndex and currentPosition in step with the page shown, and a single tap reports the
 * item at currentPosition to the OnItemClickListener. destroy stops the timer and calls destroy on
 * each page view.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BannerView extends LinearLayout {
	private OnItemClickListener listener;
	private ChildViewPager adViewPager;
	private LinearLayout dotGroup;
	private List<BannerItem> itemList;
	private List<BannerImageView> imageViews;
	private int imgWidth;
	private int imgHeight;
	private Timer timer;
	private MyTimerTask timerTask;
	private final int interval = 5000;
	/**
	 * The raw pager page, which keeps growing past the item count; currentPosition below is that
	 * page modulo the item count, so page 7 with 3 items is item 1.
	 */
	private int currentIndex;
	private int currentPosition;
	/**
	 * Created with no looper argument, so messages are handled on the thread that builds the view;
	 * this moves the Timer's background ticks onto that thread before the pager is touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				currentIndex++;
				// Wraps at Integer.MAX_VALUE, which is also the adapter's page count, so the next
				// index stays inside the pager's range.
				if (currentIndex == Integer.MAX_VALUE) {
					currentIndex = 0;
				}
				adViewPager.setCurrentItem(currentIndex);
				break;
			}
		};
	};
	
	public interface OnItemClickListener {
		void OnItemClick(BannerItem item, int position);
	}
	
	public static class BannerItem {
		private int bannerId;
		private Object tag;
		public BannerItem(int bannerId, Object tag) {
			this.bannerId = bannerId;
			this.tag = tag;
		}
		public int getBannerId() {
			return bannerId;
		}
		public Object getTag() {
			return tag;
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
	
	public BannerView(Context context) {
		this(context,null);
	}
	

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.banner_view, this);
		adViewPager=(ChildViewPager) view.findViewById(R.id.banner_viewPager);
		dotGroup=(LinearLayout) view.findViewById(R.id.banner_dotGroup);
	}
	
	public void destroy() {
		if (timerTask != null)
			timerTask.cancel();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (imageViews != null) {
			for (int i=0; i<imageViews.size(); i++) {
				imageViews.get(i).destroy();
			}
		}
	}
	
	public void setBannerItems(List<BannerItem> items, int width) {
		// Stops the previous auto-advance first, so calling this again does not leave two timers
		// posting ticks.
		if (timerTask != null)
			timerTask.cancel();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		imgWidth = width;
		// Keeps a 720:400 ratio; for example, a width of 1080 gives round(400 * 1080 / 720) = 600.
		imgHeight = Math.round(400.0f * width / 720.0f);
		
		// Only the first six items are kept; a shorter list is used as given, without a copy.
		if (items.size() > 6) {
			itemList = new ArrayList<BannerItem>();
			for (int i=0; i<6; i++)
				itemList.add(items.get(i));
		}
		else {
			itemList = items;
		}
		
		imageViews = new ArrayList<BannerImageView>();

		// An empty list leaves imageViews empty, and the adapter then reports no pages.
		for (int i=0; i<itemList.size(); i++) {
			BannerImageView biv = new BannerImageView(getContext());
			imageViews.add(biv);
			
			// Dot i stands for item i, so each kept item makes its dot visible.
			dotGroup.getChildAt(i).setVisibility(View.VISIBLE);
		}
		// Dots left from a longer list are hidden, and the focus starts again on the first dot.
		for (int i=0; i<dotGroup.getChildCount(); i++) {
			if (i >= itemList.size())
				dotGroup.getChildAt(i).setVisibility(View.GONE);
			dotGroup.getChildAt(i).setBackgroundResource(i == 0 ? R.drawable.banner_dot_focused : R.drawable.banner_dot_normal);
		}
		// A page and both its neighbours need views of their own, so one or two items get copies.
		while (imageViews.size() > 0 && imageViews.size() < 3) {
			// One item grows to 1, 2, then 3 views; two items grow to 2, then 4, so the view count
			// stays a multiple of the item count.
			for (int i=0; i<itemList.size(); i++)
				imageViews.add(new BannerImageView(getContext()));
		}
		
		adViewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器  
		
		adViewPager.setOnPageChangeListener(new MyPageChangeListener());// 设置一个监听器，当ViewPager中的页面改变时调用
		
		// Starts at page 0, whose item is the first, which matches the first dot focused above.
		adViewPager.setCurrentItem(0);
		
		currentIndex = 0;
		currentPosition = 0;
		// Reads currentPosition at tap time, so the reported item is the page shown when the tap
		// happens.
		adViewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
			@Override
			public void onSingleTouch() {
				if (listener != null)
					listener.OnItemClick(itemList.get(currentPosition), currentPosition);
			}
		});
		
		// A single item gets no timer, so it is never advanced automatically.
		if (itemList.size() > 1) {
			// 每5秒钟发送一个消息，来显示要显示第几页  
			timer = new Timer(true);
			timerTask = new MyTimerTask();
			// The first tick comes after 5 seconds, then one comes every 5 seconds; Timer(true)
			// runs its thread as a daemon.
			timer.schedule(timerTask, interval, interval);
		}
	}

	private class MyAdapter extends PagerAdapter{  
        	public int getCount() {//获得size  
        		// An empty list reports no pages; otherwise the pager gets Integer.MAX_VALUE pages
        		// to move through, and positions are folded back onto items by modulo.
        		return itemList.size() == 0 ? 0 : Integer.MAX_VALUE;
        	}  

        	public Object instantiateItem(ViewGroup container, int position) {//初始化item布局  
        		// With 2 items and 4 views, position 5 shows item 1 in view 1.
        		int newPos = position % itemList.size();

        		BannerImageView biv = imageViews.get(position % imageViews.size());
        		biv.setImageUrl(Global.getInstance().getBannerImageUrl(itemList.get(newPos).getBannerId(), imgWidth, imgHeight),
        				imgWidth, imgHeight);
        		biv.setTag(itemList.get(newPos));
        		
        		// A view is shared by every page that maps to it, so it is detached from its old
        		// parent before it is added again.
        		if (biv.getParent() != null) {
        			((ViewPager) biv.getParent()).removeView(biv);
        		}
        		((ViewPager) container).addView(biv);
        		
        		// 返回一个和view对应的对象  
        		return biv;  
        	}  

        	public boolean isViewFromObject(View view, Object object) {  
        		// instantiateItem returns the view itself as the page key, so an identity check is
        		// enough.
        		return view == object;
        	}  

        	/**
        	 * Nothing is removed here; a view stays attached until instantiateItem moves it for a
        	 * later page.
        	 */
        	public void destroyItem(View container, int position, Object object) { 
        	}  
		
        	public Parcelable saveState() {  
        		return null;  
        	}  

        	public void restoreState(Parcelable arg0, ClassLoader arg1) {  

        	}  

        	public void startUpdate(View arg0) {  

        	}  

        	public void finishUpdate(View arg0) {
        		
        	}  
	}

    
    // 当ViewPager中页面的状态发生改变时调用  
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

    	public void onPageScrollStateChanged(int arg0) {
    		
    		
    	}

    	public void onPageScrolled(int arg0, float arg1, int arg2) {
    		
    	}

    	public void onPageSelected(int index) {
    		// Storing the selected page lets the next timer tick continue from a page the user
    		// swiped to.
    		currentIndex = index;
    		int newPos = index%(itemList.size());
    		// currentPosition must still hold the previous item while its dot is unfocused, so it
    		// is updated last.
    		dotGroup.getChildAt(currentPosition).setBackgroundResource(R.drawable.banner_dot_normal);		
    		dotGroup.getChildAt(newPos).setBackgroundResource(R.drawable.banner_dot_focused);
    		currentPosition = newPos;
    		
    	}
    	
    }
    
    // 利用TimerTask和 Timer 来每5秒钟切换一次图片  
    private class MyTimerTask extends TimerTask{  
  
        @Override  
        public void run() {  
            // 需要做的事:发送消息  
            Message message = new Message();  
            // 1 is the only message code the handler acts on.
            message.what = 1;  
            handler.sendMessage(message);
        }  
    } 
}
