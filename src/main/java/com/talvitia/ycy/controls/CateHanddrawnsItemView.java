/*
 * Shows a category name above a grid of Handdrawn items and reports taps on grid cells.
 * setCateHanddrawns stores the list, sets the name and gives the grid a fresh HanddrawnGridAdapter
 * over the same list, so a tapped position picks the item the grid drew there. Each cell keeps its
 * image and text views in an ItemHolder stored in its tag, and the image is loaded by URL through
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
import com.talvitia.ycy.domain.Handdrawn;

import java.util.List;

public class CateHanddrawnsItemView extends LinearLayout {
	private View rootView;
	private ViewGroup layout;
	private TextView nameText;
	private GridView handdrawnGrid;
	private List<Handdrawn> handdrawns;
	private OnClickListener2<Handdrawn> listener;
	
	public CateHanddrawnsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}
	
	public CateHanddrawnsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	
	public CateHanddrawnsItemView(Context context) {
		super(context);
		
		initView(context);
	}
	
	public void destroy() {
		
	}
	
	public void setOnClickListener2(OnClickListener2<Handdrawn> listener) {
		this.listener = listener;
	}
	
	private void initView(Context context) {
		rootView = LayoutInflater.from(context).inflate(R.layout.listview_catehanddrawns_item, this);
		layout = (ViewGroup) rootView.findViewById(R.id.layout);
		nameText = (TextView) rootView.findViewById(R.id.nameText);
		handdrawnGrid = (GridView) rootView.findViewById(R.id.handdrawnGrid);
		handdrawnGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// With no listener set, taps are ignored; the item comes from the list last passed
				// to setCateHanddrawns.
				if (listener != null)
					listener.onClick(v, handdrawns.get(position));
			}
			
		});
	}
	
	public void setCateHanddrawns(String cateName, List<Handdrawn> handdrawns) {
		this.handdrawns = handdrawns;
		nameText.setText(cateName);
		
		HanddrawnGridAdapter handdrawnsAdapter = new HanddrawnGridAdapter(getContext(), handdrawns);
		// A new adapter on each call makes the grid rebuild every cell for the new list.
		handdrawnGrid.setAdapter(handdrawnsAdapter);
	}
	
	private class HanddrawnGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<Handdrawn> itemList;
		
		public HanddrawnGridAdapter(Context context, List<Handdrawn> itemList) {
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
			// reuses the holder from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_handdrawn_item, null);
				
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
				holder.textView = (ExTextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			Handdrawn hand = (Handdrawn) getItem(position);
			
			// Each bind sets a new URL, so a recycled cell shows this item's image even if an
			// earlier load for that cell finishes later.
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(hand.getImageUrl()));
			holder.textView.setText(hand.getName());
			
			return convertView;
		}
		
	}
	
	private class ItemHolder {
		private CacheableImageView imageView;
		private ExTextView textView;
	}
}
