/*
 * Orders a hand-drawn piece from a photo the user chooses: shows the item's title and banner, a
 * horizontal strip of candidate images, a remark box and payment-mode buttons. Candidates come
 * from the "image" extra or from the album flow (request 111 opens the browser, and its result
 * goes through PhotoPreviewActivity as request 110). Each candidate is a CustomEmotion held in
 * emotionList and mapped to its view in emotionViewMap. The OK button finds the checked candidate
 * and submits at once for cash, or first loads the user's coin balance. submitOrder uploads the
 * chosen view's bitmap as PNG with the order fields, and the result either opens PayActivity
 * (request 106) or shows the success dialog.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvitia.http.HttpUploadItem;
import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.ChooseEmotionItemView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.CustomEmotion;
import com.talvitia.ycy.domain.Handdrawn;
import com.talvitia.ycy.domain.User;
import com.talvitia.ycy.domain.UserOrder;
import com.talvitia.ycy.tasks.GetUserInfoTask;
import com.talvitia.ycy.tasks.PostData;
import com.talvitia.ycy.tasks.SubmitOrderTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HanddrawnTakePhotoActivity extends Activity {

	private Handdrawn handdrawn;
	private String takeImage;
	
	private CacheableImageView bannerImage;
	private HorizontalScrollView scrollView;
	private LinearLayout emotionsLayout;
	private List<CustomEmotion> emotionList;	// 表情
	/**
	 * submitOrder reads the upload bitmap from the view mapped to selectedEmotion, so every
	 * candidate must be put here when its view is created.
	 */
	private HashMap<CustomEmotion, ChooseEmotionItemView> emotionViewMap;
	private EditText remarkEdit;	// 留言
	private RadioGroup modeGroup;
	private RadioButton mode1, mode2;
	private View okLayout;			// 确定
	
	/**
	 * Holds the album file, then the file returned by the preview screen.
	 */
	private File photoFile;
	/**
	 * Set on each OK click before any submit; submitOrder depends on it being non-null.
	 */
	private CustomEmotion selectedEmotion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handdrawn_take_photo);

		// Saved state is read first, so a recreated activity keeps the same item and image;
		// otherwise the intent must carry extras.
		if(savedInstanceState != null) {
			handdrawn = (Handdrawn) savedInstanceState.get("handdrawn");
			takeImage = savedInstanceState.getString("image");
		} else {
			handdrawn = (Handdrawn)getIntent().getExtras().get("handdrawn");
			takeImage = getIntent().getExtras().getString("image");
		}
		
		// 退出
		View v = findViewById(R.id.backView);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(handdrawn.getName());
		bannerImage = (CacheableImageView) findViewById(R.id.bannerImage);
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		emotionsLayout = (LinearLayout) findViewById(R.id.emotionsLayout);
		
        View albumLayout = findViewById(R.id.albumLayout);
        okLayout = findViewById(R.id.okLayout);
        
		if(!StringUtil.isEmptyOrNull(handdrawn.getBannerUrl()))
			bannerImage.setImageUrl(Global.getInstance().getImageUrl(handdrawn.getBannerUrl()));
		remarkEdit = (EditText)findViewById(R.id.remarkEdit);
		
		modeGroup = (RadioGroup) findViewById(R.id.modeGroup);
		mode1 = (RadioButton) findViewById(R.id.mode1);
		mode2 = (RadioButton) findViewById(R.id.mode2);
		
		// 1--付费模式，2--金币模式，3同时支持
		if(handdrawn.getBuyMode() == 1 || handdrawn.getBuyMode() == 3) {
			mode1.setVisibility(View.VISIBLE);
			mode1.setText("现金:￥"+handdrawn.getPrice());	
		}
		if(handdrawn.getBuyMode() == 2 || handdrawn.getBuyMode() == 3) {
			mode2.setVisibility(View.VISIBLE);
			mode2.setText("金币:"+handdrawn.getMoney());
		}
		// Cash is checked by default when both are shown; coins are checked only when cash is not
		// visible.
		if(mode1.getVisibility() == View.VISIBLE) {
			mode1.setChecked(true);
		} else if(mode2.getVisibility() == View.VISIBLE) {
			mode2.setChecked(true);
		}
		
		
		albumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
		    	intent.setClass(HanddrawnTakePhotoActivity.this, ImageBrowserActivity.class);
		    	// Request 111 is handled in onActivityResult, which forwards the picked file to
		    	// the preview screen.
		    	startActivityForResult(intent, 111);
			}
		});
		okLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// 查找选中的表情
				selectedEmotion = null;
				// The first checked candidate wins; the choose listener unchecks the others when
				// one is picked.
				for(CustomEmotion ce : emotionList) {
					if(ce.getChecked() == 1) {
						selectedEmotion = ce;
						break;
					}
				}
				
				// 有表情才可提交
				if(selectedEmotion == null) {
					MessageBox.show(HanddrawnTakePhotoActivity.this, "请选择一个表情。");
				} else {
					// Disabled to block double submits; every completion path in the two listeners
					// enables it again, but with neither mode button checked it stays off.
					okLayout.setEnabled(false);
					// Cash submits at the price directly; coins go through the balance check in
					// getUserInfoListener first.
					if(mode1.isChecked()) {
						submitOrder(1, handdrawn.getPrice());
					} else if(mode2.isChecked()) {
						// 先获取用户信息
						GetUserInfoTask task = new GetUserInfoTask();
						task.setTaskListener(getUserInfoListener);
						task.execute();
					}
				}
			}
		});
		
		emotionList = new ArrayList<CustomEmotion>();
		emotionViewMap = new HashMap<CustomEmotion, ChooseEmotionItemView>();

		// 参数是拍照的图片，显示到表情列表中
		if(!StringUtil.isEmptyOrNull(takeImage)) {
			// The image passed in is preselected, so OK works without the user touching the strip.
			CustomEmotion ce = new CustomEmotion();
			ce.setImageUrl(takeImage);
			ce.setChecked(1);	// 设为选中
			
			emotionList.add(ce);
			showImage();
		}
		
	}
	
	// store && restore
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both values are saved, but the restore callback reads back only handdrawn, because
		// onCreate already reads both from the bundle.
		outState.putSerializable("handdrawn", handdrawn);	// 储存
		outState.putString("image", takeImage);
		super.onSaveInstanceState(outState);
	}

	@Override	// 恢复
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		handdrawn = (Handdrawn) savedInstanceState.get("handdrawn");
	}	
	
	// 显示图片
	private void showImage() {
		
		// A 10px spacer goes before every entry except the first; three entries give view, spacer,
		// view, spacer, view.
		for(int i=0; i<emotionList.size(); i++) {
			
			if(i > 0) {
				View view = new View(this);
				this.emotionsLayout.addView(view, new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT));
			}
			
			CustomEmotion ce = emotionList.get(i);
			ChooseEmotionItemView view = new ChooseEmotionItemView(this);
			
			view.setOnChooseListener(emotionChooseListener);
			view.setEmotion(ce);
			emotionsLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			emotionViewMap.put(ce, view);
		}
	}
	
	/*
	 * 表情选择监听器
	 */
	private ChooseEmotionItemView.OnChooseListener emotionChooseListener = new ChooseEmotionItemView.OnChooseListener() {
		@Override
		public void OnChecked(CustomEmotion ce) {
			
			// Compares by reference and unchecks every other model and view, leaving the chosen
			// one's checked state to its own view.
			for(CustomEmotion key : emotionViewMap.keySet()) {
				if(key != ce) {
					key.setChecked(0);
					emotionViewMap.get(key).setChecked(false);
				}
			}
		}
	};
	
	
	private TaskListener getUserInfoListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			
			if(result.state == 0 && result.getErrCode() == 0) {
				User user = (User)result.data;
				// 判断金币够不
				if(user.getMoney() < handdrawn.getMoney()) {
					MessageBox.show(HanddrawnTakePhotoActivity.this, "金币余额不足。");
					okLayout.setEnabled(true);
				} else {
					submitOrder(2, handdrawn.getMoney());
				}
				
			} else {
				MessageBox.show(HanddrawnTakePhotoActivity.this, "访问异常，请重试");
				okLayout.setEnabled(true);
			}
		}
	};
	
	/**
	 * 提交订单
	 * @param buyMode 1--现金模式，2--金币模式
	 * @param amount 支付金额
	 */
	private void submitOrder(int buyMode, float amount) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("body", "[手绘]"+handdrawn.getName());
		params.put("remark", remarkEdit.getText().toString());
		// Numbers are sent as strings; a float amount of 80 becomes "80.0".
		params.put("buymode", buyMode+"");
		params.put("amount", amount+"");
		
		params.put("type", "1");
		params.put("linkid", handdrawn.getId()+"");
		
		// Uploads the bitmap held by the chosen view rather than reading the file path; PNG is
		// lossless, so the quality argument has no effect.
		Bitmap bmp = emotionViewMap.get(selectedEmotion).getBitmap();
		ByteArrayOutputStream output = new ByteArrayOutputStream();		
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);	// 质量取100
		
		HttpUploadItem item = new HttpUploadItem();
		item.setFileData(output.toByteArray());
		item.setFileExt(".png");
		
		PostData postData = new PostData(params, item);
		SubmitOrderTask task = new SubmitOrderTask();
		task.setTaskListener(submitOrderListener);
		task.execute(postData);		
	}	
	
	private TaskListener submitOrderListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			
			if(result.state == 0 && result.getErrCode() == 0) {
				
				UserOrder order = (UserOrder) result.data;
				// 支付方式: 1--现金模式，2--金币模式，3同时支持
				if(order.getBuyMode() == 1) {
					Intent intn = new Intent();
					intn.setClass(HanddrawnTakePhotoActivity.this, PayActivity.class);
					intn.putExtra("order", order);
					startActivityForResult(intn, 106);
					
				} else if(order.getBuyMode() == 2) {
					
					if(order.getState() == 1) {
						// 已支付（或金币支付自动支付成功）
						handleSubmitSuccess();
					}
				}
				
			} else {
				MessageBox.show(HanddrawnTakePhotoActivity.this, "提交订单失败，请稍后重试。");
			}
			
			// Re-enabled on every outcome, including after PayActivity has been launched.
			okLayout.setEnabled(true);
		}
	};	
	
	// 处理提交成功事宜
	private void handleSubmitSuccess() {
		MessageBox.show(HanddrawnTakePhotoActivity.this, "温馨提示", "您定制的手绘作品需要"+handdrawn.getDrawTime()+"，完成后将发到“我的美漫秀”内的“手绘”里，您可以在“我的消息”查看进度。", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_OK goes back to the caller only after the user closes the dialog.
				HanddrawnTakePhotoActivity.this.setResult(RESULT_OK);
				HanddrawnTakePhotoActivity.this.finish();
			}
		});		
	}
	
	/**
     * 当从支付、拍照、相册图片返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// A successful payment leads to the same dialog as a paid coin order; any other result
    	// code leaves the screen as it is.
    	if(requestCode == 106) {
    		if(resultCode == RESULT_OK) {
    			
    			handleSubmitSuccess();
    		}
    		
    	}  else if(requestCode == 110) {
    		
    		if(resultCode == RESULT_OK) {
    			// The new photo is put at the front: [A, B] becomes [new, A, B], and every older
    			// entry is unchecked so the new one is the only checked entry.
    			photoFile = (File) data.getExtras().get("photofile");
        		
    			CustomEmotion ce = new CustomEmotion();
    			ce.setImageUrl(photoFile.getPath());
    			ce.setChecked(1);	// 设为选中
    			
        		List<CustomEmotion> tmpList = new ArrayList<CustomEmotion>();
        		tmpList.add(ce);
        		tmpList.addAll(emotionList);
        		emotionList = tmpList;
        		
        		for(CustomEmotion key : emotionViewMap.keySet()) {
        			emotionViewMap.get(key).setChecked(false);
        			key.setChecked(0);
        		}
        		
        		// 已有表情时才加间隔
        		if(emotionViewMap.size()>0) {
        			View view = new View(this);
            		this.emotionsLayout.addView(view, 0, new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT));        			
        		}
        		
    			ChooseEmotionItemView view = new ChooseEmotionItemView(this);
        		view.setOnChooseListener(emotionChooseListener);
    			view.setEmotion(ce);
    			emotionsLayout.addView(view, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    			
    			emotionViewMap.put(ce, view);
    			// Scrolls back to the start so the new first entry is visible.
    			scrollView.smoothScrollTo(0, 0);
    		}
        	
    	} else if(requestCode == 111) {
    		if(resultCode == RESULT_OK) {
    			// The album returns a path under "image"; the preview screen's result comes back
    			// as request 110.
    			photoFile = new File(data.getExtras().getString("image"));
        		
        		Intent intn = new Intent();
        		intn.setClass(this, PhotoPreviewActivity.class);
        		intn.putExtra("photofile", photoFile);
        		startActivityForResult(intn, 110);
    		}
    	}
    	
    }
}
