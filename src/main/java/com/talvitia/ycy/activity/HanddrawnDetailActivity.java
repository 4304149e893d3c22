/*
 * Shows the details of one hand-drawn item and starts the flow for taking a photo with it. The
 * item comes from the saved state or the intent extras, or, when only an id is given, it is loaded
 * by GetHanddrawnTask. bindData then fills the views and enables the take control. A logged-in
 * user goes through ImageBrowserActivity, then PhotoPreviewActivity, then
 * HanddrawnTakePhotoActivity, each started from onActivityResult. Success in the last step closes
 * this screen, while a user who is not logged in is offered LoginActivity instead.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.controls.ProgressBox;
import com.talvitia.ycy.domain.Handdrawn;
import com.talvitia.ycy.tasks.GetHanddrawnTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.io.File;

/**
 * 手绘详情<br>
 * 
 */
public class HanddrawnDetailActivity extends Activity {
	private Handdrawn handdrawn;
	/**
	 * Id used to load the item when no Handdrawn object was passed in. It stays 0 if the id extra
	 * is empty.
	 */
	private int handId;

	private TextView titleText; // 标题
	private CacheableImageView bannerImage; // 图片
	private TextView nameText; // 名称
	private TextView introText; // 简介
	private TextView formatText; // 格式
	private TextView pixelsText; // 像素
	private TextView drawTimeText; // 创作时间
	private TextView remarkText; // 备注
	private TextView priceText; // 价格
	private View takeLayout; // 选择照片
	private ProgressBox progressBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handdrawn_detail);

		View v = this.findViewById(R.id.backView);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HanddrawnDetailActivity.this.finish();
			}
		});

		titleText = (TextView) this.findViewById(R.id.titleText);
		bannerImage = (CacheableImageView) this.findViewById(R.id.bannerImage);
		nameText = (TextView) this.findViewById(R.id.nameText);
		introText = (TextView) this.findViewById(R.id.introText);
		formatText = (TextView) this.findViewById(R.id.formatText);
		pixelsText = (TextView) this.findViewById(R.id.pixelsText);
		priceText = (TextView) this.findViewById(R.id.priceText);
		drawTimeText = (TextView) this.findViewById(R.id.drawTimeText);
		remarkText = (TextView) this.findViewById(R.id.remarkText);
		takeLayout = this.findViewById(R.id.takeLayout);
		takeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is checked on every tap, so logging in elsewhere takes effect without
				// reopening the screen.
				if (UserContext.getInstance().isLogged()) {
					Intent intn = new Intent();
					intn.setClass(HanddrawnDetailActivity.this,
							ImageBrowserActivity.class);
					HanddrawnDetailActivity.this.startActivityForResult(intn,
							111);
				} else {
					DialogBox.show(HanddrawnDetailActivity.this, "请先登录",
							new String[] { "取消", "去登录" },
							new DialogBox.OnClickListener() {
								@Override
								public void onClick(View v, int buttonIndex) {
									// Index 1 is the second button, "go to login". Index 0,
									// cancel, just closes the dialog.
									if (buttonIndex == 1) {
										Intent intn = new Intent();
										intn.setClass(
												HanddrawnDetailActivity.this,
												LoginActivity.class);
										HanddrawnDetailActivity.this
												.startActivityForResult(intn,
														101);
									}
								}
							});
				}
			}
		});

		// The control stays disabled until bindData runs, so the photo flow can't start before
		// handdrawn is set, since the last step passes it on.
		takeLayout.setEnabled(false);
		progressBox = new ProgressBox(this);

		if (savedInstanceState != null) {
			// Saved state comes before the intent. The id is stored here as an int, but it arrives
			// in the intent as a String.
			handdrawn = (Handdrawn) savedInstanceState.get("handdrawn");
			handId = savedInstanceState.getInt("handdrawnid");
		} else {
			Bundle bundle = this.getIntent().getExtras();
			handdrawn = (Handdrawn) bundle.get("handdrawn");
			String hid = bundle.getString("handdrawnid");
			if (!StringUtil.isEmptyOrNull(hid)) {
				// A non-numeric id string makes parseInt throw a NumberFormatException.
				handId = Integer.parseInt(hid);
			}
		}

		// A passed-in object is shown directly, and the network is used only when it is missing.
		if (handdrawn != null) {
			bindData();
		} else {
			progressBox.show("读取数据...");
			GetHanddrawnTask task = new GetHanddrawnTask();
			task.setTaskListener(getHanddrawnListener);
			task.execute(new Integer[] { handId, 0 });
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("handdrawn", handdrawn);
		savedInstanceState.putInt("handdrawnid", handId);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		handdrawn = (Handdrawn) savedInstanceState.get("handdrawn");
		handId = savedInstanceState.getInt("handdrawnid");
	}

	/**
	 * 读取手绘完成后，监听器
	 */
	private TaskListener getHanddrawnListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			// The progress box is dismissed before the branches, so it closes on failure as well
			// as on success.
			progressBox.dismiss();
			if (result.state != 0) {
				MessageBox.show(HanddrawnDetailActivity.this, "访问异常，请重试");
			} else {
				if (result.getErrCode() != 0) {
					MessageBox.show(HanddrawnDetailActivity.this,
							result.getErrMsg());
				} else {
					handdrawn = (Handdrawn) result.data;
					bindData();
				}
			}
		}

	};

	/**
	 * 绑定手绘数据
	 */
	private void bindData() {
		// The banner is set only for a non-empty url, which is first turned into a full address by
		// Global getImageUrl.
		if (!StringUtil.isEmptyOrNull(handdrawn.getBannerUrl()))
			bannerImage.setImageUrl(Global.getInstance().getImageUrl(
					handdrawn.getBannerUrl()));

		titleText.setText(handdrawn.getName());
		nameText.setText(handdrawn.getName());
		introText.setText(handdrawn.getIntro());
		formatText.setText(handdrawn.getFormat());
		pixelsText.setText(handdrawn.getPixels());
		drawTimeText.setText(handdrawn.getDrawTime());
		remarkText.setText(handdrawn.getRemark());
		// Mode 1 shows a cash price, mode 2 a coin amount, and mode 3 both. For example, with
		// price 12 and money 100, mode 3 gives "￥12 / 100金币". Any other mode leaves the text as
		// laid out.
		if (handdrawn.getBuyMode() == 1) {
			priceText.setText("￥" + handdrawn.getPrice());
		} else if (handdrawn.getBuyMode() == 2) {
			priceText.setText(handdrawn.getMoney() + "金币");
		} else if (handdrawn.getBuyMode() == 3) {
			priceText.setText("￥" + handdrawn.getPrice() + " / "
					+ handdrawn.getMoney() + "金币");
		}
		takeLayout.setEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 107) { // 手绘拍照
			if (resultCode == RESULT_OK) {
				// The detail screen closes only when the take-photo step reports success, and
				// other results return here.
				this.finish();
			}
		} else if (requestCode == 111) { // 选择照片
			if (resultCode == RESULT_OK) {
				// The browser returns the chosen image as a path string, wrapped here in a File.
				File photoFile = new File(data.getExtras().getString("image"));

				Intent intn = new Intent();
				intn.setClass(this, PhotoPreviewActivity.class);
				// The File goes as a Serializable extra and is read back the same way when the
				// preview returns.
				intn.putExtra("photofile", photoFile);
				this.startActivityForResult(intn, 110);
			}
		} else if (requestCode == 110) { // 预览照片
			if (resultCode == Activity.RESULT_OK) {
				File photoFile = (File) data.getExtras().get("photofile");

				Intent intn = new Intent();
				intn.setClass(this, HanddrawnTakePhotoActivity.class);
				intn.putExtra("handdrawn", handdrawn);
				// The take-photo screen gets the path as a string again, together with the item
				// being shown.
				intn.putExtra("image", photoFile.getPath());
				this.startActivityForResult(intn, 107);
			}
		}
	}
}
