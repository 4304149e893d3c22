/*
 * Shows a category name above a grid of Customization items and reports taps on grid cells.
 * setCateCustoms stores the list, sets the name and builds a fresh CustomGridAdapter over that
 * same list, so the click handler and the adapter index one list by the same position. Each cell
 * keeps its child views in an ItemHolder stored in its tag, and its image is loaded by URL through
 * CacheableImageView.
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
import com.talvitia.ycy.domain.Customization;

import java.util.List;

public class CateCustomsItemView extends LinearLayout {
	private View rootView;
	private ViewGroup layout;
	private TextView nameText;
	private GridView customGrid;
	private List<Customization> customs;
	private OnClickListener2<Customization> listener;
	
	public CateCustomsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}
	
	public CateCustomsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	
	public CateCustomsItemView(Context context) {
		super(context);
		
		initView(context);
	}
	
	public void setOnClickListener2(OnClickListener2<Customization> listener) {
		this.listener = listener;
	}
	
	public void destroy() {
		
	}
	
	private void initView(Context context) {
		rootView = LayoutInflater.from(context).inflate(R.layout.listview_catecustoms_item, this);
		layout = (ViewGroup) rootView.findViewById(R.id.layout);
		nameText = (TextView) rootView.findViewById(R.id.nameText);
		customGrid = (GridView) rootView.findViewById(R.id.customGrid);
		customGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// With no listener set, taps are ignored; the item is looked up in the list last
				// passed to setCateCustoms.
				if (listener != null)
					listener.onClick(v, customs.get(position));
			}
			
		});
	}
	
	public void setCateCustoms(String cateName, List<Customization> customs) {
		this.customs = customs;
		nameText.setText(cateName);
		
		// A new adapter on each call makes the grid rebuild every cell for the new list.
		CustomGridAdapter customsAdapter = new CustomGridAdapter(getContext(), customs);
		customGrid.setAdapter(customsAdapter);
	}
	
	private class CustomGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<Customization> itemList;
		
		public CustomGridAdapter(Context context, List<Customization> itemList) {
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
			// Positions double as ids, so an id names an item only while the list stays unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Only a fresh cell is inflated and searched for its child views; a recycled cell
			// reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_custom_item, null);
				
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
				holder.textView = (ExTextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			Customization custom = (Customization) getItem(position);
			
			// Each bind sets a new URL, so a recycled cell shows the new item's image even if an
			// earlier load for that cell finishes later.
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(custom.getImageUrl()));
			holder.textView.setText(custom.getName());
			
			return convertView;
		}
		
	}
	
	private class ItemHolder {
		private CacheableImageView imageView;
		private ExTextView textView;
	}
}
