/*
 * Shows an emotion catalogue: a banner carousel, six fixed featured slots and one row per emotion
 * category, all filled from one GetEmotionsTask response. Loading starts in onCreate and runs
 * again when the hint layer's refresh is tapped, when the offline dialog's refresh button is
 * pressed, or when a network-changed broadcast reports that connectivity has come back.
 * getEmotionsListener sends a successful result to loadSuccess, which fills the views and swaps
 * the hint layer for the scroll view. The broadcast receiver is registered in onResume and
 * unregistered in onPause, so it reacts only while the screen is in the foreground.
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
import com.talvitia.ycy.controls.CateEmotionsItemView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.EmotionItemView;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.OnClickListener2;
import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.tasks.GetEmotionsTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.vo.EmotionsVO;

import java.util.ArrayList;
import java.util.List;

public class EmotionListActivity extends Activity {

	private BannerView bannerView;
	private EmotionItemView[] emotionItems;
	private LinearLayout catesLayout;
	private ScrollView scrollView;
	private HintLayerView hintLayer;
	/**
	 * Decides how a finished load is reported: when false, a failure shows the no-network hint
	 * layer and a success also offers the refresh dialog.
	 */
	private boolean networkIsOk;
	private int taskCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emotion_list);
		
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
		});	
		
		hintLayer = (HintLayerView)findViewById(R.id.hintLayer); 
        hintLayer.setOnActionListener(new HintLayerView.OnActionListener(){
			@Override
			public void onRefresh() {
				loadData();
			}
        });
        
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		// Stays hidden until the first successful load, so the hint layer is what the user sees
		// until then.
		scrollView.setVisibility(View.GONE);
        	
        bannerView = (BannerView)findViewById(R.id.bannerView);
        
        // Only six fixed slots exist, which caps the featured emotions that loadSuccess can show.
        emotionItems = new EmotionItemView[6];
        emotionItems[0] = (EmotionItemView)findViewById(R.id.emotionItem1);
        emotionItems[1] = (EmotionItemView)findViewById(R.id.emotionItem2);
        emotionItems[2] = (EmotionItemView)findViewById(R.id.emotionItem3);
        emotionItems[3] = (EmotionItemView)findViewById(R.id.emotionItem4);
        emotionItems[4] = (EmotionItemView)findViewById(R.id.emotionItem5);
        emotionItems[5] = (EmotionItemView)findViewById(R.id.emotionItem6);
        catesLayout = (LinearLayout)findViewById(R.id.catesLayout);	
      
        // Snapshot of connectivity, taken again by each load; the receiver flips it to true once a
        // network appears.
        networkIsOk = Global.getInstance().networkIsOK();		
        loadData();
	}
	
	private void loadData() {
		taskCount = 1;
		// Read again on every load so that onComplete judges the result against connectivity at
		// the moment this load started.
		networkIsOk = Global.getInstance().networkIsOK();
        // 读取表情接口。
  		GetEmotionsTask task1 = new GetEmotionsTask();
		task1.setTaskListener(getEmotionsListener);
		task1.execute();		
	}
	
    @Override
	public void onResume() {
    	super.onResume();
    	
    	IntentFilter intentFilter = new IntentFilter("com.talvitia.ycy.broadcast.networkChanged");      
        // Must stay paired with the unregister in onPause; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(networkStateReceiver, intentFilter);
    }

    @Override
	public void onPause() {
    	unregisterReceiver(networkStateReceiver);
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	// Releases the banner and featured item views; each slot is assumed non-null because all
    	// six were looked up in onCreate.
    	if (bannerView != null) {
    		bannerView.destroy();
        }
    	if (emotionItems != null) {
    		for(int i=0;i<emotionItems.length;i++) {
    			emotionItems[i].destroy();
    		}
        }    	
    	super.onDestroy();
    }
    
    /**
     * Category views replace those of an earlier load (refresh or network regain).
     */
    private void loadSuccess(DataResult result) {
    	EmotionsVO vo = (EmotionsVO)result.data;
    	ArrayList<BannerView.BannerItem> itemList = new ArrayList<BannerView.BannerItem>();
    	// Each banner keeps its Banner as the item's tag, which the click handler below casts back
    	// to read the target and data.
    	for(Banner b : vo.getBanners()){
    		itemList.add(new BannerView.BannerItem(b.getId(), b));
    	}
    	bannerView.setBannerItems(itemList, Global.getInstance().getWindowWidth());
    	bannerView.setOnItemClickListener(new BannerView.OnItemClickListener(){
			@Override
			public void OnItemClick(BannerView.BannerItem item, int position) {
				Banner ban = (Banner) item.getTag();
				// Dispatches on the banner target string; "game" passes no extra, and an unknown
				// target does nothing.
				if ("emotion".equals(ban.getTarget())) {
					Intent intn = new Intent();
		    		intn.setClass(EmotionListActivity.this, EmotionDetailActivity.class); 
		    		intn.putExtra("emotionid", ban.getData());
					startActivity(intn);
				} else if ("handdrawn".equals(ban.getTarget())) {
					Intent intn = new Intent();
		    		intn.setClass(EmotionListActivity.this, HanddrawnDetailActivity.class); 
		    		intn.putExtra("handdrawnid", ban.getData());
					startActivity(intn);	
				} else if ("customization".equals(ban.getTarget())) {
					Intent intn = new Intent();
		    		intn.setClass(EmotionListActivity.this, CustomizationDetailActivity.class); 
		    		intn.putExtra("customizationid", ban.getData());
					startActivity(intn);					
				} else if ("game".equals(ban.getTarget())) {
					Intent intn = new Intent();
		    		intn.setClass(EmotionListActivity.this, GameActivity.class); 
					startActivity(intn);
				} else if ("url".equals(ban.getTarget())) {
					Intent intn = new Intent();
		    		intn.setClass(EmotionListActivity.this, BrowserActivity.class); 
		    		intn.putExtra("url", ban.getData());
					startActivity(intn);
				}
			}
    	});
    	
    	// Extra emotions are dropped and missing ones leave slots untouched: with 8 emotions,
    	// indexes 6 and 7 are skipped; with 3, slots 3 to 5 keep whatever an earlier load put
    	// there.
    	for(int i=0;i<vo.getEmotions().size();i++) {
    		if (i<this.emotionItems.length) {
    			this.emotionItems[i].setEmotion(vo.getEmotions().get(i));
    			this.emotionItems[i].setOnClickListener(emotionItemClickListener);
    		}
        }
     
    	// Clears old rows first; without this, every reload would append a second copy of each
    	// category.
    	catesLayout.removeAllViews();
    	for(String name : vo.getCateEmotions().keySet()) {
    		List<EmotionPack> list = vo.getCateEmotions().get(name);
    		// Empty categories get neither a row nor a separator; each non-empty one is followed
    		// by a gray spacer of px_margin20 height, including the last.
    		if (list.size()>0) {
    			CateEmotionsItemView  itemView = new CateEmotionsItemView(EmotionListActivity.this);
    			itemView.setOnClickListener2(emotionClickListener);
    			itemView.setCateEmotions(name, list);
    			catesLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    			
    			float height = getResources().getDimension(R.dimen.px_margin20);
    			View view = new View(EmotionListActivity.this);
    			view.setBackgroundColor(Color.argb(0xff, 0xe9, 0xe9, 0xe9));//灰色
    			catesLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height));
    		}
        }
    	scrollView.setVisibility(View.VISIBLE);
    	hintLayer.setVisibility(View.GONE);
    }
    
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {        	
        	// Fires only on a change from offline to online, so repeated broadcasts while already
        	// online do not start more loads.
        	if (!networkIsOk && Global.getInstance().networkIsOK()) {
            	Toast.makeText(EmotionListActivity.this, "发现可用网络，努力加载中...", Toast.LENGTH_SHORT).show();
        		loadData();
            	networkIsOk = true;
            }
        }
    };    
    
    private TaskListener getEmotionsListener = new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			taskCount--;
			
			// A state of 0 means a response came back, and errCode 0 within it means the server
			// reported success; any other state takes the request-failure branch.
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					loadSuccess(result);
				} else {
					Toast.makeText(EmotionListActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
				}
				// Data arrived even though connectivity was judged down when the load started, so the
				// user is offered a refresh; button index 1 is "刷新".
				if (!networkIsOk) {
		    		DialogBox.show(EmotionListActivity.this, 
		        			"断网了，请检查网络或刷新。", 
		        			new String[]{"知道了", "刷新"}, 
		        			new DialogBox.OnClickListener(){
	    			@Override
					public void onClick(View v, int buttonIndex) {						
	    				  if (buttonIndex == 1) {
	    					  loadData();
	    				  }
	    			}
		        	});
		    	}
			} else {
				// Offline failures show the hint layer, whose refresh action calls loadData;
				// online failures only show a toast and leave the current views as they were.
				if (!networkIsOk) {
					hintLayer.setNoNetwork();
				} else {
					Toast.makeText(EmotionListActivity.this, "访问异常，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
    	
    };
    
    /**
     * Featured slots carry their own EmotionPack and open the detail screen with it under the
     * "pack" extra, unlike banners, which send only an id under "emotionid".
     */
    private View.OnClickListener emotionItemClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			EmotionItemView itemView = ((EmotionItemView)v);
			EmotionPack pack = itemView.getEmotion();
			Intent intn = new Intent();
    		intn.setClass(EmotionListActivity.this, EmotionDetailActivity.class); 
    		intn.putExtra("pack", pack);
			startActivity(intn);			
		}
    	
    };
    
    /**
     * Category rows pass the tapped pack directly, so this opens the same detail screen with the
     * same "pack" extra as the featured slots.
     */
    private com.talvitia.ycy.controls.OnClickListener2<EmotionPack> emotionClickListener 
    	= new com.talvitia.ycy.controls.OnClickListener2<EmotionPack>(){

		@Override
		public void onClick(View v, EmotionPack pack) {
			Intent intn = new Intent();
    		intn.setClass(EmotionListActivity.this, EmotionDetailActivity.class); 
    		intn.putExtra("pack", pack);
			startActivity(intn);
		}
    	
    };
    
}
