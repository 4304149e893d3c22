/*
 * Drives the screen for ordering a customized item. The user picks an image from a horizontal
 * strip, which is drawn over a banner inside a rectangle, then picks a delivery address and pays
 * in cash or coins. onCreate loads the Customization from the saved state or the intent, seeds the
 * strip with favorites, and starts tasks for the user's contents and addresses; their listeners
 * build the strip and fill in the address. The OK button checks the selection. For coins it first
 * fetches the balance, then submitOrder uploads the chosen bitmap. Request codes 106, 110, 111 and
 * 117 link this screen to payment, photo preview, the album and the address editor.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvitia.http.HttpUploadItem;
import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.FavoriteManager;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.AddressSelect;
import com.talvitia.ycy.controls.CacheableGifImageView;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.ChooseEmotionItemView;
import com.talvitia.ycy.controls.ChooseEmotionItemView.OnChooseListener;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.AddressInfo;
import com.talvitia.ycy.domain.CustomEmotion;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.domain.Favorite;
import com.talvitia.ycy.domain.User;
import com.talvitia.ycy.domain.UserContent;
import com.talvitia.ycy.domain.UserOrder;
import com.talvitia.ycy.tasks.GetMyAddressesTask;
import com.talvitia.ycy.tasks.GetMyContentsTask;
import com.talvitia.ycy.tasks.GetUserInfoTask;
import com.talvitia.ycy.tasks.PostData;
import com.talvitia.ycy.tasks.SubmitOrderTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationTakePhotoActivity extends Activity {

	/**
	 * Set from the album result (111), then replaced by the file that the preview screen returns
	 * (110).
	 */
	private File photoFile;
	private CacheableImageView bannerImage;
	private CacheableImageView chooseImage;
	private CacheableGifImageView chooseImage2;
	/**
	 * Zero means the overlay rectangle has not been laid out yet; preview sets it once, to the
	 * window width divided by the banner bitmap width.
	 */
	private float bannerScale;
	private EditText remarkEdit;
	private HorizontalScrollView scrollView;
	/**
	 * Strip order: favorites first, then fetched contents appended, and each new album photo
	 * prepended.
	 */
	private List<CustomEmotion> emotionList;
	/**
	 * Lets the choose listener uncheck other views, and lets submitOrder read the bitmap of the
	 * selected entry.
	 */
	private HashMap<CustomEmotion, ChooseEmotionItemView> emotionViewMap;
	private LinearLayout emotionsLayout;
	private View okLayout;
	private CustomEmotion selectedEmotion;
	private TextView consigneeText;
	private TextView addressText;
	private RadioGroup modeGroup;
	private RadioButton mode1;
	private RadioButton mode2;
	private Customization custom;
	private TextView addrOpText;
	private List<AddressInfo> addressList;
	/**
	 * Position of selectAddress in addressList; it is passed to AddressSelect so the picker opens
	 * on the current choice.
	 */
	private int selectAddressIndex;
	private AddressInfo selectAddress;
	private View addressLayout;
	private TextView noAddressText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customization_take_photo);
		
		// After recreation, the customization comes from the bundle written in onSaveInstanceState
		// instead of the intent.
		if(savedInstanceState!=null)
		{
			custom = (Customization)savedInstanceState.get("customization");
		}
		else
		{
			custom = (Customization) this.getIntent().getExtras()
				.get("customization");
		}
		

		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(custom.getName());

		bannerImage = (CacheableImageView) findViewById(R.id.bannerImage);
		chooseImage = (CacheableImageView) findViewById(R.id.chooseImage);
		chooseImage2 = (CacheableGifImageView) findViewById(R.id.chooseImage2);
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		emotionsLayout = (LinearLayout) findViewById(R.id.emotionsLayout);
		View albumLayout = findViewById(R.id.albumLayout);
		okLayout = findViewById(R.id.okLayout);
		
		addressLayout = findViewById(R.id.addressLayout);
		noAddressText = (TextView)findViewById(R.id.noAddressText);
		consigneeText = (TextView)findViewById(R.id.consigneeText);
		addressText = (TextView)findViewById(R.id.addressText);
		addrOpText = (TextView)findViewById(R.id.addrOpText);
		// Stays hidden until the address task completes, which also sets the tag that the click
		// handler reads.
		addrOpText.setVisibility(View.GONE);
		addrOpText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tag 1 means the user has no addresses, so the editor opens under request 117;
				// tag 2 shows the picker over the loaded list.
				if((Integer)arg0.getTag()==1)
				{
					Intent intn = new Intent();
					intn.setClass(CustomizationTakePhotoActivity.this, EditAddressActivity.class);
					startActivityForResult(intn, 117);
				}
				else
				{
					AddressSelect addrSelect = new AddressSelect(CustomizationTakePhotoActivity.this);
					addrSelect.setOnSelectListener(new AddressSelect.OnSelectListener() {
						
						@Override
						public void onSelected(int selectedIndex) {
							selectAddressIndex = selectedIndex;
							selectAddress = addressList.get(selectAddressIndex);
							setAddressText(selectAddress);
						}
					});
					addrSelect.show("选择地址",addressList,selectAddressIndex);
				}
			}
		});

		if (!StringUtil.isEmptyOrNull(custom.getBannerUrl()))
			bannerImage.setImageUrl(Global.getInstance().getImageUrl(
					custom.getBannerUrl()));
		remarkEdit = (EditText) findViewById(R.id.remarkEdit);

		modeGroup = (RadioGroup) findViewById(R.id.modeGroup);
		mode1 = (RadioButton) findViewById(R.id.mode1);
		mode2 = (RadioButton) findViewById(R.id.mode2);

		// Buy mode 1 offers cash, 2 offers coins and 3 offers both; for 3, both buttons show and
		// the check below picks cash.
		if (custom.getBuyMode() == 1 || custom.getBuyMode() == 3) {
			mode1.setVisibility(View.VISIBLE);
			mode1.setText("现金:￥" + custom.getPrice());
		}

		if (custom.getBuyMode() == 2 || custom.getBuyMode() == 3) {
			mode2.setVisibility(View.VISIBLE);
			mode2.setText("金币:" + custom.getMoney());
		}

		// Cash is preselected when it is offered; coins only when cash is not.
		if (mode1.getVisibility() == View.VISIBLE) {
			mode1.setChecked(true);
		} else if (mode2.getVisibility() == View.VISIBLE) {
			mode2.setChecked(true);
		}

		// The album result (111) is sent on to the photo preview (110) before the photo joins the
		// strip.
		albumLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(CustomizationTakePhotoActivity.this,
						ImageBrowserActivity.class);
				startActivityForResult(intent, 111);
			}
		});

		okLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Reads the model's checked flag rather than the views; the first checked entry
				// wins.
				selectedEmotion = null;
				for (CustomEmotion ce : emotionList) {
					if (ce.getChecked() == 1) {
						selectedEmotion = ce;
						break;
					}
				}

				if (selectedEmotion == null) {
					MessageBox.show(CustomizationTakePhotoActivity.this,
							"请选择一个表情。");

				} 
				else if(selectAddress==null)
				{
					MessageBox.show(CustomizationTakePhotoActivity.this, "请选择收货地址");
				}
				else {

					// Disabled so the order cannot be sent twice; the user-info and submit
					// listeners enable it again.
					okLayout.setEnabled(false);
					if (mode1.isChecked()) {
						submitOrder(1, custom.getPrice());
					} else if (mode2.isChecked()) {

						// Coin payment checks the current balance first; getUserInfoListener then
						// calls submitOrder with type 2.
						GetUserInfoTask task = new GetUserInfoTask();
						task.setTaskListener(getUserInfoListener);
						task.execute();
					}
				}
			}
		});
		

		emotionList = new ArrayList<CustomEmotion>();
		emotionViewMap = new HashMap<CustomEmotion, ChooseEmotionItemView>();
		List<Favorite> favlist = FavoriteManager.getInstance().getFavorites();

		for (Favorite fav : favlist) {
			CustomEmotion ce = new CustomEmotion();
			// A positive id makes preview load the favorite by URL; album photos set no id.
			ce.setImageId(Integer.MAX_VALUE);
			ce.setImageUrl(fav.getImageUrl());
			emotionList.add(ce);
		}

		// The strip is built only when this task completes, so favorites also appear only then.
		GetMyContentsTask task = new GetMyContentsTask();
		task.setTaskListener(getMyContentsListener);
		task.execute(new Integer[] { 1 });
		
		// Runs on its own; until it succeeds selectAddress stays null and OK keeps asking for an
		// address.
		GetMyAddressesTask task2 = new GetMyAddressesTask();
		task2.setTaskListener(getMyAddressesListener);
		task2.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Restored in onCreate and again in onRestoreInstanceState.
		outState.putSerializable("customization", custom);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		custom = (Customization) savedInstanceState.get("customization");
	}
	
	private void setAddressText(AddressInfo addr)
	{
		// Shows consignee and phone separated by a space, and province, city and street on the
		// second line.
		consigneeText.setText(String.format("%s %s", addr.getConsignee(),addr.getCellphone()));
		addressText.setText(String.format("%s %s %s", addr.getProvince(),addr.getCity(),addr.getAddress()));
	}

	private TaskListener getMyContentsListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			// On failure, no contents are added, but the strip is still built from the favorites
			// already in the list.
			if (result.state == 0
					&& result.getErrCode() == 0) {
				@SuppressWarnings("unchecked")
				List<UserContent> contentList = (List<UserContent>) result.data;
				for (int i = 0; i < contentList.size(); i++) {
					UserContent uc = contentList.get(i);					
					CustomEmotion ce = new CustomEmotion();
					ce.setImageId(uc.getId());
					ce.setImageUrl(uc.getImageUrl());
					emotionList.add(ce);
				}
			}

			// A 10-pixel spacer goes before every item but the first, so three entries give item,
			// spacer, item, spacer, item.
			for (int i = 0; i < emotionList.size(); i++) {
				if (i > 0) {
					View view = new View(CustomizationTakePhotoActivity.this);
					emotionsLayout.addView(view, new LayoutParams(10,
							LayoutParams.MATCH_PARENT));
				}

				CustomEmotion ce = emotionList.get(i);

				ChooseEmotionItemView view = new ChooseEmotionItemView(
						CustomizationTakePhotoActivity.this);
				view.setOnChooseListener(emotionChooseListener);
				view.setEmotion(ce);
				emotionsLayout.addView(view, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				emotionViewMap.put(ce, view);
			}

		}
	};
	
	private TaskListener getMyAddressesListener = new TaskListener() {
		
		@Override
		public void onComplete(DataResult result) {
			// On failure, addrOpText stays hidden and nothing is selected.
			if (result.state == 0 && result.getErrCode() == 0) {
				
				if (result.state == 0 && result.getErrCode() == 0) {
					@SuppressWarnings("unchecked")
					List<AddressInfo> addrList = (List<AddressInfo>)result.data;
					addressList = addrList;
					// With at least one address, tag 2 switches the button to changing the
					// address.
					if(addressList.size()!=0)
					{
						addrOpText.setTag(2);
						addrOpText.setText("更换地址");
						noAddressText.setVisibility(View.GONE);
						addressLayout.setVisibility(View.VISIBLE);
						// The address flagged as default is preselected. If no address is flagged,
						// the first one is taken below.
						for (int i=0;i<addressList.size();i++)
						{
							AddressInfo addr = addressList.get(i);
							if(addr.getIsDefault()==1)
							{
								selectAddress = addr;
								selectAddressIndex = i;
								break;
							}
						}
						
						// Falls back to the first address when none is flagged as default.
						if(selectAddress==null)
						{
							selectAddress = addressList.get(0);
							selectAddressIndex = 0;
						}
						setAddressText(selectAddress);
					}
					else
					{
						// With no address, tag 1 makes the button open the address editor.
						addrOpText.setTag(1);
						addrOpText.setText("添加地址");
						noAddressText.setVisibility(View.VISIBLE);
						addressLayout.setVisibility(View.GONE);
					}
					
					addrOpText.setVisibility(View.VISIBLE);
					
				}
			}
		}
	};

	private OnChooseListener emotionChooseListener = new OnChooseListener() {
		@Override
		public void OnChecked(CustomEmotion ce) {
			// Shows the overlay first, then clears the flag and view of every other entry, so at
			// most that entry stays checked.
			preview(ce);

			for (CustomEmotion key : emotionViewMap.keySet()) {
				// 如果不是当前选中的项，就将它清空
				if (key != ce) {
					key.setChecked(0);
					ChooseEmotionItemView civ = emotionViewMap.get(key);
					civ.setChecked(false);
				}
			}

		}

	};

	private void preview(CustomEmotion ce) {

		// If the banner has not loaded yet, nothing is previewed.
		Bitmap bmp = bannerImage.getBitmap();

		if (bmp == null)
			return;
		// Without a rectangle the overlay is neither positioned nor filled.
		if (!StringUtil.isEmptyOrNull(custom.getTransRect())) {
			if (bannerScale == 0) {
				// Example: a 1080-wide window and a 720-wide bitmap give scale 1.5; left 100, top
				// 50, right 300, bottom 250 then become margin 150,75 and size 300×300.
				bannerScale = Global.getInstance().getWindowWidth() * 1.0f
						/ bmp.getWidth();
				int x, y, w, h;
				try {
					JSONObject jsonObj = new JSONObject(
							custom.getTransRect());
					int left = jsonObj.getInt("left");
					int top = jsonObj.getInt("top");
					int right = jsonObj.getInt("right");
					int bottom = jsonObj.getInt("bottom");
					int width = right - left;
					int height = bottom - top;

					x = Math.round(left * bannerScale);
					y = Math.round(top * bannerScale);
					w = Math.round(width * bannerScale);
					h = Math.round(height * bannerScale);
				} catch (JSONException e) {
					// bannerScale is already nonzero here, so later calls skip the layout step and
					// keep the views' current parameters.
					return;
				}
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(w,h);
				
				// Top and left margins place the overlay inside the FrameLayout in the banner's
				// scaled coordinates.
				lParams.setMargins(x, y, 0, 0);

				// Both overlay views share one set of parameters, so the static and GIF views
				// cover the same area.
				chooseImage.setLayoutParams(lParams);
				chooseImage2.setLayoutParams(lParams);
			}

			// A positive id is a remote image. A path ending in .gif loads the GIF thumbnail URL
			// into chooseImage and leaves visibility as it is; any other path shows chooseImage
			// and hides chooseImage2.
			if (ce.getImageId() > 0) {
				if(ce.getImageUrl().endsWith(".gif"))
				{
					chooseImage.setImageUrl(Global.getInstance().getGifThumbUrl(ce.getImageUrl()));
				}
				else
				{
					chooseImage.setImageUrl(Global.getInstance().getImageUrl(ce.getImageUrl()));
					chooseImage.setVisibility(View.VISIBLE);
					chooseImage2.setVisibility(View.GONE);
				}
			} else {
				// Album photos keep their local file path as the image URL, so they are decoded
				// from disk.
				Bitmap bmp2 = BitmapUtil.getBitmapFromFile(ce.getImageUrl());
				chooseImage.setImageBitmap(bmp2);
			}

		}

	}

	/**
	 * type is the buy mode (1 cash, 2 coins) and amount is the price or the coin cost that matches
	 * it.
	 */
	private void submitOrder(int type, float amount) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("body", "[周边定制]" + custom.getName());
		params.put("remark", remarkEdit.getText().toString());
		params.put("buymode", "" + type);
		params.put("amount", "" + amount);
		params.put("type", "2");
		params.put("linkid", "" + custom.getId());
		
		// selectAddress is non-null here because the OK handler refuses to submit without it.
		params.put("consignee", selectAddress.getConsignee());
		params.put("cellphone", selectAddress.getCellphone());
		params.put("province", selectAddress.getProvince());
		params.put("city", selectAddress.getCity());
		params.put("address", selectAddress.getAddress());
		
		// The upload is the bitmap that the selected item view holds, not the source file; PNG is
		// lossless, so the quality argument of 100 has no effect.
		Bitmap bmp = emotionViewMap.get(selectedEmotion).getBitmap();
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();  
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output); 
		
		HttpUploadItem item = new HttpUploadItem();
		item.setFileData(output.toByteArray());
		item.setFileExt(".png");
		PostData postData = new PostData(params, item);
		SubmitOrderTask task = new SubmitOrderTask();
		task.setTaskListener(submitOrderListener);
		task.execute(postData);
	}

	private TaskListener getUserInfoListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0
					&& result.getErrCode() == 0) {
				User user = (User) result.data;
				// If the balance is below the coin cost, a message is shown and the button enabled
				// again; otherwise the order goes out with the coin cost.
				if (user.getMoney() < custom.getMoney()) {
					MessageBox.show(CustomizationTakePhotoActivity.this,
							"金币余额不足。");
					okLayout.setEnabled(true);
				} else {
					submitOrder(2, custom.getMoney());
				}
			} else {
				MessageBox.show(CustomizationTakePhotoActivity.this, "访问异常，请重试");
				okLayout.setEnabled(true);
			}
		}
	};

	private TaskListener submitOrderListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0
					&& result.getErrCode() == 0) {
				UserOrder order = (UserOrder) result.data;
				// Cash orders continue in PayActivity under request 106; coin orders with state 1
				// are complete at once.
				if (order.getBuyMode() == 1) {
					Intent intn = new Intent();
					intn.setClass(CustomizationTakePhotoActivity.this,
							PayActivity.class);
					intn.putExtra("order", order);
					startActivityForResult(intn, 106);
				} else if (order.getBuyMode() == 2
						&& order.getState() == 1) {
					// 如果是用金币支付的，则可不用继续支付，直接显示
					handleSubmitSuccess();
				}
			} else {
				MessageBox.show(CustomizationTakePhotoActivity.this,
						"提交订单失败，请稍后重试。");
			}

			// Runs on every outcome, including after PayActivity has been started.
			okLayout.setEnabled(true);
		}

	};
	
	private void handleSubmitSuccess()
	{
		MessageBox.show(CustomizationTakePhotoActivity.this, "温馨提示",
				"您定制的宝贝制作周期约一周，完成后将寄往您提交的收货地址，您可以在“我的消息”查看进度。",
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reports success to the caller before closing.
						setResult(RESULT_OK);
						finish();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 106) // 支付返回
		{
			if (resultCode == RESULT_OK) {
				// The success dialog is shown only when the payment screen returns RESULT_OK.
				handleSubmitSuccess();
			}

		} else if (requestCode == 110) // 照片预览页返回
		{
			if (resultCode == RESULT_OK) {
				// The previewed photo becomes a new entry, prepended, checked, and previewed at
				// once.
				photoFile = (File) data.getExtras().get("photofile");

				CustomEmotion ce = new CustomEmotion();
				ce.setImageUrl(photoFile.getPath());
				ce.setChecked(1);
				List<CustomEmotion> tmpList = new ArrayList<CustomEmotion>();
				tmpList.add(ce);
				tmpList.addAll(emotionList);
				emotionList = tmpList;
				
				// Unchecks every existing entry, so the new photo is the only one selected.
				for (CustomEmotion key : emotionViewMap.keySet()) {					
					ChooseEmotionItemView civ = emotionViewMap.get(key);
					civ.setChecked(false);
					key.setChecked(0);
				}

				// The spacer is inserted at 0 before the item is, so [A] becomes [spacer, A] and
				// then [new, spacer, A].
				if (emotionViewMap.size() > 0) {
					View view = new View(this);
					emotionsLayout.addView(view, 0, new LayoutParams(10,
							LayoutParams.MATCH_PARENT));
				}

				ChooseEmotionItemView view = new ChooseEmotionItemView(
						CustomizationTakePhotoActivity.this);
				view.setOnChooseListener(emotionChooseListener);
				view.setEmotion(ce);
				emotionsLayout.addView(view,0, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				emotionViewMap.put(ce, view);			
				
				preview(ce);
				
				// Scrolls to the start so the new first item is visible.
				scrollView.smoothScrollTo(0, 0);
			}
		} else if (requestCode == 111) // 图库返回
		{
			if (resultCode == RESULT_OK) {

				// The album returns a path under "image"; the file goes to the preview screen
				// before it is used.
				photoFile = new File(
						data.getExtras().getString("image"));

				Intent intn = new Intent();
				intn.setClass(this,
						PhotoPreviewActivity.class);
				intn.putExtra("photofile", photoFile);
				startActivityForResult(intn, 110);

			}

		}
		else if(requestCode==117)
		{
			// Result code 1002 means the editor saved an address. Tag 1, and so this path, is set
			// only when the list was empty, which is why the new address sits at index 0.
			if(resultCode==1002)//地址保存成功
			{
				selectAddress = (AddressInfo) data.getExtras().get("address");
				addressList.add(selectAddress);
				selectAddressIndex = 0;
				
				setAddressText(selectAddress);
				noAddressText.setVisibility(View.GONE);
				addressLayout.setVisibility(View.VISIBLE);
				
				// With an address present, the button now opens the picker instead of the editor.
				addrOpText.setTag(2);
				addrOpText.setText("更换地址");
			}
		}
	}

}
