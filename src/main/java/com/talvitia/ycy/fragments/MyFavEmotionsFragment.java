/*
 * Shows the user's favorite single emotions in a grid that switches between sharing and
 * multi-select deletion. loadData fetches the favorites from FavoriteManager and sets up a fresh
 * EmotionGridAdapter, or shows the hint layer when the list is empty. In mode 0 a tap opens an
 * EmotionBox for the image and forwards its share action to ShareUtil. In other modes a tap
 * toggles the item in checkedList, which changeMode(1) creates and which selectAll and delete then
 * use. A confirmed delete removes the ids through FavoriteManager and reloads the grid.
 */
package com.talvitia.ycy.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.FavoriteManager;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.EmotionBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.Favorite;
import com.talvitia.ycy.utils.ShareUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MyFavEmotionsFragment extends EditableFragment {

	private View rootView;
	private View contentLayout;
	private HintLayerView hintLayer;
	private View actionLayout;
	private TextView selectAllText;
	private TextView deleteText;
	
	private GridView emotionGrid;
	private List<Favorite> favoriteList;
	private EmotionGridAdapter adapter;
	
	private boolean allchecked = false;
	/**
	 * Checked state for each favorite; a missing key means unchecked. It is null until
	 * changeMode(1) runs.
	 */
	private HashMap<Favorite,Boolean> checkedList;
	private HashMap<String,Favorite> delMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_fav_emotions;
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
		
		emotionGrid = (GridView)view.findViewById(R.id.emotionGrid);
		emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid has no header row, so the position indexes favoriteList directly.
				Favorite fav = favoriteList.get(position);
				switch(mode){
					case 0:{
						EmotionBox emtBox = new EmotionBox(getActivity(),1);
						emtBox.setOnActionListener(new EmotionBox.OnActionListener(){
							@Override
							public void onAction(String kind, String emotionUrl,
									File emotionFile, int buttonIndex) {
								// Only the two kinds named here lead to a share; other actions
								// from the box are ignored.
								if ("wechat".equals(kind) || "qqfriend".equals(kind)) {
									// The shared payload is the emotion URL with an "emotion_"
									// prefix, and the local file path is passed alongside it.
									String shareData = "emotion_"+emotionUrl;
									ShareUtil.shareEmotion(getActivity(),kind,shareData,emotionFile.getPath(),null);
								}
							}						
						});
						emtBox.show(fav.getImageUrl());
						break;
					}
					default:{
						// Flips the tapped item: absent or false becomes true, and true becomes
						// false.
						boolean checked = (!checkedList.containsKey(fav) || checkedList.get(fav)==false);
						checkedList.put(fav, checked);
						ItemHolder holder = (ItemHolder)view.getTag();
						holder.chooseImage.setImageResource(checked ? R.drawable.xuanzhong : R.drawable.weixuan);
						break;
					}
				}
			}
		});
		
		loadData();
	}

	private void loadData(){
		
		favoriteList = FavoriteManager.getInstance().getFavorites(0);
		
		// On an empty result the previous adapter stays on the grid, but the content layout is
		// hidden behind the hint layer.
		if (favoriteList.size() == 0) {
			hintLayer.setNoData();
			hintLayer.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}else{
			adapter = new EmotionGridAdapter(getActivity(),favoriteList);
			emotionGrid.setAdapter(adapter);
			hintLayer.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void refresh() {
		// Reloads the grid from FavoriteManager when the host asks for a refresh.
		loadData();
	}
	
	@Override
	public int changeMode(int mode) {
		// An empty or not-yet-loaded list leaves the mode unchanged and returns 0.
		if (null==favoriteList || favoriteList.size()==0) {
			return 0;
		}
		
		adapter.notifyDataSetChanged();
		
		if (mode == 1) {
			actionLayout.setVisibility(View.VISIBLE);
			// Each time mode 1 is entered, selection starts from nothing checked.
			checkedList = new HashMap<Favorite,Boolean>();
			allchecked = false;
		}else{
			actionLayout.setVisibility(View.GONE);
		}
		return super.changeMode(mode);
	}
	
	private void selectAll(){
		// Each press either checks every favorite or clears all checks, depending on the toggled
		// allchecked flag.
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
		// Only items still mapped to true go into delMap, keyed by id.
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
				// Deletion runs only for the second dialog button, and the delete button stays
				// disabled until the reload finishes or fails.
				if(buttonIndex == 1){
					deleteText.setEnabled(false);
					try{
						FavoriteManager.getInstance().deleteFavorite(delMap.keySet());
						// The removed favorites are unchecked, so a second delete finds none of them.
						checkedList.keySet().removeAll(delMap.values());
						delMap.clear();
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
		private ImageView chooseImage;
	}
	
	private class EmotionGridAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context mContext;
		private List<Favorite> itemList;
		
		public EmotionGridAdapter(Context context,List<Favorite> items){
			itemList = items;
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, since the favorites have no numeric key here.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ItemHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_choose_emotion_item, null);
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView)convertView.findViewById(R.id.image);
				holder.imageView.setCacheDir(Global.getInstance().getDataDir());
				holder.chooseImage = (ImageView)convertView.findViewById(R.id.chooseImage);
				convertView.setTag(holder);
			}else{
				holder = (ItemHolder)convertView.getTag();
			}
			Favorite favorite = (Favorite)getItem(position);
			// A URL ending in ".gif" loads through the GIF thumbnail URL, and other URLs load
			// through the plain image URL.
			if (favorite.getImageUrl().endsWith(".gif")) {
				holder.imageView.setImageUrl(Global.getInstance().getGifThumbUrl(favorite.getImageUrl()));
			}else{
				holder.imageView.setImageUrl(Global.getInstance().getImageUrl(favorite.getImageUrl()));
			}
			holder.imageView.setVisibility(View.VISIBLE);
			// The check icon is hidden in mode 0, and its checked or unchecked image is only set
			// in mode 1.
			holder.chooseImage.setVisibility((mode==0) ? View.GONE : View.VISIBLE);
			if (mode == 1) {
				boolean checked = (checkedList.containsKey(favorite) && (checkedList.get(favorite)==true));
				holder.chooseImage.setImageResource(checked ? R.drawable.xuanzhong : R.drawable.weixuan);
			}
			return convertView;
		}		
	}
}
