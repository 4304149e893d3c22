/*
 * Shows one customization item and leads into its photo flow. The item comes from the saved state
 * or the "customization" intent extra. When neither holds one, it comes from GetCustomizationTask
 * using the "customizationid" extra, with a progress box shown until the task answers. bindData
 * fills the text views and the price line and only then enables takeLayout. Tapping takeLayout
 * starts CustomizationTakePhotoActivity with the item when the user is logged in, and otherwise
 * offers a login dialog; a RESULT_OK from the photo flow closes this screen as well.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.controls.ProgressBox;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.tasks.GetCustomizationTask;
import com.talvitia.ycy.tasks.TaskListener;

public class CustomizationDetailActivity extends Activity {

	private CacheableImageView bannerImage;
	private TextView titleText;
	private TextView nameText;
	private TextView introText;
	private TextView materialText;
	private TextView specText;
	private TextView remarkText;
	private TextView priceText;
	private View takeLayout;

	private ProgressBox progressBox;
	
	private Customization custom;
	private int customId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customization_detail);
		View backView = this.findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		titleText = (TextView)findViewById(R.id.titleText);
		
		bannerImage = (CacheableImageView)findViewById(R.id.bannerImage);
		
		nameText = (TextView)findViewById(R.id.nameText);
		introText = (TextView)findViewById(R.id.introText);
		materialText = (TextView)findViewById(R.id.materialText);
		specText = (TextView)findViewById(R.id.specText);
		remarkText = (TextView)findViewById(R.id.remarkText);
		priceText = (TextView)findViewById(R.id.priceText);
		
		takeLayout = findViewById(R.id.takeLayout);
		takeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (UserContext.getInstance().isLogged())
				{
					Intent intn = new Intent();
					intn.setClass(CustomizationDetailActivity.this, CustomizationTakePhotoActivity.class);
					intn.putExtra("customization", custom);
					startActivityForResult(intn, 107);
				}
				else{
					DialogBox.show(CustomizationDetailActivity.this, "请先登录", new String[]{"取消", "去登录"}, new DialogBox.OnClickListener(){

						@Override
						public void onClick(View view, int buttonIndex) {
							// Only the second button opens LoginActivity; onActivityResult acts on
							// 107 alone, so after login the next tap on takeLayout finds the user
							// logged in.
							if (buttonIndex == 1)
							{
								Intent intn = new Intent();
								intn.setClass(CustomizationDetailActivity.this, LoginActivity.class);
								startActivityForResult(intn, 101);
							}
						}});
				}
				
			}
		});
		
		// Off until bindData has run, so the photo flow starts only once an item has been bound to
		// the views.
		takeLayout.setEnabled(false);
		
		progressBox = new ProgressBox(this);
		
		if (savedInstanceState != null) {
			custom = (Customization)savedInstanceState.get("customization");
			customId = savedInstanceState.getInt("customizationid");
		}
		else
		{
			custom = (Customization)this.getIntent().getExtras().get("customization");
			// The id arrives as a string and must parse as an int when present; an empty or
			// missing one leaves customId at 0.
			String cid = this.getIntent().getExtras().getString("customizationid");
			if (!StringUtil.isEmptyOrNull(cid)) {
				customId = Integer.parseInt(cid);
			}
		}
			
		if (custom != null)
		{
			bindData();
		}
		else
		{
			progressBox.show("读取数据...");
			
			GetCustomizationTask task = new GetCustomizationTask();
			task.setTaskListener(getCustomizationListener);
			task.execute(customId, 0);
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("customization", custom);
		// custom may still be null here if the fetch failed; the saved id then lets a recreated
		// activity fetch again.
		outState.putInt("customizationid", customId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		custom = (Customization)savedInstanceState.get("customization");
		customId = savedInstanceState.getInt("customizationid");
	}
	
	private void bindData(){
		// The banner is only requested for a non-empty URL, which Global turns into a full image
		// URL; otherwise the layout's banner stays.
		if (!StringUtil.isEmptyOrNull(custom.getBannerUrl())) {
			bannerImage.setImageUrl(Global.getInstance().getImageUrl(custom.getBannerUrl()));
		}
		
		titleText.setText(custom.getName());
		nameText.setText(custom.getName());
		introText.setText(custom.getIntro());
		materialText.setText(custom.getMaterial());
		specText.setText(custom.getSpecification());
		remarkText.setText(custom.getRemark());
		
		// The buy mode chooses the price line: 1 shows the price after ￥, 2 the money amount with
		// 金币, and 3 both, e.g. price 99 and money 500 give "￥99 / 500金币"; any other mode leaves
		// the text as it was.
		if (custom.getBuyMode() == 1)
		{
			priceText.setText("￥" + custom.getPrice());
		}
		else if (custom.getBuyMode() == 2)
		{
			priceText.setText(custom.getMoney() + "金币");
		}
		else if (custom.getBuyMode() == 3)
		{
			priceText.setText("￥" + custom.getPrice() + " / " + custom.getMoney() + "金币");
		}
		
		takeLayout.setEnabled(true);
	}

	private TaskListener getCustomizationListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			// The progress box is dismissed before the result is checked, so it closes on every
			// outcome; on failure takeLayout stays disabled.
			progressBox.dismiss();
			if (result.state == 0)
			{
				if (result.getErrCode() == 0) {
					custom = (Customization)result.data;
					bindData();
				}
				else
				{
					MessageBox.show(CustomizationDetailActivity.this, result.getErrMsg());
				}
			}
			else
			{
				MessageBox.show(CustomizationDetailActivity.this, "访问异常，请重试");
			}
		}
	};	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A completed photo flow closes this detail screen too; any other result keeps it open.
		if (requestCode == 107) {
			if (Activity.RESULT_OK == resultCode) {
				finish();
			}
		}
	}	
}
