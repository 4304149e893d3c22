/*
 * Shows one user content item as a grid of emotion images and lets the user share one or go to
 * favorites. onCreate takes a UserContent from the saved state, or else from the launching intent,
 * and titles the screen with its name. It then parses the content data as a JSON array of image
 * URLs into emotionList. The grid adapter draws a thumbnail for each URL. Tapping a cell opens an
 * EmotionBox for that URL, whose action callback shares to WeChat or QQ friends or opens the
 * favorites screen.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.CacheableGifImageView;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.EmotionBox;
import com.talvitia.ycy.domain.UserContent;
import com.talvitia.ycy.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserEmotionDetailActivity extends Activity {
	private UserContent content;
	private ArrayList<String> emotionList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_emotion_detail);
		
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// A recreated activity reads the content that onSaveInstanceState stored. A fresh launch
		// requires the intent to carry it as a "content" extra.
		if(savedInstanceState!=null){
			content = (UserContent)savedInstanceState.get("content");
		}else {
			content = (UserContent)getIntent().getExtras().get("content");
		}

		TextView titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText(content.getName());
		
		try {
			// The content data must be a JSON array of strings. A parse failure is only logged,
			// which leaves the title set and the grid with no adapter. An empty array also sets up
			// nothing, so emotionList stays null.
			JSONArray jsonArr = new JSONArray(content.getContentData());
			if(jsonArr.length()>0){
				emotionList = new ArrayList<String>();
				for (int i = 0; i < jsonArr.length(); i++) {						
					emotionList.add(jsonArr.getString(i));
				}
				
				// 显示表情列表
				GridView emotionGrid = (GridView)findViewById(R.id.emotionGrid);
				emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes emotionList directly. This matches the grid's order
						// because the adapter is built on the same list.
						final String imageUrl = emotionList.get(position);
						
						EmotionBox emtBox = new EmotionBox(UserEmotionDetailActivity.this);
						emtBox.setOnActionListener(new EmotionBox.OnActionListener(){
							@Override
							public void onAction(String kind, String emotionUrl,
									File emotionFile,int buttonIndex) {
								if ("wechat".equals(kind) || "qqfriend".equals(kind)) { // 微信或QQ好友
									// 添加标记
									String shareData = "emotion_"+emotionUrl;
									ShareUtil.shareEmotion(UserEmotionDetailActivity.this, kind, shareData, emotionFile.getPath(), null);
								} 
								else if ("favorite".equals(kind)) { // 收藏
									// Only button 0 opens the favorites screen; any other button does
									// nothing.
									if(buttonIndex == 0){
										goMyFavorites();
									}
								}
							}
						});
						// A new box and listener are made for each tap. The callback works with
						// the URL and file the box returns, not with imageUrl.
						emtBox.show(imageUrl);
					}
				});
				EmotionGridAdapter adapter = new EmotionGridAdapter(this, emotionList);
				emotionGrid.setAdapter(adapter);
			}
		} catch (JSONException je) {
			Log.e("YCY", je.getMessage(), je);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the same key that onCreate and onRestoreInstanceState read, so UserContent
		// must be Serializable.
		outState.putSerializable("content", content);

		super.onSaveInstanceState(outState); 
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// onCreate has already read this bundle and built the grid, so this only sets the field
		// again.
		content = (UserContent)savedInstanceState.get("content");
	}
	
	private void goMyFavorites(){
		Intent intn = new Intent();
		intn.setClass(UserEmotionDetailActivity.this, MyFavoritesActivity.class);
		startActivity(intn);
	}

	/**
	 * Backs the grid with the URL list, using each item's position as its id.
	 */
	private class EmotionGridAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private List<String> itemList;
        
        public EmotionGridAdapter(Context context,List<String> items) {
        	itemList = items;
        	mContext = context;
            mInflater = LayoutInflater.from(context);
        }
        
        public int getCount() {
            return itemList.size();
        }

        public Object getItem(int position) {
            return itemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                // Each newly inflated cell points both image views at the app's data directory for
                // caching before its holder is tagged on. Recycled cells keep that setup.
                convertView = mInflater.inflate(R.layout.view_emotion_item2, null);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ItemHolder();
                holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
                holder.imageView.setCacheDir(Global.getInstance().getDataDir());
                holder.gifImageView = (CacheableGifImageView)convertView.findViewById(R.id.gifImage);
                holder.gifImageView.setCacheDir(Global.getInstance().getDataDir());
                

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the image views.
                holder = (ItemHolder) convertView.getTag();
            }
            

            // Bind the data efficiently with the holder.
            String emotionUrl = (String)getItem(position);
			// Only imageView is bound. A URL ending in ".gif" is shown through Global's GIF
			// thumbnail URL, and any other URL through Global's image URL.
			if(emotionUrl.endsWith(".gif")){
				holder.imageView.setImageUrl(Global.getInstance().getGifThumbUrl(emotionUrl));
			}else{
				holder.imageView.setImageUrl(Global.getInstance().getImageUrl(emotionUrl));				
			}

            return convertView;
        }

        private class ItemHolder {
            private CacheableImageView imageView;
            private CacheableGifImageView gifImageView;
        }
    }
	
}
