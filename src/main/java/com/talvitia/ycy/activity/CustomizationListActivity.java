/*
 * Shows a screen of banners and categorized customization entries, fetched by a background task,
 * and reacts to changes in connectivity. onCreate wires the views, hides the scrolling content and
 * calls loadData, which records network state and starts GetCustomizationsTask with
 * getCustomizationsListener. On a usable result, loadSuccess fills the banner strip, rebuilds the
 * category list and swaps the hint layer for the scroll view. On failure, the hint layer or a
 * toast reports it, depending on networkIsOk. While the screen is resumed, a receiver for a
 * network-changed broadcast reloads once connectivity returns after an offline load.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Toast;

import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.controls.BannerView;
import com.talvitia.ycy.controls.BannerView.BannerItem;
import com.talvitia.ycy.controls.BannerView.OnItemClickListener;
import com.talvitia.ycy.controls.CateCustomsItemView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.OnClickListener2;
import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.tasks.GetCustomizationsTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.vo.CustomsVO;

import java.util.ArrayList;
import java.util.List;

public class CustomizationListActivity extends Activity {

	private BannerView bannerView;
	private ScrollView scrollView;
	private LinearLayout catesLayout;

	private HintLayerView hintLayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customization_list);

		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// The hint layer's refresh action reruns loadData, the same path as the first load.
		hintLayer = (HintLayerView) findViewById(R.id.hintLayer);
		hintLayer.setOnActionListener(new HintLayerView.OnActionListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// The content stays hidden until loadSuccess reveals it, so after a failed first load only
		// the hint layer is visible.
		scrollView.setVisibility(View.GONE);

		bannerView = (BannerView) findViewById(R.id.bannerView);
		catesLayout = (LinearLayout) findViewById(R.id.catesLayout);

		// Captured before each load, so the listener can tell a failure caused by being offline
		// from a server failure.
		networkIsOk = Global.getInstance().networkIsOK();
		loadData();
	}

	private void loadData() {

		// One task is started here, and onComplete decrements taskCount back to zero.
		taskCount = 1;
		// This is refreshed on every load so that onComplete judges the outcome against the
		// connectivity at the moment this load began.
		networkIsOk = Global.getInstance().networkIsOK();
		GetCustomizationsTask task1 = new GetCustomizationsTask();
		task1.setTaskListener(getCustomizationsListener);
		task1.execute();

	}

	/**
	 * False means the latest load started without network. Both the receiver and onComplete read
	 * it.
	 */
	private boolean networkIsOk;

	/**
	 * Only reloads on the first broadcast after a load made offline; once networkIsOk is true, later
	 * network changes are ignored.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!networkIsOk) {
				boolean isOk = Global.getInstance().networkIsOK();
				if (isOk) {
					Toast.makeText(CustomizationListActivity.this, "\u53d1\u73b0\u53ef\u7528\u7f51\u7edc\uff0c\u52aa\u529b\u52a0\u8f7d\u4e2d...", Toast.LENGTH_SHORT).show();
					loadData();
					// Setting this to true makes later broadcasts skip the reload until some load
					// starts offline again.
					networkIsOk = true;
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the receiver active only while the
		// screen is in the foreground. A change broadcast while paused is missed, so no reload
		// happens for it.
		IntentFilter intentFilter = new IntentFilter("com.talvitia.ycy.broadcast.networkChanged");
		registerReceiver(networkStateReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		unregisterReceiver(networkStateReceiver);
		super.onPause();
	}

	private int taskCount;
	private TaskListener getCustomizationsListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			taskCount--;
			// State 0 means the task returned a result. A nonzero errCode then shows the result's
			// own message instead of rendering, while the existing content stays as it was.
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					loadSuccess(result);
				} else {
					Toast.makeText(CustomizationListActivity.this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
				}
				// data may come from cache while offline: offer a refresh
				if (!networkIsOk) {
					DialogBox.show(CustomizationListActivity.this, "\u65ad\u7f51\u4e86\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u5237\u65b0\u3002", new String[] { "\u77e5\u9053\u4e86", "\u5237\u65b0" }, new DialogBox.OnClickListener() {
						@Override
						public void onClick(View v, int buttonIndex) {
							// Index 1 is the second button and triggers a reload. The first button
							// only dismisses the dialog.
							if (buttonIndex == 1) {
								loadData();
							}
						}
					});
				}
			} else {
				// A failed task while offline puts the hint layer into its no-network state, whose
				// refresh action reloads. While online, only a toast appears.
				if (!networkIsOk) {
					hintLayer.setNoNetwork();
				} else {
					Toast.makeText(CustomizationListActivity.this, "\u8bbf\u95ee\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private void loadSuccess(DataResult result) {
		CustomsVO vo = (CustomsVO) result.data;

		// Each item keeps its Banner as the tag, so the click handler can read the target and data
		// back.
		ArrayList<BannerItem> itemList = new ArrayList<BannerItem>();
		for (Banner b : vo.getBanners()) {
			itemList.add(new BannerItem(b.getId(), b));
		}
		bannerView.setBannerItems(itemList, Global.getInstance().getWindowWidth());
		bannerView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void OnItemClick(BannerItem item, int position) {
				Banner ban = (Banner) item.getTag();
				// The target selects the screen to open, and data is passed as its id or URL
				// extra. "game" carries no extra, and an unrecognized target does nothing.
				if ("emotion".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(CustomizationListActivity.this, EmotionDetailActivity.class);
					intn.putExtra("emotionid", ban.getData());
					startActivity(intn);
				} else if ("handdrawn".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(CustomizationListActivity.this, HanddrawnDetailActivity.class);
					intn.putExtra("handdrawnid", ban.getData());
					startActivity(intn);
				} else if ("customization".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(CustomizationListActivity.this, CustomizationDetailActivity.class);
					intn.putExtra("customizationid", ban.getData());
					startActivity(intn);
				} else if ("game".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(CustomizationListActivity.this, GameActivity.class);
					startActivity(intn);
				} else if ("url".equals(ban.getTarget())) {
					Intent intn = new Intent();
					intn.setClass(CustomizationListActivity.this, BrowserActivity.class);
					intn.putExtra("url", ban.getData());
					startActivity(intn);
				}

			}
		});

		// The list is cleared first so that a reload replaces the categories instead of appending
		// duplicates.
		catesLayout.removeAllViews();
		// Categories appear in the map's key order. An empty list gets neither a view nor a
		// separator. Each non-empty one adds its item view plus a gray strip px_margin20 tall,
		// truncated to int: for example, 20.7 pixels becomes 20.
		for (String name : vo.getCateCustoms().keySet()) {
			List<Customization> list = vo.getCateCustoms().get(name);
			if (list.size() > 0) {
				CateCustomsItemView itemView = new CateCustomsItemView(this);
				itemView.setOnClickListener2(customClickListener);
				itemView.setCateCustoms(name, list);
				catesLayout.addView(itemView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				float height = getResources().getDimension(R.dimen.px_margin20);

				// 分隔条
				View view = new View(this);
				view.setBackgroundColor(Color.argb(255, 233, 233, 233));
				catesLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) height));
			}
		}

		// The content is revealed only here, after both banners and categories are built.
		scrollView.setVisibility(View.VISIBLE);
		hintLayer.setVisibility(View.GONE);
	}

	private OnClickListener2<Customization> customClickListener = new OnClickListener2<Customization>() {
		@Override
		public void onClick(View v, Customization custom) {
			Intent intn = new Intent();
			intn.setClass(CustomizationListActivity.this, CustomizationDetailActivity.class);
			// The whole Customization object is passed under "customization", whereas a banner
			// click passes only an id under "customizationid".
			intn.putExtra("customization", custom);
			startActivity(intn);
		}
	};

}
