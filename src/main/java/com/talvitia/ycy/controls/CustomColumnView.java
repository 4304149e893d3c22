/*
 * A column of a title, a moreLayout link and a grid of Customization items taken from a
 * HomeColumn. setHomeColumn stores the column and builds a new adapter over its data array. The
 * grid's click handler later reads that same array by position. Tapping moreLayout opens
 * CustomizationListActivity, and tapping a cell opens CustomizationDetailActivity for that item.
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
import com.talvitia.ycy.activity.CustomizationDetailActivity;
import com.talvitia.ycy.activity.CustomizationListActivity;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.domain.HomeColumn;

public class CustomColumnView extends LinearLayout {
	private View rootView;
	private ViewGroup layout;
	private TextView titleText;
	private LinearLayout moreLayout;
	private GridView customGrid;
	private HomeColumn column;
	
	public CustomColumnView(Context context){
		super(context);
		initView(context);
	}
	public CustomColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CustomColumnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}	
	
	public void destroy(){
	}
	
	private void initView(Context context){
		rootView = LayoutInflater.from(context).inflate(R.layout.view_custom_column, this);
		layout = (ViewGroup)rootView.findViewById(R.id.layout);
		titleText = (TextView)rootView.findViewById(R.id.titleText);
		moreLayout = (LinearLayout)rootView.findViewById(R.id.moreLayout);
		moreLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intn = new Intent();
				intn.setClass(getContext(), CustomizationListActivity.class);
				getContext().startActivity(intn);
			}
		});
		
		this.customGrid = (GridView)rootView.findViewById(R.id.customGrid);
		customGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position indexes the array the adapter was built from, so every element
				// must be a Customization. It is passed on under the extra key "customization".
				Customization cust = (Customization)column.getData()[position];
				Intent intn = new Intent();
				intn.setClass(getContext(), CustomizationDetailActivity.class);
				intn.putExtra("customization", cust);
				getContext().startActivity(intn);
			}
		});
	}
	
	/**
	 * Needs a non-null column with a non-null data array. Calling it again replaces both the
	 * column and the adapter, so the cells are rebuilt from the new data.
	 */
	public void setHomeColumn(HomeColumn column){
		this.column = column;
		this.titleText.setText(column.getTitle());
		CustomGridAdapter adapter = new CustomGridAdapter(getContext(), column.getData());
		this.customGrid.setAdapter(adapter);
	}
	
	/**
	 * View holder kept in each cell's tag, so recycled cells skip the findViewById lookups.
	 */
	private class ItemHolder {
		private CacheableImageView imageView;
		private ExTextView textView;
	}
	
	 private class CustomGridAdapter  extends BaseAdapter {
		private Context mContext;
		private Object[] itemList;
		private LayoutInflater mInflater;
		
		public CustomGridAdapter( Context context, Object[] items){
			this.itemList = items;
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The count equals the array length, so an empty array gives an empty grid.
			return this.itemList.length;
		}

		@Override
		public Object getItem(int position) {
			return this.itemList[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they do not stay stable when the data changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A null convertView means no cell can be recycled, so one is inflated and a holder
			// attached. Otherwise the holder is read back from the tag and only the contents are
			// rebound.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_custom_item, null);
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView)convertView.findViewById(R.id.image);
				holder.textView=(ExTextView)convertView.findViewById(R.id.text);
				convertView.setTag(holder);  
			}
			else {
				holder = (ItemHolder)convertView.getTag();
			}
			
			Customization custom = (Customization)getItem(position);
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(custom.getImageUrl()));
			holder.textView.setText(custom.getName());
			return convertView;
		}
		 
	 }
}
