/*
 * Shows one home-page column as a title, an optional more link and a grid of emotion packs;
 * tapping a pack opens its detail screen. setHomeColumn stores the column, sets the title and
 * builds a grid adapter over the column's data array. The item click handler built in initView
 * reads that same stored column by position, so setHomeColumn must run before the grid can be
 * tapped. Every data entry is cast to EmotionPack, both in the adapter and on click.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.content.Intent;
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
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.EmotionListActivity;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.HomeColumn;

public class EmotionColumnView extends LinearLayout {
	private View rootView;
	private ViewGroup layout;
	private TextView titleText;
	private LinearLayout moreLayout;
	
	private GridView emotionGrid;
	
	private HomeColumn column;

	public EmotionColumnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
	}

	public EmotionColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}
	
	public EmotionColumnView(Context context) {
		super(context);
		this.initView(context);
	}
	
	public void destroy() {
		
	}
	
	private void initView(Context context) {
		rootView = LayoutInflater.from(context).inflate(R.layout.view_emotion_column, this);
		
		layout = (ViewGroup)rootView.findViewById(R.id.layout);

		titleText = (TextView)rootView.findViewById(R.id.titleText);
		moreLayout = (LinearLayout)rootView.findViewById(R.id.moreLayout);
		emotionGrid = (GridView)rootView.findViewById(R.id.emotionGrid);

		// The click position indexes the column's data array directly. This matches the adapter's
		// order because the adapter wraps that same array.
		emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				EmotionPack pack = (EmotionPack)column.getData()[position];
				
				Intent intn = new Intent();
				intn.setClass(getContext(), EmotionDetailActivity.class);
				// The whole pack goes into the intent under the key pack, for the detail activity
				// to read.
				intn.putExtra("pack", pack);
				getContext().startActivity(intn);
			}
		});
	}
	
	public void setHomeColumn(HomeColumn column) {
		this.column = column;
		
		titleText.setText(column.getTitle());
		
		// Only columns of kind emotion get a working more link to the full list; any other kind
		// hides the link.
		if ("emotion".equals(column.getKind())) {
			moreLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intn = new Intent();
					intn.setClass(getContext(), EmotionListActivity.class);
					getContext().startActivity(intn);
				}
			});
		} else {
			moreLayout.setVisibility(View.GONE);
		}
		
		EmotionGridAdapter adapter = new EmotionGridAdapter(getContext(), column.getData());
		emotionGrid.setAdapter(adapter);
	}
	
	/**
	 * Wraps the column's array as it is, so getCount is its length and each item id is just its
	 * position.
	 */
	private class EmotionGridAdapter extends BaseAdapter {

		private Object[] itemList;
		
		private LayoutInflater mInflater;
		private Context mContext;
		
		public EmotionGridAdapter(Context context, Object[] items) {
			super();
			
			this.itemList = items;
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return itemList.length;
		}

		@Override
		public Object getItem(int position) {
			return itemList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			
			// A new row is inflated only when no recycled view is passed in. Its child views are
			// cached in an ItemHolder on the view tag, so reused rows skip the lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_emotion_item, null);
				
				holder = new ItemHolder();
				
				holder.imageView = (CacheableImageView)convertView.findViewById(R.id.image);
				holder.gifImageView = (CacheableGifImageView)convertView.findViewById(R.id.gifImage);
				holder.textView = (ExTextView)convertView.findViewById(R.id.text);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder)convertView.getTag();
			}
			
			EmotionPack pack = (EmotionPack)getItem(position);
			
			// Grid cells always show a still image. Gif packs load a gif thumbnail URL, other
			// packs load the full image URL, and the gif view stays hidden.
			if (pack.isGif()) {
				holder.imageView.setImageUrl(Global.getInstance().getGifThumbUrl(pack.getCover()));
			} else holder.imageView.setImageUrl(Global.getInstance().getImageUrl(pack.getCover()));
			
			holder.imageView.setVisibility(View.VISIBLE);
			holder.gifImageView.setVisibility(View.GONE);
			
			holder.textView.setText(pack.getName());
			
			return convertView;
		}
		
	}
	
	private class ItemHolder {
		public CacheableImageView imageView;
		public CacheableGifImageView gifImageView;
		public ExTextView textView;
	}

}
