/*
 * Builds the home tab from one GetHomeData2Task result: a banner carousel whose taps open the
 * screen named by each banner's target, and a vertical stack of column views separated by gray
 * bars. taskCount guards refresh() so only one home data load runs at a time; the listener
 * decrements it and, on success, loadSuccess replaces the content. After a load completes with the
 * network up, it also asks TalviTiaClient for a newer version and forwards it as a local
 * broadcast. A network-change receiver, active between onResume and onPause, reloads when a
 * connection returns after the fragment started offline.
 */
package com.talvitia.ycy.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.talvitia.TalviTiaClient;
import com.talvitia.VersionInfo;
import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.activity.BrowserActivity;
import com.talvitia.ycy.activity.CustomizationDetailActivity;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.GameActivity;
import com.talvitia.ycy.activity.HanddrawnDetailActivity;
import com.talvitia.ycy.activity.SearchActivity;
import com.talvitia.ycy.controls.BannerView;
import com.talvitia.ycy.controls.CustomColumnView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.EmotionColumnView;
import com.talvitia.ycy.controls.HanddrawnColumnView;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.HomeColumn;
import com.talvitia.ycy.tasks.GetHomeData2Task;
import com.talvitia.ycy.tasks.GetWelcomeImagesTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.vo.HomeData2VO;

import java.util.ArrayList;

public class Home2Fragment extends BaseFragment {
	
	private HintLayerView hintLayer;
	private ScrollView scrollView;
	private BannerView bannerView;
	private LinearLayout contentLayout;
	
