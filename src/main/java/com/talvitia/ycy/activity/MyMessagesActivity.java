/*
 * Lists the user's messages in a pull-to-refresh list, opens a detail screen on tap, and offers a
 * multi-select mode for deleting messages on the server. GetMyMessagesTask fills messageList and
 * builds a CustomAdapter, or shows the hint layer when the list is empty; pulling the header
 * reloads. The mode field (0 browse, 1 select) is shared by the click handlers and getView, and
 * changeMode installs a fresh checkedList. delete() gathers checked messages into delMap keyed by
 * id, asks for confirmation and sends the ids joined by commas; on success deleteMessageListener
 * removes those same delMap entries from the list.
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
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.Message;
import com.talvitia.ycy.tasks.DeleteMessagesTask;
import com.talvitia.ycy.tasks.GetMyMessagesTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.HashMap;
import java.util.List;

public class MyMessagesActivity extends Activity {
	private PullToRefreshListView pullListView;
	private ListView listView;
	private View contentLayout;
	private TextView editText;
	private View actionLayout;
	private TextView selectAllText;
	private TextView deleteText;
	private HintLayerView hintLayer;
	
	/**
	 * 0 is browse mode and 1 is select mode; getView and the item click handler both branch on it.
	 */
	private int mode;
	private List<Message> messageList;
	/**
	 * Maps each message to its checked flag; a message with no key counts as unchecked.
	 */
	private HashMap<Message, Boolean> checkedList;
	private CustomAdapter adapter;
	/**
	 * Holds the pending deletion across the asynchronous task so the listener knows which entries
	 * to remove once the server answers.
	 */
	private HashMap<Integer, Message> delMap;
	private boolean allchecked	= false;
	
	private TaskListener getMyMessagesListener = new TaskListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onComplete(DataResult result) {
			// Any nonzero state shows a generic retry message, and a nonzero error code shows the
			// server's own message; in both cases the current list stays as it is.
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					messageList = (List<Message>) result.data;
					if (messageList.size() == 0) {
						hintLayer.setNoData();
						hintLayer.setVisibility(View.VISIBLE);
						contentLayout.setVisibility(View.GONE);
						editText.setVisibility(View.GONE);
					} else {
						// A new adapter is built on each load so it wraps the newly returned list;
						// the layout id passed in is not used for rows, because getView inflates
						// its own item layout.
						adapter = new CustomAdapter(MyMessagesActivity.this, android.R.layout.simple_list_item_1, messageList);
						listView.setAdapter(adapter);
						contentLayout.setVisibility(View.VISIBLE);
						editText.setVisibility(View.VISIBLE);
						hintLayer.setVisibility(View.GONE);
					}
				} else {
					MessageBox.show(MyMessagesActivity.this, result.getErrMsg());
				}
			} else {
				MessageBox.show(MyMessagesActivity.this, "访问异常，请重试");
			}
			// Called on every path, so the pull header always leaves its refreshing state, even
			// after an error.
			pullListView.onRefreshComplete();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymessages);
		
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		editText = (TextView) findViewById(R.id.editText);
		editText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mode == 0) {
					changeMode(1);
					editText.setText(getString(R.string.text_cancel));
				} else {
					changeMode(0);
					editText.setText(getString(R.string.text_edit));
				}
			}
		});
		
		contentLayout = findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);
		hintLayer = (HintLayerView) findViewById(R.id.hintLayer);
		
		pullListView = (PullToRefreshListView) findViewById(R.id.pullListView);
		
		actionLayout = findViewById(R.id.actionLayout);
		selectAllText = (TextView) findViewById(R.id.selectAllText);
		selectAllText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectAll();
			}
		});
		deleteText = (TextView) findViewById(R.id.deleteText);
		deleteText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				delete();
			}
		});
		
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// The list only pulls from the start, so only a header pull reloads the data.
				if (refreshView.isHeaderShown()) {
					//load data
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
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// position is offset by one for the pull-to-refresh header
				Message message = messageList.get(position - 1);
				// In browse mode a tap opens the detail screen with request code 121; in select
				// mode it flips the checked flag and updates that row's icon directly, without
				// redrawing the whole list.
				if (mode == 0) {
					Intent intent = new Intent();
					intent.setClass(MyMessagesActivity.this, MessageDetailActivity.class);
					intent.putExtra("message", message);
					startActivityForResult(intent, 121);
				} else {
					boolean flag = false;
					// An absent or false entry becomes true and a true entry becomes false, so
					// repeated taps toggle the row.
					if (checkedList.containsKey(message) && checkedList.get(message)) {
						flag = false;
					} else {
						flag = true;
					}
					checkedList.put(message, flag);
					ItemHolder holder = (ItemHolder) view.getTag();
					holder.chooseImage.setImageResource(flag ? R.drawable.xuanzhong : R.drawable.weixuan);
				}
			}
		});
		
		loadData();
	}
	
	private void loadData() {
		GetMyMessagesTask task = new GetMyMessagesTask();
		task.setTaskListener(getMyMessagesListener);
		task.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 1005 for request 121 is handled: the returned message is looked up by
		// getId() and that list entry is removed before the adapter redraws.
		if (121 == requestCode && 1005 == resultCode) {
			Message msg = (Message) data.getExtras().get("message");
			if (messageList != null) {
				Message delMsg = null;
				for (Message m: messageList) {
					if (m.getId() == msg.getId()) {
						delMsg = m;
						break;
					}
				}
				if (delMsg != null) {
					messageList.remove(delMsg);
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Rows reuse their views through an ItemHolder stored in the view tag, so findViewById runs
	 * only when a row is first inflated.
	 */
	private class CustomAdapter extends ArrayAdapter<Message> {

		private LayoutInflater mInflater;

		public CustomAdapter(Context context, int textViewResourceId, List<Message> objects) {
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
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_message_item, null);
				holder = new ItemHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
				holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
				holder.chooseImage = (ImageView) convertView.findViewById(R.id.chooseImage);
				holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
				holder.moreImage = (ImageView) convertView.findViewById(R.id.moreImage);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			Message msg = getItem(position);
			holder.titleText.setText(msg.getTitle());
			// The content is shortened with StringUtil.getLeftStr to 16, and the date takes the
			// first 10 characters of the add time with '-' turned into '/', so a value starting
			// yyyy-MM-dd shows as yyyy/MM/dd; add times shorter than 10 characters would make
			// substring throw.
			holder.contentText.setText(StringUtil.getLeftStr(msg.getContent(), 16));
			holder.dateText.setText(msg.getAddTime().substring(0, 10).replace('-', '/'));
			
			// In select mode the check icon replaces the "more" arrow, and its image follows
			// checkedList.
			holder.chooseImage.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
			if (mode == 1) {
				boolean flag = (checkedList.containsKey(msg) && checkedList.get(msg));
				holder.chooseImage.setImageResource(flag ? R.drawable.xuanzhong : R.drawable.weixuan);
			}
			holder.moreImage.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
			
			return convertView;
		}
	}

	private class ItemHolder {
		private TextView titleText;
		private TextView contentText;
		private ImageView chooseImage;
		private TextView dateText;
		private ImageView moreImage;
	}

	/**
	 * Notifies the adapter so every visible row redraws for the new mode; entering mode 1 replaces
	 * checkedList, which drops earlier selections, while leaving it keeps the map.
	 */
	public void changeMode(int mode_) {
		this.mode = mode_;
		adapter.notifyDataSetChanged();
		if (mode_ == 1) {
			actionLayout.setVisibility(View.VISIBLE);
			checkedList = new HashMap<Message, Boolean>();
		} else {
			actionLayout.setVisibility(View.GONE);
		}
	}

	private void selectAll() {
		// Clears, then flips allchecked: the first press checks every message, the second leaves
		// all unchecked.
		checkedList.clear();
		allchecked = !allchecked;
		if (allchecked) {
			for (int i = 0; i < messageList.size(); i++) {
				checkedList.put(messageList.get(i), true);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void delete() {
		delMap = new HashMap<Integer, Message>();
		for (Message message: checkedList.keySet()) {
			if (checkedList.get(message)) {
				delMap.put(message.getId(), message);
			}
		}
		// Only entries whose flag is true count, so a selection that was toggled off again leaves
		// delMap empty and shows a prompt.
		if (delMap.size() == 0) {
			MessageBox.show(this, "请选择要删除的记录。");
		} else {
			DialogBox.show(this, "温馨提示", "消息删除后无法恢复", new String[] { "取消", "确定" },
				new DialogBox.OnClickListener() {
					
					@Override
					public void onClick(View v, int buttonIndex) {
						// Button index 1 is the second button, the confirm one; the delete button
						// stays disabled until the listener answers, and ids 3 and 7 would be sent
						// as "3,7" in HashMap key order.
						if (buttonIndex == 1) {
							deleteText.setEnabled(false);
							DeleteMessagesTask task = new DeleteMessagesTask();
							task.setTaskListener(deleteMessageListener);
							task.execute(StringUtil.join(delMap.keySet(), ","));
						}
					}
				});
		}
	}
	private TaskListener deleteMessageListener = new TaskListener() {
		
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					// Removes exactly the messages that were sent for deletion from both the list
					// and the selection, then redraws.
					for(Message message: delMap.values()) {
						messageList.remove(message);
						checkedList.remove(message);
					}
					adapter.notifyDataSetChanged();
				} else {
					MessageBox.show(MyMessagesActivity.this, result.getErrMsg());
				}
			} else {
				MessageBox.show(MyMessagesActivity.this, "访问异常，请重试");
			}
			// Re-enabled after every outcome, so a failed delete can be retried.
			deleteText.setEnabled(true);
		}
	};
}
