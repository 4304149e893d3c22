/*
 * Full-screen popup list for picking one address. The choice is reported through OnSelectListener
 * as an index into the list given to show. Each call to show rebuilds the popup view, the adapter
 * and the click handlers, and stores the list and the preselected index in fields they share.
 * Tapping a row only moves selIndex and redraws the rows so the check mark follows it. OK then
 * dismisses the popup and reports the index, while cancel dismisses it with no callback.
 */
package com.talvitia.ycy.controls;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.domain.AddressInfo;

import java.util.List;

public class AddressSelect {
	/**
	 * The selected row, or -1 for none. The OK button will not close the popup while it is -1.
	 */
	private int selIndex;
	private View popupView;
	private Activity activity;
	private PopupWindow popup;
	private List<AddressInfo> addressList;
	private OptionAdapter adapter;
	private OnSelectListener listener;
	
	public AddressSelect(Activity activity){
		this.activity = activity;
	}
	
	public void setOnSelectListener(OnSelectListener listener){
		this.listener = listener;
	}
	
	public interface OnSelectListener {
		void onSelected(int selectedIndex);
	}
	
	public void show(String title,List<AddressInfo> addressList,int selectedIndex){
		// A finishing activity can no longer host the popup, so nothing is shown.
		if (activity.isFinishing()) {
			return;
		}
		this.addressList = addressList;
		this.selIndex = selectedIndex;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		popupView = inflater.inflate(R.layout.view_address_select, null, false);
		TextView titleText = (TextView)popupView.findViewById(R.id.titleText);
		titleText.setText(title);
		// The popup fills the screen and is focusable (the last argument is true).
		popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		ListView optionList = (ListView)popupView.findViewById(R.id.optionList);
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selIndex = position;
				// Redrawing every row is what moves the check image, because getView picks it from
				// selIndex.
				adapter.notifyDataSetChanged();
			}			
		});
		adapter = new OptionAdapter(activity, android.R.layout.simple_list_item_1, addressList);
		optionList.setAdapter(adapter);
		
		View cancelLayout = popupView.findViewById(R.id.cancelLayout);
		cancelLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				popup.dismiss();				
			}
		});
		View okLayout = popupView.findViewById(R.id.okLayout);
		okLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With no row chosen, OK shows a prompt and the popup stays open.
				if(selIndex == -1){
					MessageBox.show(activity, "请选择一个地址");
				}else{
					popup.dismiss();	
					// The popup is dismissed before the callback. With no listener set, OK just
					// closes it.
					if (AddressSelect.this.listener != null) {
						AddressSelect.this.listener.onSelected(selIndex);
					}
				}				
			}
		});
		
		// Anchored on the activity's root view and centred with no offset.
		popup.showAtLocation(activity.findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
	}
	
	private class OptionAdapter extends ArrayAdapter<AddressInfo> {
	       public OptionAdapter(Context context, int textViewResourceId,
				List<AddressInfo> objects) {
			super(context, textViewResourceId, objects);
		}
	       
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {	    
				LayoutInflater inflater = LayoutInflater
					    .from(activity);
				convertView = inflater.inflate(R.layout.view_address_select_item,
	                    null);
				ItemHolder holder = new ItemHolder();
				holder.consigneeText = (TextView)convertView.findViewById(R.id.consigneeText);
				holder.addressText = (TextView)convertView.findViewById(R.id.addressText);
				holder.selectImage = (ImageView)convertView.findViewById(R.id.selectImage);
				
				convertView.setTag(holder);
	        } 
	        ItemHolder holder = (ItemHolder)convertView.getTag();
	        
	        AddressInfo info = getItem(position);
	        holder.consigneeText.setText(String.format("%s %s",info.getConsignee(),info.getCellphone()));
	        // Province and city are joined with no space, and the street address follows after a
	        // space. For example, province A, city B and address C show as "AB C".
	        holder.addressText.setText(String.format("%s%s %s",info.getProvince(),info.getCity(),info.getAddress()));
	        // Only the row at selIndex gets the selected drawable. With -1, every row shows the
	        // unselected one.
	        holder.selectImage.setImageResource(selIndex==position ? R.drawable.xuanzhong : R.drawable.weixuan);
	        
	        return convertView;
		}
		
		private class ItemHolder
		{
			private TextView consigneeText;
			private TextView addressText;
			private ImageView selectImage;
		}
	}
}
