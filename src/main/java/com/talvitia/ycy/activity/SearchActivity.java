/*
 * Runs the emotion search screen. Typing a word and pressing Enter, or tapping a history or hot
 * word, all go through doSearch. doSearch switches from the word-picking panel to the results
 * panel, clears earlier results and starts SearchEmotionTask. On success, searchEmotionSuccess
 * fills two lists: emotion packs, and a merged list of customizations and handdrawn items wrapped
 * in ResultItem. It also saves the search word to the history kept by Global. Hot words load
 * asynchronously from GetSearchWordsTask when the screen is created, and placeholder strings fill
 * a grid that would otherwise be empty.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.CacheableGifImageView;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.ExTextView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.Handdrawn;
import com.talvitia.ycy.tasks.GetSearchWordsTask;
import com.talvitia.ycy.tasks.SearchEmotionTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.vo.SearchResultVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends Activity {
	private EditText wordEdit;
	
	//选词列表
	private static final String NoHistoryData = "无历史记录";
	/**
	 * This constant and the one above are placeholder entries put into a grid's list when it has
	 * no words. The grid click handlers compare against them, ignoring case, so tapping a
	 * placeholder starts no search.
	 */
	private static final String NoHotData = "无记录";
	/**
	 * Word-picking panel holding the history and hot grids; doSearch hides it and shows
	 * resultLayout in its place.
	 */
	private View wordLayout;
	private GridView historyGrid;
	/**
	 * The same list object that historyAdapter holds, so the clear button can change it in place
	 * and just notify the adapter.
	 */
	private ArrayList<String> historyList;
	private HistoryGridAdapter historyAdapter;
	private GridView hotGrid;
	/**
	 * Null until the hot-word task succeeds; hotGrid has no adapter before then, so its click
	 * handler only runs once this is set.
	 */
	private ArrayList<String> hotList;
	
	//搜索列表
	private View resultLayout;
	private ListView emotionList;
	private ListView moreList;
	/**
	 * Shares one list object with the current EmotionListAdapter, so clearing it in doSearch also
	 * empties the adapter's rows.
	 */
	private List<EmotionPack> emotions;
	/**
	 * Shares one list object with the current CustomListAdapter; positions here match the rows of
	 * moreList.
	 */
	private List<ResultItem> resultItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		wordEdit = (EditText) findViewById(R.id.wordEdit);
		// Returns false for every key so the EditText still handles normal typing. While the box
		// is empty, any key event shows a prompt instead of searching. Otherwise only the down
		// event of ENTER starts a search.
		wordEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String word = wordEdit.getText().toString();
				if (StringUtil.isEmptyOrNull(word)){
			    	MessageBox.show(SearchActivity.this, "请输入检索词");
			    } else {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    	// Hides the soft keyboard before the layouts switch, so the results list
                    	// is not covered.
                    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		 
                    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    	
                    	doSearch(word);
                    }
			    }
				return false;
			}
		});
		
		TextView cancelText = (TextView) findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});
		
		wordLayout = findViewById(R.id.wordLayout);
		
		historyGrid = (GridView) findViewById(R.id.historyGrid);
		historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// historyList is the adapter's own list, so the clicked position maps straight to
				// the shown word.
				String word = historyList.get(position);
				if (!word.equalsIgnoreCase(NoHistoryData)){
				    doSearch(word);
				}
			}
		});
		
		hotGrid = (GridView) findViewById(R.id.hotGrid);
		hotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				String word = hotList.get(position);
				if (!word.equalsIgnoreCase(NoHotData)){
				    doSearch(word);
				}
			}
		});
		
		resultLayout = findViewById(R.id.resultLayout);
		
		emotionList = (ListView) findViewById(R.id.emotionList);
		emotionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// emotions is the list the adapter shows, so the position picks the tapped pack.
				// Passing it through putExtra requires EmotionPack to be Serializable or
				// Parcelable.
				EmotionPack pack = emotions.get(position);
				Intent intn = new Intent();
				intn.setClass(SearchActivity.this, EmotionDetailActivity.class);
				intn.putExtra("pack", pack);
				SearchActivity.this.startActivity(intn);
			}
		});
		
		moreList = (ListView) findViewById(R.id.moreList);
		moreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// The kind string, set in searchEmotionSuccess, chooses the detail screen and the
				// cast of item.object. Only "customization" and "handdrawn" are ever created, and
				// any other kind would open nothing.
				ResultItem item = resultItems.get(position);
				if (item.kind.equals("customization")){
					Intent intn = new Intent();
					intn.setClass(SearchActivity.this, CustomizationDetailActivity.class);
					intn.putExtra("customization", (Customization)item.object);
					SearchActivity.this.startActivity(intn);
				} else if (item.kind.equals("handdrawn")){
					Intent intn = new Intent();
					intn.setClass(SearchActivity.this, HanddrawnDetailActivity.class);
					intn.putExtra("handdrawn", (Handdrawn)item.object);
					SearchActivity.this.startActivity(intn);
				}
			}
		});
		
		//历史记录.
		Set<String> history = Global.getInstance().getHistorySearch();
		// An empty history gets the placeholder, so the grid shows one cell that clicks ignore.
		if (history.size()==0){
			history.add(NoHistoryData);
		}
		
		TextView clearText = (TextView) findViewById(R.id.clearText);
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After clearing the stored history, the shown list is reset to just the
				// placeholder in place and the adapter, which holds that same list, is told to
				// redraw.
				Global.getInstance().clearHistorySearch();
				
				if (historyList!=null){
					historyList.clear();
					historyList.add(NoHistoryData);
				}
				if (historyAdapter!=null){
					historyAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Copies the set into a list so that grid positions can index it; the order is the set's
		// iteration order.
		historyList = new ArrayList<String>(history);
		historyAdapter = new HistoryGridAdapter(this, historyList);
		historyGrid.setAdapter(historyAdapter);
		
		//热词
		GetSearchWordsTask task = new GetSearchWordsTask();
		task.setTaskListener(getSearchWordsListener);
		// The hot-word request takes no parameters, so an empty array is passed.
		task.execute(new Integer[0]);
	}
	
	/**
	 * A completed request with a nonzero errCode shows the server's message; a request that did
	 * not complete shows a generic retry toast.
	 */
	private TaskListener getSearchWordsListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			// state 0 means the request completed, and errCode 0 means success, as everywhere.
			if (result.state == 0){
				if (result.getErrCode()==0){
				    loadSuccess(result);
				
				} else {
				    Toast.makeText(SearchActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(SearchActivity.this, "访问异常，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Builds a fresh hotList from the "Words" JSON array and gives it to a new adapter. For
	 * example, ["a","b"] gives two cells, and [] gives the single NoHotData placeholder.
	 */
	private void loadSuccess(DataResult result) {
		try {
			JSONArray jsonArr = (JSONArray) result.get("Words"); 
			
	        hotList = new ArrayList<String>();
	        for (int i=0; i<jsonArr.length(); i++){
	        	hotList.add(jsonArr.getString(i));
	        }
	        if (hotList.size()==0){
	        	hotList.add(NoHotData);
	        }
			HotGridAdapter hotAdapter = new HotGridAdapter(this, hotList);
			hotGrid.setAdapter(hotAdapter);
			
		} catch (JSONException e) { 
		}
	}
	
	/**
	 * Puts the word into the box, so a tapped history or hot word shows there too, before the
	 * request goes out. The results arrive later through searchEmotionListener.
	 */
	private void doSearch(String word){
		wordEdit.setText(word);
		
		//切换布局.
		resultLayout.setVisibility(View.VISIBLE);
		wordLayout.setVisibility(View.GONE);
		
		//清除数据.
		if (emotions!=null && emotions.size()>0){
			emotions.clear();
			ViewGroup.LayoutParams params = emotionList.getLayoutParams();
			params.height = 0;
			emotionList.setLayoutParams(params);
			
			EmotionListAdapter adapter = (EmotionListAdapter)emotionList.getAdapter();
			adapter.notifyDataSetChanged();
		}
		// Same as above for the merged customization/handdrawn list, which is null until the first
		// successful search.
		if (resultItems!=null && resultItems.size()>0){
			resultItems.clear();
			ViewGroup.LayoutParams params = moreList.getLayoutParams();
			params.height = 0;
			moreList.setLayoutParams(params);
			
	        CustomListAdapter adapter = (CustomListAdapter)moreList.getAdapter();
	        adapter.notifyDataSetChanged();
		}
		
		//发送数据请求.
		SearchEmotionTask task = new SearchEmotionTask();
		task.setTaskListener(searchEmotionListener);
		task.execute(new String[]{word});
	}
	
	/**
	 * Only a completed request (state 0) is passed on. searchEmotionSuccess checks the state again
	 * and also requires errCode 0.
	 */
	private TaskListener searchEmotionListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0){
				searchEmotionSuccess(result);
			}
		}
	};

	/**
	 * Takes the SearchResultVO from the result, records its search word, then fills emotionList
	 * and moreList. Each list gets either a real adapter or a one-row NoDataAdapter message.
	 */
	private void searchEmotionSuccess(DataResult result){
		if (result.state==0){
			if (result.getErrCode()==0){
			    SearchResultVO vo = (SearchResultVO) result.data;
			
			    //保存关键词
			    Global.getInstance().addSearchWord(vo.getSearchWord());
			
			    emotions = vo.getEmotions();
			    // NoDataAdapter disables its only row, so the emotionList click handler, which
			    // indexes emotions, does not fire on an empty result.
			    if (emotions==null || emotions.size()==0){
			    	emotionList.setAdapter(new NoDataAdapter(this, "您搜索的内容不存在"));
			    	
			    } else {
			        EmotionListAdapter emotionAdapter = new EmotionListAdapter(this, emotions);
			        emotionList.setAdapter(emotionAdapter);
			    }
			
			    // A fresh list each time with customizations first, then handdrawn items. For
			    // example, 2 customs and 1 handdrawn give positions 0 and 1 as "customization" and
			    // 2 as "handdrawn".
			    resultItems = new ArrayList<ResultItem>();
			    if (vo.getCustoms()!=null){
			        for (Customization cust : vo.getCustoms()){
			    	    resultItems.add(new ResultItem("customization", cust.getImageUrl(), cust.getName(), cust));
			        }
			    }
			    if (vo.getHanddrawns()!=null){
			        for (Handdrawn hand : vo.getHanddrawns()){
			    	    resultItems.add(new ResultItem("handdrawn", hand.getImageUrl(), hand.getName(), hand));
			        }
			    }
			    // Same single disabled message row as above when neither customizations nor
			    // handdrawn items came back.
			    if (resultItems.size()==0){
			    	moreList.setAdapter(new NoDataAdapter(this, "您搜索的内容不存在"));
			    } else {
	                CustomListAdapter customAdapter = new CustomListAdapter(this, resultItems);
	                moreList.setAdapter(customAdapter);
			    }
			}
		}
	}
	
	/**
	 * 历史搜索GridView
	 */
	private class HistoryGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<String> itemList;
		
		/**
		 * Keeps the given list itself, not a copy, so in-place changes show after
		 * notifyDataSetChanged.
		 */
		public HistoryGridAdapter(Context context, ArrayList<String> items){
			this.itemList = items;
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when the grid hands over no recycled cell; a reused cell just gets its
			// text replaced.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gridview_historysearch_item, null);
			}
			ExTextView textView = (ExTextView) convertView.findViewById(R.id.text);
			textView.setText((String)getItem(position));
			
			return convertView;
		}
	}
	
	/**
	 * 热搜GridView
	 */
	private class HotGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<String> itemList;
		
		/**
		 * Receives a freshly built hotList from loadSuccess; a new adapter is made each time hot
		 * words load.
		 */
		public HotGridAdapter(Context context, ArrayList<String> items){
			this.itemList = items;
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gridview_hotsearch_item, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			ExTextView textView = (ExTextView) convertView.findViewById(R.id.text);
			textView.setText((String)getItem(position));
			// The top three positions get rank badges no1 to no3 and the rest get non. Every
			// branch sets an image, because a recycled cell may still show another position's
			// badge.
			if (position==0){
			    imageView.setImageResource(R.drawable.no1);
			} else if (position==1){
			    imageView.setImageResource(R.drawable.no2);
			} else if (position==2){
			    imageView.setImageResource(R.drawable.no3);
			} else {
				imageView.setImageResource(R.drawable.non);
			}
			
			return convertView;
		}
	}
	
	/**
	 * 表情适配器
	 */
	private class EmotionListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private List<EmotionPack> itemList;

		/**
		 * items is the same list as the activity's emotions field, which doSearch clears in place.
		 */
		public EmotionListAdapter(Context context, List<EmotionPack> items) {
			this.itemList = items;
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// The holder is stored in the row's tag, so views are looked up once per inflated row
			// and reused on later calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_emotion_item, null);

				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
				holder.gifImageView = (CacheableGifImageView) convertView.findViewById(R.id.gifImage);
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				holder.introView = (TextView) convertView.findViewById(R.id.intro);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			EmotionPack pack = (EmotionPack) getItem(position);
			// Gif packs use the gif view and static packs the plain one. Both visibilities are set
			// each time because a recycled row may last have shown the other kind.
			if (pack.isGif()){
				holder.gifImageView.setImageUrl(Global.getInstance().getImageUrl(pack.getCover()));
				holder.gifImageView.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			} else {
				holder.imageView.setImageUrl(Global.getInstance().getImageUrl(pack.getCover()));
				holder.imageView.setVisibility(View.VISIBLE);
				holder.gifImageView.setVisibility(View.GONE);
			}
			holder.textView.setText(pack.getName());
			holder.introView.setText(pack.getName2());
			
			return convertView;
		}
		
		private class ItemHolder {
			private CacheableImageView imageView;
			private CacheableGifImageView gifImageView;
			private TextView textView;
			private TextView introView;
		}
	}
	
	/**
	 * 自定义适配器
	 */
	private class CustomListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private List<ResultItem> itemList;

		/**
		 * items is the activity's resultItems list, which doSearch clears in place.
		 */
		public CustomListAdapter(Context context, List<ResultItem> items) {
			this.itemList = items;
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_search_item, null);

				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				holder.introView = (TextView) convertView.findViewById(R.id.intro);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// Shows each ResultItem's image, resolved through Global.getImageUrl, and its name; it
			// does the same for both kinds.
			ResultItem custom = (ResultItem) getItem(position);
			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(custom.imageUrl));
			holder.textView.setText(custom.name);
			
			return convertView;
		}
		
		private class ItemHolder {
			private CacheableImageView imageView;
			private TextView textView;
			private TextView introView;
		}
	}
	
	/**
	 * 空数据显示列表
	 */
	private class NoDataAdapter extends ArrayAdapter<String> {

		/**
		 * Wraps one message as a one-item list, shown when a search returns nothing for that list.
		 */
		public NoDataAdapter(Context context, String message) {
			super(context, android.R.layout.simple_list_item_1, new String[] { message });
		}
		
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false here and in isEnabled makes the ListView treat the message row as
            // not clickable or selectable.
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView; with a single row
            // this adds little work.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.listview_simple_item, null);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(getItem(position));
            return view;
        }
	}
	
	
	/**
	 * Wraps customizations and handdrawn items so both share one list and one adapter. kind tells
	 * the click handler which detail screen to open and how to cast object back.
	 */
	private class ResultItem {
		private String kind;
		private String imageUrl;
		private String name;
		private Object object;
		
		public ResultItem(String kind, String url, String name, Object object){
			this.kind = kind;
			this.imageUrl = url;
			this.name = name;
			this.object = object;
		}
	}
}
