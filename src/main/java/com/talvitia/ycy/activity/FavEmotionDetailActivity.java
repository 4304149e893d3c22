/*
 * Shows the detail of a favourited emotion pack and lets the user share single emotions or act on
 * them. The pack comes from the saved instance state or the launching intent and fills the header
 * at once. It then drives a GetEmotionDetailTask whose listener may replace the pack and its
 * header and fills the emotion grid through EmotionGridAdapter. A progress box is shown before the
 * task starts and dismissed when it completes. Tapping a grid cell opens an EmotionBox whose
 * actions either share the emotion or close the screen.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.CacheableGifImageView;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.EmotionBox;
import com.talvitia.ycy.controls.ProgressBox;
import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.tasks.GetEmotionDetailTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.utils.ShareUtil;
import com.talvitia.ycy.vo.EmotionDetailVO;

import java.io.File;
import java.util.List;

public class FavEmotionDetailActivity extends Activity {

	private TextView titleText;
	private CacheableImageView bannerImage;
	private TextView nameText;
	private TextView introText;
	private GridView emotionGrid;
		
	/**
	 * Saved in onSaveInstanceState so a recreated activity reloads the same pack rather than
	 * depending on the intent alone.
	 */
	private EmotionPack pack;
	/**
	 * Assigned only when a response carries a non-empty list; the grid has no adapter before that,
	 * so the click handler never sees this null.
	 */
	private List<Emotion> emotions;
	private ProgressBox progressBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav_emotion_detail);
		
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});	
		
		titleText = (TextView)findViewById(R.id.titleText);
		bannerImage = (CacheableImageView)findViewById(R.id.bannerImage);
		nameText = (TextView)findViewById(R.id.nameText);
		introText = (TextView)findViewById(R.id.introText);
		emotionGrid = (GridView)findViewById(R.id.emotionGrid);
		emotionGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        {			
	        	// The position indexes the same list the adapter was built from, so cell and
	        	// emotion stay aligned.
	        	Emotion emotion = emotions.get(position);
				EmotionBox emtBox = new EmotionBox(FavEmotionDetailActivity.this);
				emtBox.setOnActionListener(new EmotionBox.OnActionListener(){

					@Override
					public void onAction(String kind, String emotionUrl, File emotionFile, int buttonIndex) {
						if ("wechat".equals(kind) || "qqfriend".equals(kind)) {
							// Share payload is the URL with a prefix; for example, a URL of
							// "a.gif" is sent as "emotion_a.gif", together with the local file
							// path.
							String shareData = "emotion_" + emotionUrl;
							ShareUtil.shareEmotion(FavEmotionDetailActivity.this, kind, shareData, emotionFile.getPath(), null);
						} else if ("favorite".equals(kind)) {
							 // Only button 0 of a favourite action closes the screen; other
							 // buttons and any unlisted kinds are ignored.
							 if (buttonIndex == 0) {					    				 
					  		      	finish();
					  		 }
						}
					}
				});
				emtBox.show(emotion.getImageUrl());
	        }
	    });

		progressBox = new ProgressBox(this);
		progressBox.show("读取数据...");
		
		// Saved state wins over the intent, so after recreation the pack kept by
		// onSaveInstanceState is used, which may be the server-updated one.
		if (savedInstanceState != null) {
			pack = (EmotionPack)savedInstanceState.get("pack");
		 } else {
			pack = (EmotionPack)getIntent().getExtras().get("pack"); 
		 }
		
		if (pack != null) {
	        // The banner is requested only for a non-empty URL; otherwise the image view keeps its
	        // layout default.
	        if (!StringUtil.isEmptyOrNull(pack.getBannerUrl())) {
	         	bannerImage.setImageUrl(Global.getInstance().getImageUrl(pack.getBannerUrl()));
	        }
	        titleText.setText(pack.getName());
	        nameText.setText(pack.getName2());
	        introText.setText(pack.getIntro());
	        
	        // 读取表情详情
	    	GetEmotionDetailTask task = new GetEmotionDetailTask();
		    task.setTaskListener(getEmotionDetailListener);
		    task.execute(pack.getId(), 0);
		}        
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  outState.putSerializable("pack", pack);	   
	  super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  pack = (EmotionPack)savedInstanceState.get("pack");
	}
	
	private TaskListener getEmotionDetailListener = new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			// Dismissed on every completion before the result is examined; failed or error
			// responses leave the screen showing the intent's pack with no message.
			progressBox.dismiss();
			if (result.state == 0) {
				if (result.getErrCode() == 0) {					
					EmotionDetailVO vo = (EmotionDetailVO)result.data;
					// The server's copy of the pack replaces the one from the intent, and the
					// header is refilled from it.
					if (vo.getPack()!=null) {
						pack = vo.getPack();
						
				        if (!StringUtil.isEmptyOrNull(pack.getBannerUrl())) {
				         	bannerImage.setImageUrl(Global.getInstance().getImageUrl(pack.getBannerUrl()));
				        }
				        titleText.setText(pack.getName());
				        nameText.setText(pack.getName2());
				        introText.setText(pack.getIntro());
					}
					
					// An empty or null emotion list leaves any earlier adapter and list in place.
					if (vo.getEmotions()!=null&&vo.getEmotions().size()>0){
						emotions = vo.getEmotions();
				    	EmotionGridAdapter adapter = new EmotionGridAdapter(FavEmotionDetailActivity.this, emotions);
				    	emotionGrid.setAdapter(adapter);
			    	}
				} 
			} 
		}
		
	};
	
	private class EmotionGridAdapter extends BaseAdapter {
	    
	    private Context mContext;
		private LayoutInflater mInflater; 
	    private List<Emotion> itemList;
	    /**
	     * Keeps a reference to the caller's list rather than a copy, so positions match the
	     * activity's emotions field.
	     */
	    public EmotionGridAdapter(Context context, List<Emotion> items) {
	    	itemList = items;
	        mContext = context;
	        mInflater = LayoutInflater.from(context);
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
	        // Uses the position as the id because emotions have no stable id here.
	        return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ItemHolder holder ;
	    	// Holder pattern: the layout is inflated and its views looked up only for new rows,
	    	// and recycled rows reuse the holder stored in the tag.
	    	if (convertView == null) {		    	
		    	convertView = mInflater.inflate(R.layout.view_emotion_item2, null);
		    	holder = new ItemHolder();
		    	holder.imageView = (CacheableImageView)convertView.findViewById(R.id.image);
		    	holder.gifImageView = (CacheableGifImageView)convertView.findViewById(R.id.gifImage);
		    	convertView.setTag(holder); 
		    } else {
		    	holder = (ItemHolder)convertView.getTag();	    	
		    }

	    	Emotion emotion = (Emotion)getItem(position);
	    	// Rows with an empty image URL clear the image a recycled view still shows.
	    	if (!StringUtil.isEmptyOrNull(emotion.getImageUrl())) {
	    		// GIF emotions show a static thumbnail URL in the plain image view, and the GIF
	    		// view is always hidden for loaded rows.
	    		if (emotion.isGif()) {
	    			holder.imageView.setImageUrl(Global.getInstance().getGifThumbUrl(emotion.getImageUrl()));
	    		} else {
	    			holder.imageView.setImageUrl(Global.getInstance().getImageUrl(emotion.getImageUrl()));
	    		}
	    		holder.imageView.setVisibility(View.VISIBLE);
	    		holder.gifImageView.setVisibility(View.GONE);
	    	} else {
	    		holder.imageView.setImageDrawable(null);
	    	}

	        return convertView;
	    }
	} 
	
	private class ItemHolder {
		private CacheableImageView imageView;
		private CacheableGifImageView gifImageView;
	}
	
}
