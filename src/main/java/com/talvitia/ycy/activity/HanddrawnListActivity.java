/*
 * Fetches hand-drawn content with a background task and shows it as a banner carousel plus one
 * section per category, keeping a hint layer over the hidden scroll view until a load succeeds.
 * loadData starts GetHanddrawnsTask, and getHanddrawnsListener sends a good result to loadSuccess,
 * which rebuilds the banners and category sections, or shows a no-network hint or toast on
 * failure. networkIsOk is shared by loadData, the listener and the broadcast receiver. The
 * receiver is registered only between onResume and onPause, and reloads only when the network
 * comes back after a load that started without one.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.BannerView;
import com.talvitia.ycy.controls.CateHanddrawnsItemView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.OnClickListener2;
import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.Handdrawn;
import com.talvitia.ycy.tasks.GetHanddrawnsTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.vo.HanddrawnsVO;

import java.util.ArrayList;
import java.util.List;

public class HanddrawnListActivity extends Activity {

	private HintLayerView hintLayer;
	private ScrollView scrollView;
	private BannerView bannerView;
	private LinearLayout catesLayout;
	
	private int taskCount;
	/**
	 * State of the network when the latest load started; the listener uses it to choose between a
	 * no-network hint and an error toast.
	 */
	private boolean networkIsOk;
	
	// 网络状态广播接收器
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Reloads only on a change from no network to network, so repeated broadcasts while
        	// already connected start no new loads.
        	if(!networkIsOk && Global.getInstance().networkIsOK()) {
				Toast.makeText(HanddrawnListActivity.this, "发现可用网络，努力加载中...", Toast.LENGTH_SHORT).show();
        		loadData();
        		networkIsOk = true;
        	}
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handdrawn_list);

		// 退出
		View v = findViewById(R.id.backView);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		hintLayer = (HintLayerView) findViewById(R.id.hintLayer);
		hintLayer.setOnActionListener(new HintLayerView.OnActionListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		// Stays hidden until loadSuccess shows it and hides the hint layer.
		scrollView.setVisibility(View.GONE);
		bannerView = (BannerView) findViewById(R.id.bannerView);
		catesLayout = (LinearLayout) findViewById(R.id.catesLayout);
		
		this.networkIsOk = Global.getInstance().networkIsOK();
		loadData();
	}
	
	/**
	 * 加载数据
	 */
	private void loadData() {
		// One task per load; the listener decrements this when that task completes.
		taskCount = 1;
		// Read again here so a reload from the hint layer or the dialog takes a fresh network
		// state.
		networkIsOk = Global.getInstance().networkIsOK();
    	GetHanddrawnsTask task1 = new GetHanddrawnsTask();
    	task1.setTaskListener(getHanddrawnsListener);
    	task1.execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The action string must match the broadcast sent elsewhere in the app, or the receiver
		// never fires.
		IntentFilter intentFilter = new IntentFilter("com.talvitia.ycy.broadcast.networkChanged");
		registerReceiver(networkStateReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so no reloads start while the screen is
		// paused.
		unregisterReceiver(networkStateReceiver);
		super.onPause();
	}		
	
    private TaskListener getHanddrawnsListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {

			taskCount--;
			
			// Any non-zero state goes to the failure branch; with state 0, errCode separates
			// server errors, which only show a toast.
			if(result.state == 0) {
				if(result.getErrCode() == 0) {
					loadSuccess(result);
				} else {
					Toast.makeText(HanddrawnListActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
				}
				
				// Shown when the load started without a network (data from the cache); button 1 is
				// "刷新".
				if(!networkIsOk) {
					DialogBox.show(HanddrawnListActivity.this, "断网了，请检查网络或刷新。",
							new String[] {"知道了", "刷新"}, new DialogBox.OnClickListener() {
						@Override
						public void onClick(View v, int buttonIndex) {
							if(buttonIndex == 1) {
								loadData();
							}
						}
					});
				}
				
			} else {
				// The scroll view keeps its earlier content on failure; the hint layer's refresh
				// action calls loadData again.
				if(!networkIsOk) {
					hintLayer.setNoNetwork();
				} else {
					Toast.makeText(HanddrawnListActivity.this, "访问异常，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * 加载成功
	 */
	private void loadSuccess(DataResult result) {
		
		// Assumes the task always returns a HanddrawnsVO on success.
		HanddrawnsVO vo = (HanddrawnsVO) result.data;
		
		// banner
		ArrayList<BannerView.BannerItem> itemList = new ArrayList<BannerView.BannerItem>();
		for(Banner b : vo.getBanners()) {
			// The Banner is stored as the item tag so the click handler can recover it.
			itemList.add(new BannerView.BannerItem(b.getId(), b));
		}
		bannerView.setBannerItems(itemList, Global.getInstance().getWindowWidth());
		bannerView.setOnItemClickListener(new BannerView.OnItemClickListener(){
			@Override
			public void OnItemClick(BannerView.BannerItem item, int position) {
				Banner ban = (Banner)item.getTag();
				// The target string picks the screen to open and the data string is passed under a
				// key for that target; "game" passes no data, and an unknown target does nothing.
				if("emotion".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(HanddrawnListActivity.this, EmotionDetailActivity.class);
					intn.putExtra("emotionid", ban.getData());
					startActivity(intn);
				} else if("handdrawn".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(HanddrawnListActivity.this, HanddrawnDetailActivity.class);
					intn.putExtra("handdrawnid", ban.getData());
					startActivity(intn);
				} else if("customization".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(HanddrawnListActivity.this, CustomizationDetailActivity.class);
					intn.putExtra("customizationid", ban.getData());
					startActivity(intn);
				} else if("game".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(HanddrawnListActivity.this, GameActivity.class);
					startActivity(intn);
				} else if("url".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(HanddrawnListActivity.this, BrowserActivity.class);
					intn.putExtra("url", ban.getData());
					startActivity(intn);
				}
			}			
		});
		
		// hand drawn cates
		this.catesLayout.removeAllViews();
		// Section order follows the key order of the map the value object returns.
		for(String name : vo.getCateHanddrawns().keySet()) {
			List<Handdrawn> list = vo.getCateHanddrawns().get(name);
			// Empty categories get neither a section nor a separator.
			if(list.size() > 0) {
				CateHanddrawnsItemView itemView = new CateHanddrawnsItemView(this);
				itemView.setOnClickListener2(handdrawnItemClickListener2);
				itemView.setCateHanddrawns(name, list);
				this.catesLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				// A separator follows each section; its height is the px_margin20 dimension in
				// pixels, truncated to int.
				float height = getResources().getDimension(R.dimen.px_margin20);
				View view = new View(this);
				view.setBackgroundColor(Color.argb(255, 233, 233, 233));
				this.catesLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height));
			}
		}
		
		scrollView.setVisibility(View.VISIBLE);
		hintLayer.setVisibility(View.GONE);
	}

	private OnClickListener2<Handdrawn> handdrawnItemClickListener2 = new OnClickListener2<Handdrawn>() {
		@Override
		public void onClick(View v, Handdrawn hand) {
			Intent intn = new Intent();
			intn.setClass(HanddrawnListActivity.this, HanddrawnDetailActivity.class);
			// The whole Handdrawn object is passed here, while banner clicks pass only an id
			// string.
			intn.putExtra("handdrawn", hand);
			startActivity(intn);
		}
	};
}
