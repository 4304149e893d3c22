/*
 * Shows a category name above a grid of EmotionPack covers and reports taps on grid cells.
 * setCateEmotions stores the list, sets the name and builds a fresh EmotionGridAdapter over the
 * same list, so a tapped position picks the same pack the grid drew there. Each cell keeps its
 * views in an ItemHolder stored in its tag. GIF and still packs alike show a still cover in the
 * plain image view, and the GIF view stays hidden.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.domain.EmotionPack;

import java.util.List;

public class CateEmotionsItemView extends LinearLayout {
	private View rootView;
	private ViewGroup layout;
	private TextView nameText;
	private GridView emotionGrid;
	private List<EmotionPack> emotions;
	private OnClickListener2<EmotionPack> listener;
	
	public CateEmotionsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}
	
	public CateEmotionsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	
	public CateEmotionsItemView(Context context) {
		super(context);
		
		initView(context);
	}
	
	public void setOnClickListener2(OnClickListener2<EmotionPack> listener) {
		this.listener = listener;
	}
	
	public void destroy() {
		
	}
	
	private void initView(Context context) {
		rootView = LayoutInflater.from(context).inflate(R.layout.listview_cateemotions_item, this);
		layout = (ViewGroup) rootView.findViewById(R.id.layout);
		nameText = (TextView) rootView.findViewById(R.id.nameText);
		emotionGrid = (GridView) rootView.findViewById(R.id.emotionGrid);
		emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// With no listener set, taps are ignored; the pack comes from the list last passed
				// to setCateEmotions.
				if (listener != null)
					listener.onClick(v, emotions.get(position));
			}
			
		});
	}
	
	public void setCateEmotions(String cateName, List<EmotionPack> emotions) {
		this.emotions = emotions;
		nameText.setText(cateName);
		
		EmotionGridAdapter emotionsAdapter = new EmotionGridAdapter(getContext(), emotions);
		// A new adapter on each call makes the grid rebuild every cell for the new list.
		emotionGrid.setAdapter(emotionsAdapter);
	}
	
	private class EmotionGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<EmotionPack> itemList;
		
		public EmotionGridAdapter(Context context, List<EmotionPack> itemList) {
			this.itemList = itemList;
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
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
			// Positions double as ids, so an id names a pack only while the list stays unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Only a fresh cell is inflated and searched for its child views; a recycled cell
			// reuses the holder from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_emotion_item, null);
				
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
				holder.gifImageView = (CacheableGifImageView) convertView.findViewById(R.id.gifImage);
				holder.textView = (ExTextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			EmotionPack pack = (EmotionPack) getItem(position);
			
			// GIF packs take their cover address from getGifThumbUrl and other packs from
			// getImageUrl; either way the cover goes into the plain image view.
			if (pack.isGif())
				holder.imageView.setImageUrl(Global.getInstance().getGifThumbUrl(pack.getCover()));
			else
				holder.imageView.setImageUrl(Global.getInstance().getImageUrl(pack.getCover()));
			
			// Visibility is set on every bind, so a recycled cell always shows the image view and
			// hides the GIF view, whatever it showed before.
			holder.imageView.setVisibility(View.VISIBLE);
			holder.gifImageView.setVisibility(View.GONE);
			holder.textView.setText(pack.getName());
			
			return convertView;
		}
		
	}
	
	private class ItemHolder {
		private CacheableImageView imageView;
		private CacheableGifImageView gifImageView;
		private ExTextView textView;
	}
}
