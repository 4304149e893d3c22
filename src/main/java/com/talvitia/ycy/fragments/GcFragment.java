/*
 * Shows a paged, pull-to-refresh list of emotion packs loaded by GetEmotionListTask, one page
 * number per request. initView resets state and loads page 1. Header pulls, refresh() and the
 * network receiver restart from page 1, and footer pulls ask for the next page.
 * getEmotionListListener appends each result to packList, which a lazily created CustomAdapter
 * displays. page, packList and adapter are shared by all these paths, and failed or empty loads
 * for later pages roll page back so the next footer pull retries the same number. Each row's
 * button either opens the pack's detail or saves it through FavoriteManager.
 */
package com.talvitia.ycy.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.FavoriteManager;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.MyFavoritesActivity;
import com.talvitia.ycy.controls.CacheableGifImageView;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.tasks.GetEmotionListTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.ArrayList;
import java.util.List;

public class GcFragment extends BaseFragment {

	/**
	 * Covers the list until the first non-empty page arrives, and shows the no-data and no-network
	 * states; its refresh action calls refresh().
	 */
	private HintLayerView hintLayer;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private CustomAdapter adapter;
	/**
	 * 1-based page number of the most recent request; the listener decrements it when a request
	 * for more brings nothing.
	 */
	private int page;
	
	/**
	 * Backing list of the adapter; rows are appended to it in place, so the adapter sees them
	 * after notifyDataSetChanged.
	 */
	private List<EmotionPack> packList;
	
	private View rootView;
	/**
	 * Network state as of initView, turned true by the receiver once a connection appears; while
	 * false, load results also raise a dialog or the no-network hint.
	 */
	private boolean networkIsOk;
	
	/**
	 * Reacts only to the change from offline to online: if the fragment saw no network and Global
	 * now reports one, it reloads from page 1 once, and later broadcasts do nothing since the flag
	 * stays true.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!networkIsOk && Global.getInstance().networkIsOK()) {
				Toast.makeText(GcFragment.this.getActivity(), "发现可用网络，努力加载中...", Toast.LENGTH_SHORT).show();
		        refresh();
		        networkIsOk = true;
			}
		}};
		
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_gc;
	}

	@Override
	protected void initView(View view) {
		
		hintLayer = (HintLayerView)view.findViewById(R.id.hintLayer);
		hintLayer.setOnActionListener(new HintLayerView.OnActionListener(){

			@Override
			public void onRefresh() {
				refresh();
			}});
		
		pullListView = (PullToRefreshListView)view.findViewById(R.id.pullListView);
        // Hidden until the listener gets a first non-empty page; it starts with header pull only,
        // and the listener enables footer pull after a full page.
        pullListView.setVisibility(View.GONE);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(GcFragment.this.getActivity().getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // 更新上次刷新时间提示
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // A header pull drops the adapter, once the list is told it was cleared, so the
                // next result builds a new one over the cleared list; a footer pull keeps it and
                // appends.
                if (refreshView.isHeaderShown()) {
                	packList.clear();
                	if(adapter != null) adapter.notifyDataSetChanged();
                	adapter = null;
                	page = 1;
                } else if(refreshView.isFooterShown()) {
                	page += 1;
                }
                loadData();
            }
        });
        pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

			@Override
			public void onLastItemVisible() {
			}});
        listView = pullListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// position is offset by the pull-to-refresh header row
					EmotionPack pack = packList.get(position - 1);
					showDetail(pack);
				}});
		
        // Snapshot taken before the first load so the listener can tell a network failure from a
        // server error.
        networkIsOk = Global.getInstance().networkIsOK();
    	
    	packList = new ArrayList<EmotionPack>();
    	// a new view (the tab shown again) needs a new adapter
    	adapter = null;
    	
        page = 1;
        loadData();
	}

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
	
	/**
	 * Reloads from page 1 into an empty list.
	 */
	public void refresh() {
		page = 1;
		packList.clear();
		if(adapter != null) adapter.notifyDataSetChanged();
    	adapter = null;
        loadData();
    }
    
    /**
     * Starts one GetEmotionListTask for the current page; results arrive in
     * getEmotionListListener, which assumes page still names the request just sent.
     */
    private void loadData() {
        GetEmotionListTask task = new GetEmotionListTask();
        task.setTaskListener(getEmotionListListener);
        task.execute(page);
    }
    