	/**
	 * Home data loads started but not yet completed; refresh() starts one only while this is 0.
	 */
	private int taskCount;
	/**
	 * Network state as of initView, set true by the receiver; while false, results show the dialog
	 * or the no-network hint and the version check is skipped.
	 */
	private boolean networkIsOk;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_home2;
	}

	@Override
	protected void initView(View view) {
		
		View searchLayout = view.findViewById(R.id.searchLayout);
		searchLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intn = new Intent();
		        intn.setClass(getActivity(), SearchActivity.class);
		        startActivity(intn);
			}});
		
		hintLayer = (HintLayerView)view.findViewById(R.id.hintLayer);
		hintLayer.setOnActionListener(new HintLayerView.OnActionListener(){

			@Override
			public void onRefresh() {
				refresh();
			}});
		
		scrollView = (ScrollView)view.findViewById(R.id.scrollView);
    	// Stays hidden until loadSuccess fills it; the hint layer covers it meanwhile.
    	scrollView.setVisibility(View.GONE);
    	
    	bannerView = (BannerView)view.findViewById(R.id.bannerView);
		
    	contentLayout = (LinearLayout)view.findViewById(R.id.contentLayout);
    	
    	networkIsOk = Global.getInstance().networkIsOK();

		// Counts only the home data task; the welcome image task has no listener and never
		// decrements it. Added to, as the view is rebuilt on resume while a load may be in flight.
		taskCount++;
    	
 		GetHomeData2Task task = new GetHomeData2Task();
 		task.setTaskListener(getHomeData2Listener);
 		task.execute();
 		
 		GetWelcomeImagesTask welcomeTask = new GetWelcomeImagesTask();
 		// Runs with no listener, so its outcome never reaches this fragment.
 		welcomeTask.execute();
	}
	
	/**
	 * Fires the reload only on the change from offline to online; if a load is still running,
	 * refresh() skips it but networkIsOk still becomes true.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!networkIsOk && Global.getInstance().networkIsOK()) {
		        Toast.makeText(getActivity(), "发现可用网络，努力加载中...", Toast.LENGTH_SHORT).show();
		        refresh();
		        networkIsOk = true;
			}
		}};

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter("com.talvitia.ycy.broadcast.networkChanged");
		getActivity().registerReceiver(networkStateReceiver, intentFilter);
	}
	
	@Override
	public void onPause() {
		getActivity().unregisterReceiver(this.networkStateReceiver);
		super.onPause();
	}
	
	public void refresh() {
		// only reload when no load is in progress
		if(taskCount == 0) {
			// Back to the top, since loadSuccess rebuilds the columns inside the same scroll view.
			scrollView.scrollTo(0, 0);
			// Claimed before the task starts, so a second refresh before completion is ignored.
			taskCount = 1;
			
			GetHomeData2Task task = new GetHomeData2Task();
	 		task.setTaskListener(getHomeData2Listener);
	 		task.execute();
		}
	}
    
	private TaskListener getHomeData2Listener = new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			// Decremented before the activity check, so the count stays balanced even when the
			// result is dropped.
			taskCount--;
			// The user left the tab: its new view loads again.
			if(getActivity() == null) return;
			if(result.state == 0) {
				if(result.getErrCode() == 0) {
					loadSuccess(result);
				} else {
					Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
				}
				// A response can still arrive while the flag is false, so the dialog lets the user
				// reload; button index 1 calls refresh().
				if(!networkIsOk) {
					DialogBox.show(getActivity(), "断网了，请检查网络或刷新。", new String[]{"知道了", "刷新"}, new DialogBox.OnClickListener(){
						@Override
						public void onClick(View v, int buttonIndex) {
							if(buttonIndex == 1) {
								Home2Fragment.this.refresh();
							}
						}});
				}
			} else {
				if(!networkIsOk) {
					hintLayer.setNoNetwork();
				} else {
					Toast.makeText(getActivity(), "访问异常，请重试", Toast.LENGTH_SHORT).show();
				}
			}
			// The version check follows every completed load while online, refreshes included.
			if(networkIsOk) {
				TalviTiaClient.getInstance().checkVersion(versionListener);
			}
		}};

	/**
	 * Forwards a newer version as a local broadcast carrying the VersionInfo under "versioninfo",
	 * leaving any prompt to whoever listens for it.
	 */
	private TalviTiaClient.OnVersionListener versionListener = new TalviTiaClient.OnVersionListener(){

		@Override
		public void onNewVersion(VersionInfo info) {
			if(getActivity() == null) return;
			Intent intn = new Intent();
			intn.putExtra("versioninfo", info);
			intn.setAction("com.talvitia.ycy.broadcast.newVersion");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intn);
		}};
		
	private void loadSuccess(DataResult result) {
		HomeData2VO vo = (HomeData2VO)result.data;
		
		// Each banner keeps its Banner as tag, so the click handler can read target and data back.
		ArrayList<BannerView.BannerItem> itemList = new ArrayList<BannerView.BannerItem>();
		for(Banner b : vo.getBanners()) {
			itemList.add(new BannerView.BannerItem(b.getId(), b));
		}
		bannerView.setBannerItems(itemList, Global.getInstance().getWindowWidth());
		bannerView.setOnItemClickListener(new BannerView.OnItemClickListener(){
			@Override
			public void OnItemClick(BannerView.BannerItem item, int position) {
				Banner ban = (Banner)item.getTag();
				// The target selects the screen: emotion, handdrawn and customization pass data as
				// an id extra, url passes it as the address, game passes nothing, and any other
				// target does nothing.
				if("emotion".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(getActivity(), EmotionDetailActivity.class);
					intn.putExtra("emotionid", ban.getData());
			        startActivity(intn);
				} else if("handdrawn".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(getActivity(), HanddrawnDetailActivity.class);
					intn.putExtra("handdrawnid", ban.getData());
			        startActivity(intn);
				} else if("customization".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(getActivity(), CustomizationDetailActivity.class);
					intn.putExtra("customizationid", ban.getData());
			        startActivity(intn);
				} else if("game".equals(ban.getTarget())) {
					Intent intn = new Intent();
		        	intn.setClass(getActivity(), GameActivity.class);
		        	startActivity(intn);
				} else if("url".equals(ban.getTarget())) {
					Intent intn = new Intent();
		        	intn.setClass(getActivity(), BrowserActivity.class);
		        	intn.putExtra("url", ban.getData());
			        startActivity(intn);
				}
		    }});
		
		// Cleared first so a refresh replaces the columns instead of adding to them.
		contentLayout.removeAllViews();

		boolean needSepLine = false;
		// Height of the gray separator bar, from the px_margin20 dimension.
		int lineHeight = (int)getActivity().getResources().getDimension(R.dimen.px_margin20);
		for(HomeColumn col :vo.getColumns()) {
			
			// A separator goes before every column after the first, never above the first one.
			if(needSepLine) {
				View view = new View(getActivity());
				view.setBackgroundColor(Color.rgb(233, 233, 233));
				contentLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineHeight));
			}
			
			// Kinds other than these four add no column view.
			if("emotion".equals(col.getKind())) {
				EmotionColumnView ecView = new EmotionColumnView(getActivity());
				ecView.setHomeColumn(col);
				contentLayout.addView(ecView);
			} else if("emotion2".equals(col.getKind())) {
				EmotionColumnView ecView = new EmotionColumnView(getActivity());
				ecView.setHomeColumn(col);
				contentLayout.addView(ecView);
			} else if("custom".equals(col.getKind())) {
				CustomColumnView ccView = new CustomColumnView(getActivity());
				ccView.setHomeColumn(col);
				contentLayout.addView(ccView);
			} else if("handdrawn".equals(col.getKind())) {
				HanddrawnColumnView hcView = new HanddrawnColumnView(getActivity());
				hcView.setHomeColumn(col);
				contentLayout.addView(hcView);
			}
			
			needSepLine = true;
		}
		// Swap the hint layer for the filled content only after all columns are added.
		scrollView.setVisibility(View.VISIBLE);
		hintLayer.setVisibility(View.GONE);
	}
	
}
