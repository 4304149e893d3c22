/*
 * Shows one emotion pack: its banner, names, intro, like and dislike counts, and a grid of its
 * emotions. The pack comes from the intent if one is passed; otherwise a numeric id is used.
 * GetEmotionDetailTask then fetches the details. The intent's pack fills the header at once, and
 * the task result replaces it, builds the grid and decides whether the bottom action button is
 * enabled. Like and dislike clicks go through LikeEmotionTask, whose listener redraws both counts
 * and icons from the reply and records the vote in Global. The action button saves the pack to
 * favorites or opens MakeEmotionPhotoActivity, and VIP packs also require login and VIP status.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.FavoriteManager;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.CacheableGifImageView;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.EmotionBox;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.controls.ProgressBox;
import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.tasks.GetEmotionDetailTask;
import com.talvitia.ycy.tasks.LikeEmotionTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.utils.ShareUtil;
import com.talvitia.ycy.vo.EmotionDetailVO;

import java.io.File;
import java.util.List;

public class EmotionDetailActivity extends Activity {

	private TextView titleText;
	private CacheableImageView bannerImage;
	private TextView nameText;
	private TextView introText;
	private GridView emotionGrid;
	private View zanLayout;
	private View caiLayout;
	private ImageView zanImage;
	private ImageView caiImage;
	private TextView zanText;
	private TextView caiText;
	private TextView downText;
	private ProgressBox progressBox;
	
	/**
	 * Current pack. It is null until the intent or the detail task supplies one, and the task
	 * result replaces it wholesale.
	 */
	private EmotionPack pack;
	/**
	 * Id used for the fetch only when no pack object arrived; it stays 0 if the extra is missing
	 * or empty.
	 */
	private int packId;
	/**
	 * Set only when the detail task returns a non-empty list, so it stays null otherwise; grid
	 * clicks and makeEmotionPhoto both index into it.
	 */
	private List<Emotion> emotions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emotion_detail);
		View backView=findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				finish();
			}
		});

		titleText=(TextView)findViewById(R.id.titleText);
		bannerImage=(CacheableImageView)findViewById(R.id.bannerImage);
		nameText=(TextView)findViewById(R.id.nameText);
		introText=(TextView)findViewById(R.id.introText);
		downText=(TextView)findViewById(R.id.downText);
		emotionGrid=(GridView)findViewById(R.id.emotionGrid);
		emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter was built from, so grid cells and
				// emotions line up.
				Emotion emotion = emotions.get(position);

				EmotionBox emtBox = new EmotionBox(EmotionDetailActivity.this);
				emtBox.setOnActionListener(new EmotionBox.OnActionListener() {
					@Override
					public void onAction(String kind, String imageUrl, File imageFile, int buttonIndex) {
						if ("wechat".equals(kind) || "qqfriend".equals(kind)) {
							// The share payload is the prefix plus the raw URL, e.g. "a.gif"
							// becomes "emotion_a.gif".
							String shareData = "emotion_"+imageUrl;
							ShareUtil.shareEmotion(EmotionDetailActivity.this, kind, shareData, imageFile.getPath(), null);
						} else if ("favorite".equals(kind)) {
							// Opens favorites only when buttonIndex is 0.
							if (0 == buttonIndex) goMyFavorites();
						}
					}
				});
				emtBox.show(emotion.getImageUrl());
			}
		});

		// Stays disabled until the detail result decides; the setup below attaches a click
		// listener but does not enable the button.
		downText.setEnabled(false);

		zanLayout=findViewById(R.id.zanLayout);
		zanLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				doLike(1);
			}
		});
		caiLayout=findViewById(R.id.caiLayout);
		caiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doLike(-1);
			}
		});
		zanImage=(ImageView)findViewById(R.id.zanImage);
		caiImage=(ImageView)findViewById(R.id.caiImage);
		zanText=(TextView)findViewById(R.id.zanText);
		caiText=(TextView)findViewById(R.id.caiText);

		progressBox=new ProgressBox(this);
		progressBox.show("读取数据...");
		
		// A saved bundle takes priority over the intent, so a recreated activity keeps the values
		// written by onSaveInstanceState.
		if (savedInstanceState != null) {
			pack = (EmotionPack)savedInstanceState.get("pack");
			packId = savedInstanceState.getInt("emotionid");
		} else {
			pack=(EmotionPack)getIntent().getExtras().get("pack");
			String eid=getIntent().getExtras().getString("emotionid");
			if(!StringUtil.isEmptyOrNull(eid))packId=Integer.parseInt(eid);
		}
		if (null != pack) {
			if(!StringUtil.isEmptyOrNull(pack.getBannerUrl()))bannerImage.setImageUrl(Global.getInstance().getImageUrl(pack.getBannerUrl()));
			titleText.setText(pack.getName());
			nameText.setText(pack.getName2());
			introText.setText(pack.getIntro());
			zanText.setText(""+pack.getZanCount());
			caiText.setText(""+pack.getCaiCount());

			// A vote already recorded in Global disables that side, so the same vote can't be sent
			// twice from here.
			if (Global.getInstance().emotionIsZan(pack.getId())) {
				zanImage.setImageResource(R.drawable.zan_dian);
				zanLayout.setEnabled(false);
			} else {
				zanImage.setImageResource(R.drawable.zan_weidian);
			}
			if (Global.getInstance().emotionIsCai(pack.getId())) {
				caiImage.setImageResource(R.drawable.cai_dian);
				caiLayout.setEnabled(false);
			} else {
				caiImage.setImageResource(R.drawable.cai_weidian);
			}
			updateDownText();
			downText.setOnClickListener(downClickListener);
			
	    	// Both branches start the same task and listener; only the source of the id differs.
	    	GetEmotionDetailTask task=new GetEmotionDetailTask();
			task.setTaskListener(getEmotionDetailListener);
			task.execute(pack.getId(),0);
		} else {
			GetEmotionDetailTask task=new GetEmotionDetailTask();
			task.setTaskListener(getEmotionDetailListener);
			task.execute(packId, 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// pack may be null here; both keys are read back in onCreate and onRestoreInstanceState.
		outState.putSerializable("pack", pack);
		outState.putInt("emotionid", packId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate and reads the same bundle again, so the fields get the same
		// values.
		pack = (EmotionPack)savedInstanceState.get("pack");
		packId = savedInstanceState.getInt("emotionid");
	}

	/**
	 * Sets a label only for custom or VIP packs, with custom taking precedence; other packs keep
	 * the layout's text. It is called whenever pack is set.
	 */
	private void updateDownText() {
		if (pack.getIsCustom() == 1) {
			downText.setText("变身");
		} else if (pack.getIsVIP() == 1) {
			downText.setText("VIP收藏");
		}
	}
	
	/**
	 * like is 1 for zan and -1 for cai. Nothing is sent without a pack or when that vote is
	 * already stored; otherwise both buttons are disabled until likeEmotionListener re-enables
	 * them.
	 */
	private void doLike(int like) {
		if (pack != null
				&& !(like==1&&Global.getInstance().emotionIsZan(pack.getId()))
				&& !(like==-1&&Global.getInstance().emotionIsCai(pack.getId()))) {
			zanLayout.setEnabled(false);
			caiLayout.setEnabled(false);
			LikeEmotionTask task = new LikeEmotionTask();
			task.setTaskListener(likeEmotionListener);
			task.execute(pack.getId(), like);
		}
	}
	
	/**
	 * Non-VIP packs act directly, while VIP packs require login and then VIP status. Wherever the
	 * action is allowed, custom packs open the photo maker and others are saved to favorites.
	 */
	private View.OnClickListener downClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (pack.getIsVIP() == 0) {
				if (pack.getIsCustom() == 0) {
					downEmotionPack();
				} else {
					makeEmotionPhoto();
				}
			} else {
				if (UserContext.getInstance().isLogged()) {
					if (UserContext.getInstance().isVip()) {
						if (pack.getIsCustom() == 0) {
							downEmotionPack();
						} else {
							makeEmotionPhoto();
						}
					} else {
						DialogBox.show(EmotionDetailActivity.this, "温馨提示", "升级为VIP会员后可使用该表情，", new String[]{"取消", "立即升级"}, new DialogBox.OnClickListener() {
							@Override
							public void onClick(View v, int buttonIndex) {
								// Index 1 is the second button, the upgrade choice.
								if (buttonIndex == 1) {
									upgrade();
								}
							}
						});
					}
				} else {
					DialogBox.show(EmotionDetailActivity.this, "请先登录", new String[]{"取消", "去登录"}, new DialogBox.OnClickListener() {
						@Override
						public void onClick(View v, int buttonIndex) {
							// Only the second button starts login.
							if (buttonIndex != 1) return;
							Intent intn = new Intent();
							intn.setClass(EmotionDetailActivity.this, LoginActivity.class);
							EmotionDetailActivity.this.startActivityForResult(intn, 101);
						}
					});
				}
			}
		}
	};
	
	private TaskListener likeEmotionListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			// state 0 means the call completed and errCode 0 means the server accepted it. Any
			// other outcome shows a message and re-enables both buttons.
			if(result.state==0){
				if(result.getErrCode()==0){
					// data carries the vote the server applied, and ZanCount and CaiCount are the
					// new totals.
					int like = (Integer)result.data;
					int zanCount = result.getInt("ZanCount");
					int caiCount = result.getInt("CaiCount");
					Global.getInstance().addEmotionLike(pack.getId(), like);

					zanText.setText(""+zanCount);
					caiText.setText(""+caiCount);

					// After a zan, cai is re-enabled and zanLayout stays disabled from doLike; a
					// cai does the reverse. E.g. like=1 with totals 5 and 2 shows 5 and 2, the
					// filled zan icon and an active cai button.
					if (like == 1) {
						zanImage.setImageResource(R.drawable.zan_dian);
						caiImage.setImageResource(R.drawable.cai_weidian);
						caiLayout.setEnabled(true);
					} else if (like == -1) {
						caiImage.setImageResource(R.drawable.cai_dian);
						zanImage.setImageResource(R.drawable.zan_weidian);
						zanLayout.setEnabled(true);
					} else {
						zanLayout.setEnabled(true);
						caiLayout.setEnabled(true);
					}
				} else {
					MessageBox.show(EmotionDetailActivity.this, result.getErrMsg());
					zanLayout.setEnabled(true);
					caiLayout.setEnabled(true);
				}
			} else {
				MessageBox.show(EmotionDetailActivity.this, "访问异常，请重试");
				zanLayout.setEnabled(true);
				caiLayout.setEnabled(true);
			}
		}
	};

	/**
	 * Always dismisses the progress box first. A returned pack replaces the intent's pack and
	 * redraws the header, and a non-empty list builds the grid. On failure the header stays as
	 * drawn and the button stays disabled.
	 */
	private TaskListener getEmotionDetailListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			progressBox.dismiss();
			if(result.state==0){
				if(result.getErrCode()==0){
					EmotionDetailVO vo = (EmotionDetailVO)result.data;
					if (vo.getPack() != null) {
						pack = vo.getPack();
						// Same header and vote-state drawing as in onCreate, now from the server's
						// copy of the pack.
						if(!StringUtil.isEmptyOrNull(pack.getBannerUrl()))bannerImage.setImageUrl(Global.getInstance().getImageUrl(pack.getBannerUrl()));
						updateDownText();
						downText.setOnClickListener(downClickListener);
						titleText.setText(pack.getName());
						nameText.setText(pack.getName2());
						introText.setText(pack.getIntro());
						zanText.setText(""+pack.getZanCount());
						caiText.setText(""+pack.getCaiCount());
						if (Global.getInstance().emotionIsZan(pack.getId())) {
							zanImage.setImageResource(R.drawable.zan_dian);
							zanLayout.setEnabled(false);
						} else {
							zanImage.setImageResource(R.drawable.zan_weidian);
						}
						if (Global.getInstance().emotionIsCai(pack.getId())) {
							caiImage.setImageResource(R.drawable.cai_dian);
							caiLayout.setEnabled(false);
						} else {
							caiImage.setImageResource(R.drawable.cai_weidian);
						}
					}
					if (vo.getEmotions() != null && vo.getEmotions().size() > 0) {
						emotions = vo.getEmotions();
						EmotionGridAdapter adapter = new EmotionGridAdapter(EmotionDetailActivity.this, emotions);
						emotionGrid.setAdapter(adapter);
					}

					// Custom packs are never looked up in favorites, so their button is enabled
					// here once they have emotions to make. For other packs, the button stays
					// disabled once the pack is already saved. Without a pack it stays disabled.
					if (pack == null) return;
					// down becomes true only for a non-custom pack already found in favorites.
					boolean down = false;
					if (pack.getIsCustom() == 0) {
						down = FavoriteManager.getInstance().checkFavorite(pack);
					}
					if (down) {
						downText.setText("已收藏");
						downText.setTextColor(getResources().getColor(R.color.button_gray));
					} else {
						downText.setEnabled(pack.getIsCustom() == 0 || emotions != null);
					}
				}
			}
		}
	};
	
	private void upgrade(){
		Intent intn = new Intent();
		intn.setClass(this, UpgradeVipActivity.class);
		startActivityForResult(intn, 103);
	}

	private void goMyFavorites() {
		Intent intn = new Intent();
		intn.setClass(this, MyFavoritesActivity.class);
		startActivity(intn);
	}

	/**
	 * Saves the pack and switches the button to its saved state at once, so it can't be saved
	 * twice from this screen; the dialog's first button opens favorites.
	 */
	private void downEmotionPack() {
		downText.setEnabled(false);
		FavoriteManager.getInstance().saveEmotionPack(pack);
		downText.setText("已收藏");
		downText.setTextColor(getResources().getColor(R.color.button_gray));
		DialogBox.show(this, "表情包已收藏，请到“我的收藏”中查看", new String[]{"去看看", "确定"}, new DialogBox.OnClickListener() {
			@Override
			public void onClick(View v, int buttonIndex) {
				if (buttonIndex == 0) {
					goMyFavorites();
				}
			}
		});
	}

	private void makeEmotionPhoto() {
		Intent intn = new Intent();
		intn.setClass(this, MakeEmotionPhotoActivity.class);
		intn.putExtra("pack", pack);
		// The list is copied into an array for the intent extra. emotions is non-null here because
		// a custom pack's button is enabled only once a list has arrived.
		Emotion[] emotionArr = new Emotion[emotions.size()];
		emotions.toArray(emotionArr);
		intn.putExtra("emotions", emotionArr);
		startActivityForResult(intn, 109);
	}

	/**
	 * Grid adapter over the list given at construction; item ids are simply positions.
	 */
	private class EmotionGridAdapter extends BaseAdapter {

		private List<Emotion> itemList;
		private Context mContext;
		private LayoutInflater mInflater;

		public EmotionGridAdapter(Context context, List<Emotion> items) {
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
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView and keeps its two image views in an ItemHolder tag, so lookups
			// happen only when a cell is inflated.
			ItemHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_emotion_item2, null);
				holder = new ItemHolder();
				holder.imageView = (CacheableImageView) convertView.findViewById(R.id.image);
				holder.gifImageView = (CacheableGifImageView) convertView.findViewById(R.id.gifImage);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			Emotion emotion = (Emotion) getItem(position);
			// Entries with no URL clear the recycled cell's previous image. GIF entries show a
			// thumbnail URL in the static view, and the GIF view is hidden.
			if (!StringUtil.isEmptyOrNull(emotion.getImageUrl())) {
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

	/**
	 * View holder stored as the tag of each grid cell.
	 */
	private class ItemHolder {
		private CacheableImageView imageView;
		private CacheableGifImageView gifImageView;
	}

}
