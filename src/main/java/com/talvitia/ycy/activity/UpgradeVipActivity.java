/*
 * Offers a VIP upgrade: on creation it loads the "vip" banners, and the upgrade button submits an
 * order. The order's state decides whether to open the payment screen or confirm the upgrade at
 * once. Each step ends in a listener or in onActivityResult, and a confirmed upgrade finishes with
 * RESULT_OK once the user dismisses the message box.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.BannerView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.UserOrder;
import com.talvitia.ycy.tasks.GetBannersTask;
import com.talvitia.ycy.tasks.PostData;
import com.talvitia.ycy.tasks.SubmitOrderTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpgradeVipActivity extends Activity {

	private BannerView bannerView ;
	private TextView upgradeText ;
	/**
	 * Sent as the order amount; nothing here changes it from 1.
	 */
	private int amount=1 ;
	/**
	 * On failure nothing is shown and the banner stays empty. Each banner is wrapped with its id
	 * and with itself as the tag, so the click handler can read its target and data back.
	 */
	private TaskListener getBannersListener=new TaskListener(){

		@Override
		public void onComplete(DataResult result) {

			if (result.state == 0 && result.getErrCode() == 0) {
				List<Banner> banners=(List<Banner>)result.data ;

				ArrayList<BannerView.BannerItem> itemList=new ArrayList<BannerView.BannerItem>() ;
				for (Banner b : banners) {
					itemList.add(new BannerView.BannerItem(b.getId(), b)) ;
				}

				bannerView.setBannerItems(itemList, Global.getInstance().getWindowWidth()) ;

				bannerView.setOnItemClickListener(new BannerView.OnItemClickListener() {

					@Override
					public void OnItemClick(BannerView.BannerItem item, int position) {

						Banner ban=(Banner)item.getTag() ;	

						// The target string picks the screen, and the banner's data is passed as
						// that screen's id or URL. "game" passes nothing, and an unknown target
						// does nothing.
						if ("emotion".equals(ban.getTarget())) {
							Intent intn=new Intent() ;
							intn.setClass(UpgradeVipActivity.this, EmotionDetailActivity.class) ;
							intn.putExtra("emotionid", ban.getData()) ;
							startActivity(intn) ;
						}
						else if ("handdrawn".equals(ban.getTarget())) {
							Intent intn=new Intent() ;
							intn.setClass(UpgradeVipActivity.this, HanddrawnDetailActivity.class) ;
							intn.putExtra("handdrawnid", ban.getData()) ;
							startActivity(intn) ;
						}
						else if ("customization".equals(ban.getTarget())) {
							Intent intn=new Intent() ;
							intn.setClass(UpgradeVipActivity.this, CustomizationDetailActivity.class) ;
							intn.putExtra("customizationid", ban.getData()) ;
							startActivity(intn) ;
						}
						else if ("game".equals(ban.getTarget())) {
							Intent intn=new Intent() ;
							intn.setClass(UpgradeVipActivity.this, GameActivity.class) ;
							startActivity(intn) ;
						}
						else if ("url".equals(ban.getTarget())) {
							Intent intn=new Intent() ;
							intn.setClass(UpgradeVipActivity.this, BrowserActivity.class) ;
							intn.putExtra("url", ban.getData()) ;
							startActivity(intn) ;
						}
					}				
				}) ;
			}
		}
	} ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade_vip);

		View backView=findViewById(R.id.backView) ;
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish() ;
			}
		}) ;

		upgradeText=(TextView)findViewById(R.id.upgradeText) ;
		upgradeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				HashMap<String,String> params=new HashMap<String,String>() ;
				params.put("body", "升级VIP") ;				
				params.put("buymode", "1") ; //购买VIP
				params.put("amount", ""+amount) ;
				params.put("type", "0") ;

				// Disabled while the order is in flight so a second tap cannot submit a second
				// order; submitOrderListener re-enables it on every outcome.
				upgradeText.setEnabled(false) ;
				SubmitOrderTask task=new SubmitOrderTask() ;
				task.setTaskListener(submitOrderListener) ;
				task.execute(new PostData(params)) ;
			}
		}) ;

		View licenseLayout=findViewById(R.id.licenseLayout) ;
		licenseLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intn=new Intent() ;
				intn.setClass(UpgradeVipActivity.this, License2Activity.class) ;
				startActivity(intn) ;
			}
		}) ;

		bannerView=(BannerView)findViewById(R.id.bannerView) ;
		GetBannersTask task=new GetBannersTask() ;
		task.setTaskListener(getBannersListener) ;
		task.execute("vip") ;
	}
	/**
	 * Declared after onCreate, but as a field initializer it is set when the activity is
	 * constructed, so it is already non-null when the button is clicked.
	 */
	private TaskListener submitOrderListener=new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0 && result.getErrCode() == 0) {
				UserOrder order=(UserOrder)result.data ;

				// State 0 needs payment, so PayActivity is started with request code 106, which
				// onActivityResult matches. State 1 is confirmed at once, and any other state
				// shows nothing.
				if (order.getState() == 0) {
					Intent intn=new Intent() ;
					intn.setClass(UpgradeVipActivity.this, PayActivity.class) ;
					intn.putExtra("order", order) ;
					startActivityForResult(intn, 106) ;
				}
				else if (order.getState() == 1) { 
					MessageBox.show(UpgradeVipActivity.this, "VIP升级成功", new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							setResult(Activity.RESULT_OK) ; 
							finish() ;
						}
					}) ;
				}
			}
			else {
				MessageBox.show(UpgradeVipActivity.this, "提交订单失败，请稍后重试。") ; 
			}

			upgradeText.setEnabled(true) ;
		}} ;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the payment screen confirms the upgrade; a cancelled payment returns
		// silently and the user can tap again.
		if (requestCode == 106) {//子页面返回
			if (resultCode == Activity.RESULT_OK) {
				MessageBox.show(UpgradeVipActivity.this, "VIP升级成功", new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setResult(Activity.RESULT_OK) ;
						finish() ;
					}
				}) ;
			}			
		}
	}

}