    private TaskListener getEmotionListListener = new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			// The user left the tab: its new view loads again.
			if(getActivity() == null) return;
			// state 0 means a response arrived; getErrCode then separates success from a
			// server-side error.
			if(result.state == 0) {
				if(result.getErrCode() == 0) {
					@SuppressWarnings("unchecked")
					List<EmotionPack> packs = (List<EmotionPack>)result.data;
					// Nothing on this page and nothing loaded before: show the empty-state hint
					// instead of the list.
					if(packList.size() == 0 && packs.size() ==0) {
						hintLayer.setNoData();
					} else {
						if(packs.size() > 0) {
					        packList.addAll(packs);
							
					        // The first page after a reset creates the adapter over packList and
					        // swaps the hint for the list; later pages only notify.
					        if(adapter == null) {
								adapter = new CustomAdapter(getActivity(), android.R.layout.simple_list_item_1, packList);
				                listView.setAdapter(adapter);
				                hintLayer.setVisibility(View.GONE);
				                pullListView.setVisibility(View.VISIBLE);
					        } else {
					        	adapter.notifyDataSetChanged();
					        }
				            // A full page of 20 suggests more: page 2 returning 20 packs enables
				            // footer pull for page 3, while 7 packs leaves header pull only.
				            pullListView.setMode(packs.size() == 20 ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							// An empty later page undoes the footer's increment: page 3 returning
							// nothing sets page back to 2, and footer pull stays enabled from the
							// last full page.
							page = page - 1;
							Toast.makeText(GcFragment.this.getActivity(), "没有数据了。", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					// A failed pull for more asks for the same page again next time.
					if(page > 1) page = page - 1;
					Toast.makeText(GcFragment.this.getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
				}
				// Even a successful response offers the dialog while networkIsOk is false; its
				// second button (index 1) reloads from page 1.
				if(!networkIsOk) {
					DialogBox.show(getActivity(), "断网了，请检查网络或刷新。", new String[]{"知道了", "刷新"}, new DialogBox.OnClickListener(){
						@Override
						public void onClick(View v, int buttonIndex) {
							if(buttonIndex == 1) {
								GcFragment.this.refresh();
							}
						}});
				}
			} else {
				// No response at all: roll back a page for more, then show the no-network hint if
				// offline or a toast otherwise.
				if(page > 1) page = page - 1;
				if(!networkIsOk) {
					hintLayer.setNoNetwork();
				} else {
					Toast.makeText(GcFragment.this.getActivity(), "访问异常，请重试", Toast.LENGTH_SHORT).show();
				}
		    }
			// Ends the pull spinner for every outcome except the early return above.
			pullListView.onRefreshComplete();
		}};
    
    /**
     * Shared by every row's button; the pack comes from the button's tag, which getView rebinds
     * each time, so a recycled row acts on the pack it currently shows.
     */
    private View.OnClickListener downClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			EmotionPack pack = (EmotionPack)v.getTag();
			if(pack.getIsCustom() == 1) {
				showDetail(pack);
			} else {
				downEmotionPack((TextView)v, pack);
			}
		}
	};
	
	/**
	 * ArrayAdapter over packList that draws each row from listview_gc_emotion_item with a cached
	 * ItemHolder; getView picks the button label from the pack and FavoriteManager.
	 */
	private class CustomAdapter extends ArrayAdapter<EmotionPack> {

		private LayoutInflater mInflater;

		public CustomAdapter(Context context, int textViewResourceId, List<EmotionPack> objects) {
			super(context, textViewResourceId, objects);
			this.mInflater = LayoutInflater.from(context);
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ItemHolder holder = null;

			// Inflate and wire the button listener only for a new row; recycled rows reuse the
			// holder kept in the view tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_gc_emotion_item, null);
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
				holder.gifImageView = (CacheableGifImageView) convertView.findViewById(R.id.gifImage);
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				holder.introView = (TextView) convertView.findViewById(R.id.intro);
				holder.downText = (TextView) convertView.findViewById(R.id.downText);
				holder.downText.setOnClickListener(downClickListener);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			EmotionPack item = getItem(position);
			// Only the static image view is used; GIF packs load a thumbnail URL of the cover
			// instead of the full image URL.
			if (item.isGif()) {
				holder.imageView.setImageUrl(Global.getInstance().getGifThumbUrl(item.getCover()));
			} else {
				holder.imageView.setImageUrl(Global.getInstance().getImageUrl(item.getCover()));
			}
			holder.imageView.setVisibility(View.VISIBLE);
			holder.gifImageView.setVisibility(View.GONE);
			
			holder.textView.setText(item.getName());
			holder.introView.setText(item.getName2());
				holder.downText.setTag(item);
				// Label order: custom packs first, then already saved, then VIP or plain save;
				// checkFavorite is asked on each bind, so notifyDataSetChanged refreshes labels
				// after a save.
				if(item.getIsCustom() == 1) {
					holder.downText.setText("变身");
				} else if (FavoriteManager.getInstance().checkFavorite(item)) {
					holder.downText.setText("已收藏");
					holder.downText.setTextColor(getActivity().getResources().getColor(R.color.button_gray));
				} else {
					if(item.getIsVIP() == 1){
						holder.downText.setText("VIP收藏");
					} else {
						holder.downText.setText("收藏");
					}
					holder.downText.setTextColor(getActivity().getResources().getColor(R.color.button_purple));
				}

			return convertView;
		}
		
		private class ItemHolder {
			private CacheableImageView imageView;
			private CacheableGifImageView gifImageView;
			private TextView textView;
			private TextView introView;
			private TextView downText;
		}
	}
	
	/**
	 * Opens EmotionDetailActivity with the whole pack as the "pack" extra; used by row clicks and
	 * by the button of custom packs.
	 */
	private void showDetail(EmotionPack item){
		Intent intn = new Intent();
        intn.setClass(getActivity(), EmotionDetailActivity.class);
        intn.putExtra("pack", item);
        startActivity(intn);
	}
	
	/**
	 * Saves a pack not yet in FavoriteManager, redraws rows so its button shows the saved label,
	 * and offers a dialog whose first button opens MyFavoritesActivity; an already saved pack is
	 * ignored.
	 */
	private void downEmotionPack(TextView view, EmotionPack pack) {

		if (FavoriteManager.getInstance().checkFavorite(pack)) {
			return;
		}
		FavoriteManager.getInstance().saveEmotionPack(pack);
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		DialogBox.show(getActivity(), "表情包已收藏，请到“我的收藏”中查看", new String[]{"去看看", "确定"}, new DialogBox.OnClickListener(){
			@Override
			public void onClick(View v, int buttonIndex) {
				if(buttonIndex == 0) {
					Intent intn = new Intent();
		        	intn.setClass(getActivity(), MyFavoritesActivity.class);
		        	startActivity(intn);
				}
			}});
	}
 	
}
