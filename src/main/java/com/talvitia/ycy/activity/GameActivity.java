/*
 * Drives one game round. It loads the game's images with GetGameImagesTask, then opens
 * MakeGamePhotoActivity to take a photo. The chosen photo, either a local file or a remote id and
 * url, is passed with the image list and the current index to PlayGameActivity. A 1003 result from
 * that screen moves to the next index and opens it again, and any other result ends the round. The
 * index, the photo fields and the loaded list are kept across activity recreation.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.GameImage;
import com.talvitia.ycy.tasks.GetGameImagesTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏<br>
 * 
 */
public class GameActivity extends Activity {
	/**
	 * The field is never assigned in the shown code, so it stays true. It decides whether the
	 * photo result is read as a file path or as an image id and url.
	 */
	private boolean useLocal = true; //是否使用本地拍照
	/**
	 * Position in images of the image shown by PlayGameActivity.
	 */
	private int index;
	private String photoFile; // 照片文件路径（本地照片）

	private int imageId; // 照片ID
	private String imageUrl; // 照片地址（网络）

	private HintLayerView hintLayer; // 提示图层
	private List<GameImage> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		View backView = this.findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameActivity.this.finish();
			}
		});

		// When images come back from the bundle, the fetch below is skipped and the game goes on
		// from the saved state.
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt("index");
			imageId = savedInstanceState.getInt("imageid");
			imageUrl = savedInstanceState.getString("imageurl");
			photoFile = savedInstanceState.getString("photofile");
			images = savedInstanceState.getParcelableArrayList("images");
		}

		hintLayer = (HintLayerView) this.findViewById(R.id.hintLayer);

		// 读取角色（重建时已有角色则不再读取，游戏已在进行）
		if (images == null) {
			GetGameImagesTask task = new GetGameImagesTask();
			task.setTaskListener(getGameImagesListener);
			task.execute(new String[] { "g001" });
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("index", index);
		savedInstanceState.putInt("imageid", imageId);
		savedInstanceState.putString("imageurl", imageUrl);
		savedInstanceState.putString("photofile", photoFile);
		// The list is copied because putParcelableArrayList needs an ArrayList, and the loaded
		// list may be of some other List type.
		if (images != null)
			savedInstanceState.putParcelableArrayList("images", new ArrayList<GameImage>(images));

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Reloads the same scalar values that onCreate already read from this bundle.
		index = savedInstanceState.getInt("index");
		imageId = savedInstanceState.getInt("imageid");
		imageUrl = savedInstanceState.getString("imageurl");
		photoFile = savedInstanceState.getString("photofile");
	}

	/**
	 * 读取角色任务监听器
	 */
	private TaskListener getGameImagesListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			if (result.state != 0) {
				MessageBox.show(GameActivity.this, "访问异常，请重试");
			} else {
				if (result.getErrCode() != 0) {
					MessageBox.show(GameActivity.this, result.getErrMsg());
				} else {
					// If the returned list is empty, no photo step starts and the screen stays
					// open with nothing further happening.
					images = (List<GameImage>) result.data;
					if (images.size() > 0) {
						takePhoto();
					}
				}
			}
		}
	};

	/**
	 * 拍照
	 */
	private void takePhoto() {
		Intent intn = new Intent();
		intn.setClass(this, MakeGamePhotoActivity.class);
		intn.putExtra("uselocal", useLocal);
		this.startActivityForResult(intn, 109);
	}

	/**
	 * 切换角色
	 * @param index
	 */
	public void changeFace(int index) {
		this.index = index;
		Intent intn = new Intent();
		intn.setClass(this, PlayGameActivity.class);
		// The list is copied into an array so it can go into the intent as a parcelable array
		// extra.
		GameImage[] imageArr = new GameImage[images.size()];
		images.toArray(imageArr);
		intn.putExtra("images", imageArr);
		intn.putExtra("imageid", imageId);
		intn.putExtra("imageurl", imageUrl);
		intn.putExtra("index", index);
		intn.putExtra("local", useLocal);
		intn.putExtra("photofile", photoFile);
		this.startActivityForResult(intn, 120);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 109) { // 拍照
			if (resultCode == Activity.RESULT_OK) {

				// Only one photo source is kept: the fields for the other source are cleared, so
				// PlayGameActivity gets either a file or an id and url.
				if (useLocal) {
					photoFile = data.getExtras().getString("photofile");
					imageId = 0;
					imageUrl = "";
				} else {
					imageId = data.getExtras().getInt("imageid");
					imageUrl = data.getExtras().getString("imageurl");
					photoFile = "";
				}

				// Every new photo starts the game at the first image.
				changeFace(0);
			} else {
				// Cancelling the photo step ends the game.
				this.finish();
			}
		} else if (requestCode == 120) { // play game
			// For example, with index 0 a 1003 result sets index to 1 and opens PlayGameActivity
			// again with index 1.
			if (resultCode == 1003) { // 下一张
				index++;
				changeFace(index);
			} else {
				this.finish();
			}
		}
	}
}
