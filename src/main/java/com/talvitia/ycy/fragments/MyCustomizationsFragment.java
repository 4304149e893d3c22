/*
 * Shows the user's own items of the kind requested with the value 3, loaded by GetMyContentsTask
 * and reloaded by pulling the list down, and lets the user delete some of them. In mode 0 a row
 * tap opens UserContentDetailActivity. In mode 1, entered through changeMode, taps toggle entries
 * in checkedList, the select-all text flips every entry, and the delete text asks for confirmation
 * before DeleteContentsTask runs. The adapter wraps contentList itself, so removing deleted items
 * from that list and calling notifyDataSetChanged updates the rows. checkedList exists only after
 * changeMode(1) has run, so every mode 1 handler depends on that call coming first.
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

public class MyCustomizationsFragment extends EditableFragment{

	private View rootView;

	private View contentLayout;
	private HintLayerView hintLayer;
	private View actionLayout;
	private TextView selectAllText;
	private TextView deleteText;
	private PullToRefreshListView pullListView;
	private ListView listView;

	private int page;
	private boolean allchecked = false;

	private List<UserContent> contentList;
	/**
	 * Check state per item while in mode 1. A missing key and a false value both mean unchecked,
	 * and a row tapped twice keeps a false entry rather than being removed.
	 */
	private HashMap<UserContent, Boolean> checkedList;
	/**
	 * Checked items keyed by id. delete() builds it, and the confirm callback and
	 * deleteContentListener read it later. Two items with the same id would collapse to one entry.
	 */
	private HashMap<Integer, UserContent> delMap;
	private CustomAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_my_customizations;
	}

	@Override
	protected void initView(View view){
		contentLayout = view.findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);
		hintLayer = (HintLayerView) view.findViewById(R.id.hintLayer);
		actionLayout = view.findViewById(R.id.actionLayout);
		selectAllText = (TextView) view.findViewById(R.id.selectAllText);
		selectAllText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				selectAll();
			}
		});
		deleteText = (TextView) view.findViewById(R.id.deleteText);
		deleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {			
				delete();
			}
		});
		pullListView = (PullToRefreshListView) view.findViewById(R.id.pullListView);
		// Only the header pull is enabled, so a refresh always starts from the top of the list.
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The label above is updated on every refresh callback, but data reloads only for
				// a header pull.
				if(refreshView.isHeaderShown()){
					loadData();
				}
			}
		});
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

			@Override
			public void onLastItemVisible() {
			}});
		listView = pullListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the pull-to-refresh header occupies position 0
				int pos = position - 1;
				// For example, tapping the first data row gives position 1, which is contentList
				// index 0.
				UserContent content = contentList.get(pos);
				// mode is read at tap time, so the same row either opens the detail screen or
				// toggles its check, depending on the current mode.
				if(mode == 0){
					Intent intn = new Intent();
					intn.setClass(getActivity(), UserContentDetailActivity.class);
					intn.putExtra("content", content);
					startActivity(intn);
				}else{
					boolean checked;
					// An absent or false entry becomes true, and a true one becomes false.
					if(checkedList.containsKey(content) && checkedList.get(content)){
						checked = false;
					}else{
						checked = true;
					}
					checkedList.put(content, checked);

					// Only the tapped row's icon is changed through its holder, with no full
					// redraw. getView later reads the same checkedList value, so the icon stays
					// the same when the row is rebound.
					ItemHolder holder = (ItemHolder) view.getTag();
					holder.chooseImage.setImageResource(checked?R.drawable.xuanzhong:R.drawable.weixuan);
				}
			}
		});
		loadData();
	}

	private void loadData(){
		GetMyContentsTask task = new GetMyContentsTask();
		task.setTaskListener(getMyContentsListener);
		// The value 3 here matches the "3" that delete() passes to DeleteContentsTask, so loading
		// and deleting use the same kind value.
		task.execute(3);
	}

	private TaskListener getMyContentsListener = new TaskListener(){

		@SuppressWarnings("unchecked")
		@Override
		public void onComplete(DataResult result) {
			// The user left the tab: its new view loads again.
			if(getActivity() == null) return;
			// Only state 0 with error code 0 changes the list. Any other result leaves the shown
			// rows as they were, without a message.
			if(result.state == 0){
				if(result.getErrCode() == 0){
					// Each load replaces contentList with the returned list, and the adapter below
					// is built over this same object.
					contentList = (List<UserContent>) result.data;
					if(contentList.size() == 0){
						hintLayer.setNoData();
						hintLayer.setVisibility(View.VISIBLE);
						contentLayout.setVisibility(View.GONE);
					}else{
						adapter = new CustomAdapter(getActivity(), android.R.layout.simple_list_item_1, contentList);
						listView.setAdapter(adapter);
						hintLayer.setVisibility(View.GONE);
						contentLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			// Stops the refresh indicator for every result, success or not.
			pullListView.onRefreshComplete();
		}
	};

	@Override
	public int changeMode(int mode){
		// With no data there is no adapter, so the mode stays 0 and edit mode is never entered.
		// Leaving edit mode always works: it was entered with data, so adapter is non-null below.
		if(mode == 1 && (contentList==null || contentList.size()==0)){
			return 0;
		}
		adapter.notifyDataSetChanged();
		if(mode == 1){
			actionLayout.setVisibility(View.VISIBLE);
			// A new map on each entry into mode 1 drops the checks from an earlier edit session.
			checkedList = new HashMap<UserContent, Boolean>();
			allchecked = false;
		}else{
			actionLayout.setVisibility(View.GONE);
		}
		return super.changeMode(mode);
	}

	private void selectAll(){
		// This toggles rather than reading the checkboxes. allchecked is reset when mode 1 is
		// entered, so the first press there selects all; after row taps a later press can still
		// clear everything instead of selecting all.
		checkedList.clear();
		allchecked = !allchecked;
		if(allchecked){
			for(int i=0;i<contentList.size();i++)
				checkedList.put(contentList.get(i), true);
		}
		adapter.notifyDataSetChanged();
	}

	private void delete(){
		delMap = new HashMap<Integer, UserContent>();
		// Only true entries are collected; entries toggled back to false are skipped.
		for(UserContent uc : checkedList.keySet()){
			if(checkedList.get(uc)){
				delMap.put(uc.getId(), uc);
			}
		}
		if(delMap.size() == 0){
			MessageBox.show(getActivity(), "请选择要删除的记录。");
		}else{
			DialogBox.show(getActivity(), "温馨提示", "周边定制信息删除后无法恢复！", new String[]{"取消","确定"}, new DialogBox.OnClickListener(){

				@Override
				public void onClick(View v, int buttonIndex) {
					if(buttonIndex == 1){					
						// The delete text stays disabled until deleteContentListener re-enables
						// it, so a second tap cannot start another request while one is running.
						deleteText.setEnabled(false);
						DeleteContentsTask task = new DeleteContentsTask();
						task.setTaskListener(deleteContentListener);
						// The ids go as one comma-joined string. For example, checked ids 5 and 9
						// give "5,9" or "9,5", because HashMap key order is not fixed.
						task.execute("3",StringUtil.join(delMap.keySet(), ","));
					}
				}});
		}
	}

	private TaskListener deleteContentListener = new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			if(result.state == 0){
				if(result.getErrCode() == 0){
					// The delMap values are the same objects held in contentList, so remove finds
					// them. Dropping them from checkedList also keeps a later delete() from
					// sending them again.
					for(UserContent uc : delMap.values()){
						contentList.remove(uc);
						checkedList.remove(uc);
					}	
					adapter.notifyDataSetChanged();					
					// After the last item is deleted, the empty hint replaces the list; the mode
					// and action bar are left as they are.
					if(contentList.size() == 0){
						hintLayer.setNoData();
						hintLayer.setVisibility(View.VISIBLE);
						contentLayout.setVisibility(View.GONE);
					}
				}else{
					MessageBox.show(getActivity(), result.getErrMsg());
				}
			}else{
				MessageBox.show(getActivity(), "访问异常，请重试");
			}
			// Re-enabled on every outcome, including failures, so the user can try again.
			deleteText.setEnabled(true);
		}

	};


	/**
	 * 自定义内容列表Adapter
	 *
	 */
	private class CustomAdapter extends ArrayAdapter<UserContent>{

		private LayoutInflater mInflater;  

		public CustomAdapter(Context context, int textViewResourceId, List<UserContent> objects){
			super(context, textViewResourceId,objects);
			mInflater = LayoutInflater.from(context);  

		}

		@Override
		public boolean areAllItemsEnabled(){
			return true;
		}

		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {  

			ItemHolder holder; 
			// Rows are recycled. A new row is inflated and its child views are cached in an
			// ItemHolder tag once, and later binds reuse them.
			if(convertView == null){  
				convertView = mInflater.inflate(R.layout.listview_usercontent_item, null);  
				holder = new ItemHolder();  
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image); 
				holder.imageView.setCacheDir(Global.getInstance().getDataDir());
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
				holder.chooseImage = (ImageView) convertView.findViewById(R.id.chooseImage);
				holder.moreImage = (ImageView) convertView.findViewById(R.id.moreImage);
				convertView.setTag(holder);    
			}else{
				holder= (ItemHolder) convertView.getTag();
			}  

			UserContent content = getItem(position);
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(content.getImageUrl()));
			holder.textView.setText(content.getName());
			// Keeps the first ten characters of the add-time string.
			holder.timeText.setText(content.getAddTime().substring(0, 10));
			// Each bind sets visibility and the check icon again, because a recycled row may still
			// show another item's state or the previous mode.
			holder.chooseImage.setVisibility(mode == 0?View.GONE:View.VISIBLE);
			if(mode == 1){
				boolean checked = false;
				if(checkedList.containsKey(content) && checkedList.get(content)){
					checked = true;
				}		
				holder.chooseImage.setImageResource(checked?R.drawable.xuanzhong:R.drawable.weixuan);
			}
			holder.moreImage.setVisibility(mode==1?View.GONE:View.VISIBLE);
			return convertView;  
		}  		
	}

	/**
	 * Caches the child views of one row, so getView and the tap handler can reach them through the
	 * row's tag without looking them up again.
	 */
	private class ItemHolder{  
		private CacheableImageView imageView;  
		private TextView textView;
		private TextView timeText;
		private ImageView chooseImage;
		private ImageView moreImage;
	}

}
