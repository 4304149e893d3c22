/*
 * Shows the user's favorite emotion packs in a pull-to-refresh list that switches between browsing
 * and multi-select deletion. loadData pulls the favorites from FavoriteManager and swaps in a new
 * CustomAdapter, or shows the no-data hint layer when there are none. The inherited mode decides
 * what a tap does: in mode 0 it opens the pack's detail screen, and in any other mode it toggles
 * the item in checkedList. changeMode(1) must run before selectAll or delete, because it creates
 * checkedList and shows the action bar that holds those buttons. After a confirmed delete the
 * favorites are removed through FavoriteManager and the list is reloaded.
 */
package com.talvitia.ycy.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.FavoriteManager;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.activity.FavEmotionDetailActivity;
import com.talvitia.ycy.controls.CacheableGifImageView;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.Favorite;

import java.util.HashMap;
import java.util.List;

public class MyFavEmotionPacksFragment extends EditableFragment {

	private View rootView;
	private View contentLayout;
	private HintLayerView hintLayer;
	private View actionLayout;
	private TextView selectAllText;
	private TextView deleteText;
	
	private PullToRefreshListView pullListView;
	private ListView listView;
	private List<Favorite> favoriteList;
	private CustomAdapter adapter;
	
	/**
	 * Tracks whether the last select-all press selected everything, so the next press clears
	 * instead.
	 */
	private boolean allchecked = false;
	/**
	 * Maps each favorite to its checked state; a missing key counts as unchecked. It is null until
	 * changeMode(1) runs.
	 */
	private HashMap<Favorite,Boolean> checkedList;
	/**
	 * Ids of the favorites picked for deletion, mapped to the favorite objects; keying by id
	 * collapses favorites that share an id.
	 */
	private HashMap<String,Favorite> delMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_fav_emotionpacks;
	}

	@Override
	protected void initView(View view) {
			
		contentLayout = view.findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);
		
		hintLayer = (HintLayerView)view.findViewById(R.id.hintLayer);
		
		actionLayout = view.findViewById(R.id.actionLayout);
		selectAllText = (TextView)view.findViewById(R.id.selectAllText);
		selectAllText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectAll();
			}
			
		});
		
		deleteText = (TextView)view.findViewById(R.id.deleteText);
		deleteText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				delete();
			}
			
		});
		
		pullListView = (PullToRefreshListView)view.findViewById(R.id.pullListView);
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	            // Stamps the pull header with the current date and time before reloading.
	            String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	            // Do work to refresh the list here.
	            if(refreshView.isHeaderShown()){
	                loadData();
	            }
			}
		});
		
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
			}
		});
		
		listView = pullListView.getRefreshableView();	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// The click position counts one row ahead of favoriteList, so it is shifted down
				// by one before indexing.
				position--;
				Favorite favorite = favoriteList.get(position);

				switch(mode){
					case 0:{
			        	Intent intn = new Intent();
			    		intn.setClass(getActivity(), FavEmotionDetailActivity.class);
			    		intn.putExtra("pack", favorite.getPack());
			    		startActivity(intn);		
						break;
					}
					default:{
						// Toggles the item: absent or false becomes true, and true becomes false.
						boolean checked = (!checkedList.containsKey(favorite) || checkedList.get(favorite)==false);
						checkedList.put(favorite, checked);
						ItemHolder holder = (ItemHolder)view.getTag();
						// Only the tapped row's icon is updated, so no full adapter refresh is
						// needed.
						holder.chooseImage.setImageResource(checked ? R.drawable.xuanzhong : R.drawable.weixuan);
						break;
					}
				}
			}
		});		
		
		loadData();
	}

	@Override
	public int changeMode(int mode) {
		// With no favorites the mode stays as it is and 0 is returned, so the action bar never
		// appears over an empty list.
		if (null==favoriteList || favoriteList.size()==0) {
			return 0;
		}
		
		// Redraws the rows so getView can show or hide the check icons for the new mode.
		adapter.notifyDataSetChanged();
		
		if (mode == 1) {
			actionLayout.setVisibility(View.VISIBLE);
			// Entering mode 1 always starts with nothing checked, even if items were checked in an
			// earlier edit session.
			checkedList = new HashMap<Favorite,Boolean>();
			allchecked = false;
		}else{
			actionLayout.setVisibility(View.GONE);
		}
		return super.changeMode(mode);
	}
	
	private void loadData(){
		
		favoriteList = FavoriteManager.getInstance().getFavorites(1);
		
		// When the list is empty the existing adapter is kept, but the content layout holding it
		// is hidden behind the hint layer.
		if (favoriteList.size() == 0) {
			hintLayer.setNoData();
			hintLayer.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}else{
			adapter = new CustomAdapter(getActivity(), android.R.layout.simple_list_item_1, favoriteList);
			listView.setAdapter(adapter);
			hintLayer.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		}
		
		// Ends the pull-to-refresh animation; the initial load from initView also reaches this
		// call.
		pullListView.onRefreshComplete();
	}
	
	private void selectAll(){
		// Clearing first makes each press all-or-nothing: with 3 favorites the first press checks
		// all 3, and the second leaves checkedList empty, dropping any single picks.
		checkedList.clear();
		allchecked = !allchecked;
		if (allchecked) {
			for(int i=0;i<favoriteList.size();i++)
				checkedList.put(favoriteList.get(i), true);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void delete(){
		delMap = new HashMap<String,Favorite>();
		// Only entries mapped to true are collected, so items that were checked and then unchecked
		// are skipped.
		for (Favorite o : checkedList.keySet()) {
			if(checkedList.get(o))
				delMap.put(o.getId(), o);
		}
		
		if (delMap.size() == 0) {
			MessageBox.show(getActivity(), "请选择要删除的记录。");
			return;
		}
		
		DialogBox.show(getActivity(), "温馨提示", "表情包删除后无法恢复！", new String[]{"取消","确定"}, new DialogBox.OnClickListener(){
			@Override
			public void onClick(View v, int buttonIndex) {
				// Index 1 is the second button in the array passed to the dialog; any other index
				// closes the dialog without deleting.
				if(buttonIndex == 1){
					// The delete button stays disabled while the removal runs, and the finally
					// block turns it back on even if deleteFavorite throws.
					deleteText.setEnabled(false);
					try{
						FavoriteManager.getInstance().deleteFavorite(delMap.keySet());
						// The removed favorites are unchecked, so a second delete finds none of them.
						checkedList.keySet().removeAll(delMap.values());
						delMap.clear();
						// Reloading replaces favoriteList and the adapter.
						loadData();
					}finally{
						deleteText.setEnabled(true);						
					}
				}
			}	
		});
	}
	
	private class ItemHolder{
		private CacheableImageView imageView;
		private CacheableGifImageView gifImageView;
		private TextView textView;
		private TextView introView;		
		private ImageView chooseImage;
		private ImageView moreImage;
	}
	
	private class CustomAdapter extends ArrayAdapter<Favorite>{
		private LayoutInflater mInflater;
		public CustomAdapter(Context context, int textViewResourceId,List<Favorite> objects) {
			super(context,textViewResourceId,objects);
			mInflater = LayoutInflater.from(context);
		}		
		@Override 
		public boolean areAllItemsEnabled(){ 
			return true;
		}
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			ItemHolder holder;
			// A new row is inflated and its views are cached in an ItemHolder; a recycled row
			// reuses its holder and clears the intro text it may still show.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_emotion_item, null);
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView)convertView.findViewById(R.id.image);
				holder.gifImageView = (CacheableGifImageView)convertView.findViewById(R.id.gifImage);
				holder.textView = (TextView)convertView.findViewById(R.id.text);
				holder.introView = (TextView)convertView.findViewById(R.id.intro);
				holder.chooseImage = (ImageView)convertView.findViewById(R.id.chooseImage);
				holder.moreImage = (ImageView)convertView.findViewById(R.id.moreImage);
				holder.imageView.setCacheDir(Global.getInstance().getDataDir());
				holder.gifImageView.setCacheDir(Global.getInstance().getDataDir());
				convertView.setTag(holder);
			}else{
				holder = (ItemHolder)convertView.getTag();
				holder.introView.setText("");
			}
			Favorite favorite = getItem(position);
			EmotionPack pack = favorite.getPack();
			// GIF packs load their cover through the GIF thumbnail URL, and other packs load it
			// through the plain image URL.
			if (pack.isGif()) {
				holder.imageView.setImageUrl(Global.getInstance().getGifThumbUrl(pack.getCover()));
			}else {
				holder.imageView.setImageUrl(Global.getInstance().getImageUrl(pack.getCover()));
			}
			holder.imageView.setVisibility(View.VISIBLE);
			holder.gifImageView.setVisibility(View.GONE);
			holder.textView.setText(pack.getName());
			// Check icons appear in every mode except 0, but their checked state is only drawn in
			// mode 1.
			holder.chooseImage.setVisibility((mode==0) ? View.GONE : View.VISIBLE);
			if (mode == 1) {
				boolean checked = (checkedList.containsKey(favorite) && (checkedList.get(favorite)==true));
				holder.chooseImage.setImageResource(checked ? R.drawable.xuanzhong : R.drawable.weixuan);
			}
			// The more icon is hidden while rows are being selected in mode 1.
			holder.moreImage.setVisibility(mode==1 ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
