/*
 * Shows the user's own hand-drawn works in a pull-to-refresh list and lets them open one or select
 * several for deletion. initView wires the views and starts GetMyContentsTask, whose listener
 * fills contentList and shows either the list or a no-data hint. The inherited mode field switches
 * between browsing (0), where a tap opens the detail screen, and editing (1), where taps toggle
 * entries in checkedList. changeMode must enter mode 1 before selectAll or delete run, because
 * checkedList is created there. delete sends the checked ids to DeleteContentsTask, and its
 * listener removes the same items from the list.
 */
package com.talvitia.ycy.fragments;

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
import com.talvitia.ycy.Global;
import com.talvitia.ycy.activity.UserContentDetailActivity;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.UserContent;
import com.talvitia.ycy.tasks.DeleteContentsTask;
import com.talvitia.ycy.tasks.GetMyContentsTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.HashMap;
import java.util.List;

/**
 * The inherited mode field is read here and in the adapter; only the values 0 and 1 are handled.
 */
public class MyHanddrawnsFragment extends EditableFragment {

	private View rootView;
	private View contentLayout;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private HintLayerView hintLayer;

	private View actionLayout;
	private TextView selectAllText;
	private TextView deleteText;
	private CustomAdapter adapter;
	private List<UserContent> contentList;
	/**
	 * Created on each entry to edit mode; a missing key and a false value both mean unchecked.
	 */
	private HashMap<UserContent, Boolean> checkedList;
	/**
	 * Rebuilt on each delete, keyed by id, so two checked items with the same id collapse into one
	 * entry.
	 */
	private HashMap<Integer, UserContent> delMap;
	private int page;

