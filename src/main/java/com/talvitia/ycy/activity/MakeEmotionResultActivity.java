/*
 * Shows the emotions made from one photo for a pack, lets the user pick some to save, and lets
 * them share a finished one. The pack, emotion array, image id, head rect, photo file and local
 * flag come from the saved state or the intent. Every emotion with a second image URL is queued
 * and given a CustomEmotion slot, and the slots are shown four per pager page. In remote mode one
 * task runs at a time, and each result starts the next from the shared queue; in local mode all
 * tasks go at once to a two-thread pool. The save button stays disabled until making succeeds;
 * saving then uploads the ids or files of checked slots.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.http.HttpUploadItem;
import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.EmotionBox;
import com.talvitia.ycy.controls.EmotionsPage;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.controls.OnClickListener2;
import com.talvitia.ycy.domain.CustomEmotion;
import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.tasks.MakeEmotionLocalTask;
import com.talvitia.ycy.tasks.MakeEmotionTask;
import com.talvitia.ycy.tasks.SaveCustomEmotionTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.tasks.TaskListener2;
import com.talvitia.ycy.utils.FileUtil;
import com.talvitia.ycy.utils.ListUtil;
import com.talvitia.ycy.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MakeEmotionResultActivity extends Activity {

	private EmotionPack pack;
	private Parcelable[] parcels;
	private Emotion[] emotions;
	private int imageId;
	private String headRect;
	private String photoFile;
	private boolean uselocal;
	private ViewPager viewPager;
	private LinearLayout dotGroup;
	private List<EmotionsPage> pageViews;
	private List<CustomEmotion> custEmotions;
	private MyAdapter pageAdapter;
	private int currentPosition = 0;
	private View saveLayout;
	private ScheduledExecutorService executorPool;
	private LinkedList<Emotion> queue;
	private int index = 0;

	private TaskListener saveCustomEmotionListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			// A state of 0 with an error code of 0 shows the success text, a nonzero error code
			// shows the server's message, and any other state shows a generic retry text.
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					MessageBox.show(MakeEmotionResultActivity.this, "保存成功，在我的表情中可以查看您的定制表情");
				} else {
					MessageBox.show(MakeEmotionResultActivity.this, result.getErrMsg());
				}
			} else {
				MessageBox.show(MakeEmotionResultActivity.this, "访问异常，请重试");
			}
			// Re-enables save on every outcome, undoing the disable done just before the save task
			// started.
			saveLayout.setEnabled(true);
		}
	};

	private TaskListener makeEmotionListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0) {
				if (result.getErrCode() == 0) {

					// The task hands back the slot index it was given as its first argument, so
					// the result lands in the slot it was made for.
					int index = (Integer) result.data;

					CustomEmotion ce = custEmotions.get(index);
					ce.setImageId(result.getInt("ImageId"));
					ce.setImageUrl(result.getString("ImageUrl"));

					// each page holds four emotions
					pageViews.get(index / 4).makeComplete(ce, index % 4);
				}
			}
			// The next task starts whether or not this one succeeded, so a failed slot stays empty
			// while the chain goes on. Save is enabled only once the queue is empty.
			if (queue.size() > 0) {
				// This is the field index; the local index declared above is scoped to the if
				// block.
				index = index + 1;
				makeEmotion(index);
			} else {
				saveLayout.setEnabled(true);
			}
		}
	};

	private TaskListener2 makeEmotionLocalListener = new TaskListener2() {
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0) {
				if (result.getErrCode() == 0) {

					int index = (Integer) result.data;

					CustomEmotion ce = custEmotions.get(index);
					ce.setImageUrl(result.getString("EmotionPath"));

					pageViews.get(index / 4).makeComplete(ce, index % 4);

					// In local mode, save becomes usable as soon as any one slot finishes
					// successfully.
					saveLayout.setEnabled(true);
				}
			}
		}

		@Override
		public void onProgress(int total, int progress, int index) {
			// Progress is routed to the same page and position that makeComplete later fills.
			pageViews.get(index / 4).updateProgress(index % 4, total, progress);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_make_emotion_result);

		// Saved state takes priority over the intent; both use the keys written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			pack = (EmotionPack) savedInstanceState.get("pack");
			parcels = savedInstanceState.getParcelableArray("emotions");
			imageId = savedInstanceState.getInt("imageid");
			headRect = savedInstanceState.getString("headrect");
			photoFile = savedInstanceState.getString("photofile");
			uselocal = savedInstanceState.getBoolean("uselocal");
		} else {
			pack = (EmotionPack) getIntent().getExtras().get("pack");
			parcels = (Parcelable[]) getIntent().getExtras().get("emotions");
			imageId = getIntent().getExtras().getInt("imageid");
			headRect = getIntent().getExtras().getString("headrect");
			photoFile = getIntent().getExtras().getString("photofile");
			uselocal = getIntent().getExtras().getBoolean("uselocal");
		}

		// The Parcelable array cannot be cast as a whole, so each element is cast into a typed
		// array.
		emotions = new Emotion[parcels.length];

		for (int i = 0; i < emotions.length; i++) {
			emotions[i] = (Emotion) parcels[i];
		}

		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(pack.getName());

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		dotGroup = (LinearLayout) findViewById(R.id.dotGroup);

		saveLayout = findViewById(R.id.saveLayout);
		saveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UserContext.getInstance().isLogged()) {
					MessageBox.show(MakeEmotionResultActivity.this, "登录后才能保存哦");
				} else {
					ArrayList<String> idlist = new ArrayList<String>();
					ArrayList<HttpUploadItem> btlist = new ArrayList<HttpUploadItem>();
					// Local mode uploads the bytes of each checked slot that has a file path;
					// remote mode sends the server image ids of checked slots. Both stop with a
					// prompt if nothing qualifies.
					if (uselocal) {
						for (int i = 0; i < custEmotions.size(); i++) {
							if (custEmotions.get(i).getChecked() == 1) {
								String imagePath = custEmotions.get(i).getImageUrl();
								if (!StringUtil.isEmptyOrNull(imagePath)) {
									// upload the locally made image file
									HttpUploadItem item = new HttpUploadItem();
									item.setFileData(FileUtil.getData(imagePath));
									item.setFilename(new File(imagePath).getName());
									btlist.add(item);
								}
							}
						}
						if (btlist.size() == 0) {
							MessageBox.show(MakeEmotionResultActivity.this, "请至少选择一个表情");
							return;
						}
					} else {
						for (int i = 0; i < custEmotions.size(); i++) {
							if (custEmotions.get(i).getChecked() == 1) {
								idlist.add("" + custEmotions.get(i).getImageId());
							}
						}
						if (idlist.size() == 0) {
							MessageBox.show(MakeEmotionResultActivity.this, "请至少选择一个表情");
							return;
						}
					}

					saveLayout.setEnabled(false);
					SaveCustomEmotionTask task = new SaveCustomEmotionTask();
					task.setTaskListener(saveCustomEmotionListener);
					// In local mode idlist is empty and joins to an empty string; in remote mode
					// btlist is empty.
					task.execute(pack.getId() + "", StringUtil.join(idlist, ","), btlist);
				}
			}
		});
		// Kept disabled until a make listener reports completion.
		saveLayout.setEnabled(false);

		custEmotions = new ArrayList<CustomEmotion>();
		pageViews = new ArrayList<EmotionsPage>();

		queue = new LinkedList<Emotion>();
		for (int i = 0; i < emotions.length; i++) {
			// Only emotions with a non-empty second image URL are made. push adds at the head and
			// pop takes from the head, so slot 0 holds the last qualifying emotion in the array.
			if (!StringUtil.isEmptyOrNull(emotions[i].getImageUrl2()))
				queue.push(emotions[i]);
		}

		int customCount = queue.size();
		for (int i = 0; i < customCount; i++) {
			custEmotions.add(new CustomEmotion());
		}

		// Rounds up to whole pages of four: 5 slots give 4/4+1 = 2 pages and 4 give 1. Because
		// integer division truncates toward zero, 0 slots also give 1.
		int page = (custEmotions.size() - 1) / 4 + 1;
		for (int i = 0; i < page; i++) {
			EmotionsPage ep = new EmotionsPage(this);
			pageViews.add(ep);
			// The layout must already hold at least as many dot children as there are pages.
			dotGroup.getChildAt(i).setVisibility(View.VISIBLE);
			// The adapter is replaced on each pass. getCount reads pageViews live, so the adapter
			// set last covers every page.
			pageAdapter = new MyAdapter();
			viewPager.setAdapter(pageAdapter);
			viewPager.setCurrentItem(0);
			currentPosition = 0;
		}

		index = 0;
		if (uselocal) {
			// A pool of two lets at most two local tasks run at once. The loop pops the whole
			// queue here, so none is left for listener chaining.
			executorPool = Executors.newScheduledThreadPool(2);
			while (queue.size() > 0) {
				makeEmotion(index);
				index++;
			}
		} else {
			// Remote mode starts only the first task; makeEmotionListener sends the rest one by
			// one.
			makeEmotion(index);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("pack", pack);
		outState.putParcelableArray("emotions", parcels);
		outState.putInt("imageid", imageId);
		outState.putString("headrect", headRect);
		outState.putString("photofile", photoFile);
		outState.putBoolean("uselocal", uselocal);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the same keys again after onCreate, with the same values.
		pack = (EmotionPack) savedInstanceState.get("pack");
		parcels = savedInstanceState.getParcelableArray("emotions");
		imageId = savedInstanceState.getInt("imageid");
		headRect = savedInstanceState.getString("headrect");
		photoFile = savedInstanceState.getString("photofile");
		uselocal = savedInstanceState.getBoolean("uselocal");
	}

	@Override
	protected void onDestroy() {
		// The tasks already given to the local pool still run; its threads end after them.
		if (executorPool != null) {
			executorPool.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * index is the slot number the result is written back to; the emotion is taken from the head
	 * of the shared queue.
	 */
	private void makeEmotion(int index) {
		if (queue.size() > 0) {
			Emotion em = queue.pop();
			if (em != null) {
				if (uselocal) {
					MakeEmotionLocalTask task = new MakeEmotionLocalTask();
					task.setTaskListener2(makeEmotionLocalListener);
					task.executeOnExecutor(executorPool, index, photoFile, headRect, em);
				} else {
					MakeEmotionTask task = new MakeEmotionTask();
					task.setTaskListener(makeEmotionListener);
					task.execute(index, imageId, pack.getId(), headRect, em);
				}
			}
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Moves the focused dot from the previously selected page to the new one.
			dotGroup.getChildAt(currentPosition).setBackgroundResource(R.drawable.dot_normal);
			dotGroup.getChildAt(position).setBackgroundResource(R.drawable.dot_focused);
			currentPosition = position;
		}
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			EmotionsPage page = pageViews.get(position);
			page.setOnClickListener2(emotionClickListener);

			// The slot list is split into chunks of four on every call, so chunk position matches
			// the index/4 page used by the listeners.
			List<List<CustomEmotion>> list = ListUtil.split(custEmotions, 4);
			page.setEmotions(list.get(position));

			((ViewPager) container).addView(page);
			return page;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			EmotionsPage page = (EmotionsPage) object;
			((ViewPager) container).removeView(page);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Each page object is its own view.
			return view == o;
		}

		@Override
		public void restoreState(Parcelable d, ClassLoader classLoader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state of its own.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	private OnClickListener2<CustomEmotion> emotionClickListener = new OnClickListener2<CustomEmotion>() {

		@Override
		public void onClick(View v, CustomEmotion entity) {
			// A positive image id marks a server-made emotion, which is shared only once its image
			// is in the local cache. Otherwise a non-empty image URL is the local file path. A
			// slot with neither does nothing.
			if (entity.getImageId() > 0) {
				String imageUrl = Global.getInstance().getImageUrl(entity.getImageUrl());
				File cachedFile = ImageCache.getInstance().getCachedImage(imageUrl);
				if (cachedFile != null) {
					Bitmap bmp = BitmapUtil.getBitmapFromFile(cachedFile.getPath());
					doShare(entity,bmp, cachedFile.getPath());
				} else {
					MessageBox.show(MakeEmotionResultActivity.this, "图片下载中，请稍后分享。");
				}
			}else if(!StringUtil.isEmptyOrNull(entity.getImageUrl())){
				Bitmap bmp= BitmapUtil.getBitmapFromFile(entity.getImageUrl());
				doShare(entity,bmp,entity.getImageUrl());
			}
		}
	};
	
	private void doShare(CustomEmotion ce,Bitmap bitmap,String imagePath){
		EmotionBox emtBox = new EmotionBox(this,1);
		emtBox.setOnActionListener(new EmotionBox.OnActionListener() {
			@Override
			public void onAction(String kind, String emotionUrl, File emotionFile, int buttonIndex) {
				// Only the two chat kinds share the file the box supplies; a favorite action opens
				// the favorites screen only when button 0 was pressed.
				if ("wechat".equals(kind) || "qqfriend".equals(kind)) {
					String shareData = "customemotion";
					ShareUtil.shareEmotion(MakeEmotionResultActivity.this, kind, shareData, emotionFile.getPath(), null);
				} else if ("favorite".equals(kind)) {
					if (buttonIndex == 0) {
						goMyFavorites();
					}
				}
			}
		});
		emtBox.showLocal(imagePath);
	}

	private void goMyFavorites() {
		Intent intn = new Intent();
		intn.setClass(MakeEmotionResultActivity.this, MyFavoritesActivity.class);
		startActivity(intn);
	}

}
