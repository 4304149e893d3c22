/*
 * Shows one home-page column of hand-drawn items as a titled grid, with a "more" link to the full
 * list screen and a tap on a cell opening that item's detail screen. Every constructor runs
 * initView, which inflates the layout and wires both click handlers. setHomeColumn must then be
 * called to fill the title and grid. The grid adapter and the item-click handler both index the
 * same column data array, so a grid position maps directly to an element of that array.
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
import com.talvitia.ycy.activity.HanddrawnDetailActivity;
import com.talvitia.ycy.activity.HanddrawnListActivity;
import com.talvitia.ycy.domain.Handdrawn;
import com.talvitia.ycy.domain.HomeColumn;

public class HanddrawnColumnView extends LinearLayout {
	/**
	 * Kept so the item-click handler can find the tapped item; the grid has no cells until
	 * setHomeColumn sets both this and the adapter.
	 */
	private HomeColumn column;
	
	private ViewGroup layout;
	private TextView titleText;
	private LinearLayout moreLayout;
	private GridView handdrawnGrid;
	
	private View rootView;
	/**
	 * Caches a recycled grid cell's two child views and is stored as that cell's tag, so reused
	 * cells skip findViewById.
	 */
	private class ItemHolder{
		private CacheableImageView imageView;
		private ExTextView textView;
	}
	
	public HanddrawnColumnView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}

	public HanddrawnColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	public HanddrawnColumnView(Context context) {
		super(context);
		
		initView(context);
	}
	
	public void destroy(){
		
	}
	
	private void initView(Context context){
		// Inflating with this as the root attaches the layout inside this view, and the call
		// returns this view itself.
		rootView = LayoutInflater.from(context).inflate(R.layout.view_handdrawn_column, this);
		
		layout = (ViewGroup)rootView.findViewById(R.id.layout);
		titleText = (TextView)rootView.findViewById(R.id.titleText);

		// 更多
		moreLayout = (LinearLayout)rootView.findViewById(R.id.moreLayout);
		moreLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intn = new Intent();
				intn.setClass(getContext(), HanddrawnListActivity.class);
				getContext().startActivity(intn);
			}
		});
		
		handdrawnGrid = (GridView)rootView.findViewById(R.id.handdrawnGrid);
		handdrawnGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Assumes every element of the column data is a Handdrawn; position matches the
				// adapter's index because the adapter wraps the same array.
				Handdrawn handdrawn = (Handdrawn)column.getData()[position];
				
				Intent intn = new Intent();
				intn.setClass(getContext(), HanddrawnDetailActivity.class);
				intn.putExtra("handdrawn", handdrawn);
				getContext().startActivity(intn);
			}});
	}
	
	public void setHomeColumn(HomeColumn column){
		this.column = column;
		
		titleText.setText(column.getTitle());
		
		// A new adapter is built on each call and replaces the previous one, so calling again
		// fully redraws the grid.
		HanddrawnGridAdapter adapter = new HanddrawnGridAdapter(getContext(),column.getData());
		handdrawnGrid.setAdapter(adapter);
	}
	
	private class HanddrawnGridAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private Object[] itemList;
		
		public HanddrawnGridAdapter(Context context,Object[] data){
			// The array is kept as given, not copied, so getCount and getItem always reflect it
			// directly.
			itemList = data;
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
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
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ItemHolder holder;
			if(convertView == null){
				// Inflated without a parent; the grid attaches the returned view itself.
				convertView = mInflater.inflate(R.layout.view_handdrawn_item, null);
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView)convertView.findViewById(R.id.image);
				holder.textView = (ExTextView)convertView.findViewById(R.id.text);
				
				convertView.setTag(holder);
			}
			else{
				holder = (ItemHolder)convertView.getTag();
			}
			
			Handdrawn hand = (Handdrawn)getItem(position);
			
			// The stored image path is passed through Global's getImageUrl before loading.
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(hand.getImageUrl()));
			holder.textView.setText(hand.getName());
			
			return convertView;
		}
	}
}