	/**
	 * Tracks the select-all toggle; reset to false on each entry to edit mode.
	 */
	private boolean allchecked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_my_handdrawns;
	}

	@Override
	protected void initView(View view) {
		// Hidden until the first successful load decides between the list and the hint layer.
		contentLayout = view.findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);
		hintLayer = (HintLayerView) view.findViewById(R.id.hintLayer);
		actionLayout = view.findViewById(R.id.actionLayout);

		selectAllText = (TextView) view.findViewById(R.id.selectAllText);
		selectAllText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectAll();
			}
		});

		deleteText = (TextView) view.findViewById(R.id.deleteText);
		deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				delete();
			}
		});

		pullListView = (PullToRefreshListView) view
				.findViewById(R.id.pullListView);
		// Only the header pull is enabled, so the isHeaderShown check below passes for normal
		// refreshes.
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The last-updated label shows the current time, formatted with date, time
						// and abbreviations.
						String label = DateUtils.formatDateTime(getActivity()
								.getApplicationContext(), System
								.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						if (refreshView.isHeaderShown())
							loadData();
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
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// list positions include the pull-to-refresh header
				int pos = position - 1;
				UserContent content = contentList.get(pos);
				if (mode == 0) {
					Intent intn = new Intent();
					intn.setClass(getActivity(), UserContentDetailActivity.class);
					intn.putExtra("content", content);
					startActivity(intn);
				} else {
					boolean checked;
					// Toggles the stored state: absent or false becomes true, true becomes false.
					if (checkedList.containsKey(content)
							&& checkedList.get(content)) {
						checked = false;
					} else {
						checked = true;
					}
					checkedList.put(content, checked);
					// The row is redrawn from its cached holder instead of through the adapter, so
					// only this checkbox changes.
					ItemHolder holder = (ItemHolder) view.getTag();
					holder.chooseImage
							.setImageResource(checked ? R.drawable.xuanzhong
									: R.drawable.weixuan);
				}
			}
		});
		// The first load starts as soon as the views are wired.
		loadData();
	}

	private TaskListener getMyContentsListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			// The user left the tab: its new view loads again.
			if (getActivity() == null)
				return;
			// On any failure the current list and views are kept unchanged.
			if (result.state == 0 && result.getErrCode() == 0) {
				contentList = (List<UserContent>) result.data;
				if (contentList.size() == 0) {
					hintLayer.setNoData();
					hintLayer.setVisibility(View.VISIBLE);
					contentLayout.setVisibility(View.GONE);
				} else {
					// A new adapter is built on each successful load, backed directly by
					// contentList, so later removals from that list show after
					// notifyDataSetChanged.
					adapter = new CustomAdapter(getActivity(),
							android.R.layout.simple_list_item_1, contentList);
					listView.setAdapter(adapter);
					hintLayer.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
				}
			}
			// Runs on every outcome so the refresh indicator always stops.
			pullListView.onRefreshComplete();
		}
	};

	private void loadData() {
		GetMyContentsTask task = new GetMyContentsTask();
		task.setTaskListener(getMyContentsListener);
		task.execute(2);
	}

	@Override
	public int changeMode(int mode) {
		// With nothing loaded, edit mode is refused and 0 is returned without calling the parent,
		// so checkedList stays null and the action bar stays hidden. Leaving edit mode always
		// works: it was entered with rows, so adapter is non-null below.
		if (mode == 1 && (contentList == null || contentList.size() == 0)) {
			return 0;
		}
		// Redraws rows so checkboxes and the more icon switch visibility to match the mode.
		adapter.notifyDataSetChanged();
		if (mode == 1) {
			actionLayout.setVisibility(View.VISIBLE);
			checkedList = new HashMap<UserContent, Boolean>();
			allchecked = false;
		} else {
			actionLayout.setVisibility(View.GONE);
		}
		return super.changeMode(mode);
	}

	/**
	 * Clearing first makes the toggle symmetric: with three items, the first press marks all three
	 * true and the second leaves checkedList empty.
	 */
	private void selectAll() {
		checkedList.clear();
		allchecked = !allchecked;
		if (allchecked) {
			for (int i = 0; i < contentList.size(); i++) {
				checkedList.put(contentList.get(i), true);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Collects only entries whose value is true; unchecked entries stay in checkedList but are
	 * skipped.
	 */
	private void delete() {
		delMap = new HashMap<Integer, UserContent>();
		for (UserContent uc : checkedList.keySet()) {
			if (checkedList.get(uc)) {
				delMap.put(uc.getId(), uc);
			}
		}
		// With nothing checked, only a message is shown and no dialog opens.
		if (delMap.size() == 0) {
			MessageBox.show(getActivity(), "请选择要删除的记录。");
		} else {
			DialogBox.show(getActivity(), "温馨提示", "手绘作品删除后无法恢复！",
					new String[] { "取消", "确定" }, new DialogBox.OnClickListener() {
						@Override
						public void onClick(View v, int buttonIndex) {
							// Only the second button, index 1, deletes; the first closes the
							// dialog without action.
							if (buttonIndex == 1) {
								// Disabled so a second delete cannot start while this request is
								// running; the listener enables it again.
								deleteText.setEnabled(false);
								DeleteContentsTask task = new DeleteContentsTask();
								task.setTaskListener(deleteContentListener);
								// The ids are sent as one comma-separated string, for example ids
								// 4 and 9 become "4,9".
								task.execute(
										"2",
										StringUtil.join(delMap.keySet(), ","));
							}
						}
					});
		}
	}

	private TaskListener deleteContentListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			// A nonzero state and a nonzero error code each show a different message, and the list
			// stays as it was.
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					// Removes the deleted items both from the rows and from the checked set, so a
					// later delete does not resend them.
					for (UserContent uc : delMap.values()) {
						contentList.remove(uc);
						checkedList.remove(uc);
					}
					adapter.notifyDataSetChanged();
					// When the last row is deleted, the no-data hint replaces the list.
					if (contentList.size() == 0) {
						hintLayer.setNoData();
						hintLayer.setVisibility(View.VISIBLE);
						contentLayout.setVisibility(View.GONE);
					}
				} else {
					MessageBox.show(getActivity(), result.getErrMsg());
				}
			} else {
				MessageBox.show(getActivity(), "访问异常，请重试");
			}
			// Runs on every outcome so the delete button works again.
			deleteText.setEnabled(true);
		}
	};

	private class CustomAdapter extends ArrayAdapter<UserContent> {

		private LayoutInflater mInflater;

		public CustomAdapter(Context context, int textViewResourceId,
				List<UserContent> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * Uses the view holder pattern: a new row is inflated only when there is no recycled view,
		 * and its child views are cached in the tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.listview_usercontent_item, null);
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView
						.findViewById(R.id.image);
				holder.imageView.setCacheDir(Global.getInstance().getDataDir());
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.timeText);
				holder.chooseImage = (ImageView) convertView
						.findViewById(R.id.chooseImage);
				holder.moreImage = (ImageView) convertView
						.findViewById(R.id.moreImage);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			UserContent content = getItem(position);
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(
					content.getImageUrl()));
			holder.textView.setText(content.getName());
			// Keeps the first ten characters of the add time; a shorter string would throw.
			holder.timeText.setText(content.getAddTime().substring(0, 10));
			holder.chooseImage.setVisibility(mode == 0 ? View.GONE
					: View.VISIBLE);
			// Checked state is read back from checkedList, so rows recycled while scrolling show
			// the right mark.
			if (mode == 1) {
				boolean checked;
				if (checkedList.containsKey(content)
						&& checkedList.get(content)) {
					checked = true;
				} else {
					checked = false;
				}
				holder.chooseImage
						.setImageResource(checked ? R.drawable.xuanzhong
								: R.drawable.weixuan);
			}
			// The more icon and the checkbox are shown in opposite modes.
			holder.moreImage.setVisibility(mode == 1 ? View.GONE
					: View.VISIBLE);
			return convertView;
		}
	}

	/**
	 * Stored as each row view's tag, both by getView and by the item click handler that reads it
	 * back.
	 */
	private class ItemHolder {
		private TextView textView;
		private TextView timeText;
		private CacheableImageView imageView;
		private ImageView chooseImage;
		private ImageView moreImage;
	}
}
