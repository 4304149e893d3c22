/*
 * Shows the user's saved delivery addresses in a pull-to-refresh list and lets the user add, edit,
 * delete or pick the default one. GetMyAddressesTask fills addressList and builds CustomAdapter
 * over it. Row buttons call markDefault, editAddress or deleteAddress. Their tasks report back
 * through the three TaskListener fields, which change addressList in place and call
 * notifyDataSetChanged. Adding and editing both open EditAddressActivity with request code 117,
 * and onActivityResult merges the returned address into the list. Whenever one address becomes
 * default, the handlers clear the default flag on the others.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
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
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.AddressInfo;
import com.talvitia.ycy.tasks.DeleteAddressTask;
import com.talvitia.ycy.tasks.GetMyAddressesTask;
import com.talvitia.ycy.tasks.SaveAddressTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的地址类
 * 
 */
public class MyAddressesActivity extends Activity {
	/**
	 * Shown in place of the list when the loaded list is empty; it and pullListView are always
	 * toggled together.
	 */
	private HintLayerView hintLayer;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private CustomAdapter adapter;
	/**
	 * Starts as an empty list so the size checks in onActivityResult work before any load
	 * finishes. The load listener replaces this object with the task's list, and each adapter is
	 * built over whichever list object is current at that moment.
	 */
	private List<AddressInfo> addressList = new ArrayList<AddressInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaddresses);

		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		View addLayout = findViewById(R.id.addLayout);
		addLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intn = new Intent();
				intn.setClass(MyAddressesActivity.this, EditAddressActivity.class);
				// Request code 117 is shared with editAddress. No address extra is passed, so the
				// editor opens blank, and onActivityResult treats result 1002 as an address to
				// append.
				startActivityForResult(intn, 117);
			}
		});

		hintLayer = (HintLayerView) findViewById(R.id.hintLayer);

		pullListView = (PullToRefreshListView) findViewById(R.id.pullListView);
		// Stays hidden until a load returns at least one address, or until an address is added.
		pullListView.setVisibility(View.GONE);
		// Only pull-down from the top is enabled, and the last-item listener below does nothing,
		// so there is no paging at the bottom.
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				if (refreshView.isHeaderShown()) {// 下拉刷新
					loadData();
				}
			}
		});

		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});

		listView = pullListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list counts its loading header as a row, so clicked position
				// 1 is addressList index 0.
				editAddress(addressList.get(position - 1));
			}
		});

		// Runs once per creation; later changes are applied to addressList locally rather than by
		// reloading.
		loadData();
	}
	
	/**
	 * Asynchronous; the result arrives in getMyAddressesListener, which also ends any refresh
	 * animation.
	 */
	private void loadData() {
		GetMyAddressesTask task = new GetMyAddressesTask();
		task.setTaskListener(getMyAddressesListener);
		task.execute();
	}

	/**
	 * With a null address the editor opens empty, as for adding. Otherwise the address travels as
	 * the "address" extra, so AddressInfo must be Serializable or Parcelable.
	 */
	private void editAddress(AddressInfo address) {
		Intent intn = new Intent();
		intn.setClass(this, EditAddressActivity.class);
		if (address != null) {
			intn.putExtra("address", address);
		}
		startActivityForResult(intn, 117);
	}

	private void markDefault(AddressInfo address) {
		// Does nothing for an address that is already default. Otherwise it resends all of the
		// address's fields, with default set to "1".
		if (address.getIsDefault() == 0) {
			SaveAddressTask task = new SaveAddressTask();
			task.setTaskListener(saveAddressListener);
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", "" + address.getId());
			params.put("consignee", address.getConsignee());
			params.put("cellphone", address.getCellphone());
			params.put("province", address.getProvince());
			params.put("city", address.getCity());
			params.put("address", address.getAddress());
			params.put("default", "1");
			task.execute(params);
		}
	}

	private void deleteAddress(final AddressInfo address) {
		// Only button index 1, the confirm button, starts the delete; index 0 cancels.
		DialogBox.show(this, "温馨提示", "地址删除后无法恢复。", new String[] { "取消", "确定" }, new DialogBox.OnClickListener() {
			public void onClick(View v, int buttonIndex) {
				if (buttonIndex == 1) {
					DeleteAddressTask task = new DeleteAddressTask();
					task.setTaskListener(deleteAddressListener);
					task.execute(address);
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Adding and editing both use 117; the result code tells them apart.
		if (requestCode == 117) {
			if (resultCode == RESULT_OK) {
				// RESULT_OK: the returned address overwrites the entry with the same id, and if it
				// is default every other entry loses its flag. Example: ids 3 (default) and 5,
				// result id 5 with isDefault 1 gives 3 → 0, and 5 takes all the new fields with 1.
				AddressInfo addr = (AddressInfo) data.getExtras().get("address");
				for (AddressInfo item : addressList) {
					if (item.getId() == addr.getId()) {
						item.setConsignee(addr.getConsignee());
						item.setCellphone(addr.getCellphone());
						item.setProvince(addr.getProvince());
						item.setCity(addr.getCity());
						item.setAddress(addr.getAddress());
						item.setIsDefault(addr.getIsDefault());
					}
					else {
						if (addr.getIsDefault() == 1)
							item.setIsDefault(0);
					}
				}
				adapter.notifyDataSetChanged();
			}
            else if (resultCode == 1002) {
            	// Result 1002 carries a new address to append to the list.
            	AddressInfo addr = (AddressInfo) data.getExtras().get("address");
            	
				// When the first load found nothing, failed or has not finished, the list is hidden
				// and no adapter was built, so the list is shown and the adapter created here.
				if (addressList.size() == 0) {
					pullListView.setVisibility(View.VISIBLE);
					hintLayer.setVisibility(View.GONE);
					addressList.add(addr);
					adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, addressList);
					listView.setAdapter(adapter);
				}
				else {
					// A new default address clears the flag on every existing entry before it is
					// appended.
					if(addr.getIsDefault()==1){
						for (AddressInfo item : addressList) 
							item.setIsDefault(0);
					}
					addressList.add(addr);
					if (adapter == null) {
						adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, addressList);
						listView.setAdapter(adapter);
					} else
						adapter.notifyDataSetChanged();
				}
    		}
		}
	}

	/**
	 * 地址列表加载完成事件处理器
	 */
	private TaskListener getMyAddressesListener = new TaskListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onComplete(DataResult dataResult) {
			// Success needs state 0 and error code 0. Any other result leaves the list and views
			// unchanged, but the refresh still ends below.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				// Replaces the list object, so the new adapter wraps the loaded list and later
				// edits go to it.
				addressList = (List<AddressInfo>) dataResult.data;
				if (addressList.size() == 0) {
					hintLayer.setNoData();
					hintLayer.setVisibility(View.VISIBLE);
					pullListView.setVisibility(View.GONE);
				} else {
					adapter = new CustomAdapter(MyAddressesActivity.this, android.R.layout.simple_list_item_1,
							addressList);
					listView.setAdapter(adapter);
					pullListView.setVisibility(View.VISIBLE);
					hintLayer.setVisibility(View.GONE);
				}
			}
			// Runs on every outcome, so a pull gesture never stays stuck in the refreshing state.
			pullListView.onRefreshComplete();
		}
	};

	/**
	 * 设为默认地址完成事件处理器
	 */
	private TaskListener saveAddressListener = new TaskListener() {
		@Override
		public void onComplete(DataResult dataResult) {
			// A state other than 0 shows a generic retry message; a non-zero error code shows the
			// result's own error text.
			if (dataResult.state == 0) {
				if (dataResult.getErrCode() == 0) {
					// Only the id of the returned address is used, to make it the single default
					// entry. Example: ids 3 (default) and 5, saving 5 gives 3 → 0 and 5 → 1.
					AddressInfo addr = (AddressInfo) dataResult.data;
					for (AddressInfo item : addressList) {
						if (addr.getId() != item.getId())
							item.setIsDefault(0);
						else
							item.setIsDefault(1);
					}
					adapter.notifyDataSetChanged();
				} else {
					MessageBox.show(MyAddressesActivity.this, dataResult.getErrMsg());
				}
			} else {
				MessageBox.show(MyAddressesActivity.this, "访问异常，请重试");
			}
		}
	};

	/**
	 * 地址删除完成事件处理器
	 */
	private TaskListener deleteAddressListener = new TaskListener() {
		@Override
		public void onComplete(DataResult dataResult) {
			if (dataResult.state == 0) {
				if (dataResult.getErrCode() == 0) {
					AddressInfo addr = (AddressInfo) dataResult.data;
					// List.remove(Object) matches by equals, so the entry removed is the one equal
					// to the address the task returns.
					addressList.remove(addr);
					adapter.notifyDataSetChanged();
				} else {
					MessageBox.show(MyAddressesActivity.this, dataResult.getErrMsg());
				}
			} else {
				MessageBox.show(MyAddressesActivity.this, "访问异常，请重试");
			}
		}
	};

	/**
	 * Binds each AddressInfo to a row with default, edit and delete buttons. The three click
	 * listeners are shared by all rows and read the row's address from the clicked button's tag.
	 */
	private class CustomAdapter extends ArrayAdapter<AddressInfo> {
		private LayoutInflater mInflater;
		private View.OnClickListener markDefaultClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markDefault((AddressInfo) v.getTag());
			}
		};
		private View.OnClickListener editClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editAddress((AddressInfo) v.getTag());
			}
		};
		private View.OnClickListener deleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAddress((AddressInfo) v.getTag());
			}
		};

		public CustomAdapter(Context context, int textViewResourceId, List<AddressInfo> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			// A recycled row keeps its holder in its tag, so child lookups and listener setup
			// happen only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_address_item, null);

				holder = new ItemHolder();
				holder.consigneeText = (TextView) convertView.findViewById(R.id.consigneeText);
				holder.cellphoneText = (TextView) convertView.findViewById(R.id.cellphoneText);
				holder.addressText = (TextView) convertView.findViewById(R.id.addressText);
				holder.defaultImage = (ImageView) convertView.findViewById(R.id.defaultImage);

				holder.defaultView = convertView.findViewById(R.id.defaultView);
				holder.defaultView.setOnClickListener(markDefaultClickListener);
				holder.editView = convertView.findViewById(R.id.editView);
				holder.editView.setOnClickListener(editClickListener);
				holder.delView = convertView.findViewById(R.id.delView);
				holder.delView.setOnClickListener(deleteClickListener);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			AddressInfo addr = getItem(position);
			holder.consigneeText.setText(addr.getConsignee());
			holder.cellphoneText.setText(addr.getCellphone());
			// Joins province, city and detail address with single spaces.
			holder.addressText.setText(String.format("%s %s %s", addr.getProvince(), addr.getCity(), addr.getAddress()));
			// Checked image when isDefault is 1, unchecked otherwise.
			holder.defaultImage.setImageResource(addr.getIsDefault() == 1 ? R.drawable.xuanzhong : R.drawable.weixuan);

			// Tags are reset on every bind because a recycled row may now show a different
			// address, and the shared listeners rely on them.
			holder.defaultView.setTag(addr);
			holder.editView.setTag(addr);
			holder.delView.setTag(addr);

			return convertView;
		}

		/**
		 * Caches a row's child views so binding needs no findViewById calls.
		 */
		private class ItemHolder {
			private TextView consigneeText;
			private TextView cellphoneText;
			private TextView addressText;
			private ImageView defaultImage;

			private View defaultView;
			private View editView;
			private View delView;
		}
	}
}
