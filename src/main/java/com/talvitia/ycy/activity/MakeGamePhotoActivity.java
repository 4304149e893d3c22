/*
 * Lets the user make a head photo, either from the live camera or from an image picked in a
 * gallery, and returns it to the caller. The surface callbacks open and close the camera.
 * openCamera, switchCamera and startPreview share the camera, cameraInfo, cameraIndex and
 * cameraPosition fields, and startPreview needs a camera already opened. A shutter tap sends JPEG
 * data to jpegCallback, which decodes it, turns it to portrait, cuts the head area through a mask,
 * crops it and saves it as a PNG. Depending on useLocal, it returns the file path at once or
 * uploads the file and returns the server's image id and URL.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.TalviTiaClient;
import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.tasks.UploadHeadPhotoTask;
import com.talvitia.ycy.utils.BitmapUtil;
import com.talvitia.ycy.utils.CameraParams;
import com.talvitia.ycy.utils.CameraUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeGamePhotoActivity extends Activity {

	/**
	 * When true, the captured PNG's path is returned directly; when false, the file is uploaded
	 * first. It is kept across recreation through onSaveInstanceState.
	 */
	private boolean useLocal;
	private SurfaceView cameraView;
	private SurfaceHolder holder;
	private ImageView xiangcheImage;
	private ImageView paizhaoImage;
	private ImageView xuanzhuanImage;
	/**
	 * Selects which facing switchCamera looks for next: 1 means front and 0 means back. It starts
	 * at 1, so the first camera opened is a front one when there are several.
	 */
	private int cameraPosition = 1;
	private Camera camera;
	private Camera.CameraInfo cameraInfo;
	private int cameraIndex;
	/**
	 * Height-to-width factor for the initial surface size. For example, a window 720 wide gives
	 * round(720 * 1.333) = 960 high. startPreview later replaces this size using the chosen
	 * preview size.
	 */
	private float rate = 1.333f;

	private ImageView headImage;
	private View topView;
	private View leftView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_photo);

		cameraView = (SurfaceView) findViewById(R.id.cameraView);
		int height = Math.round(Global.getInstance().getWindowWidth() * rate);
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
				Global.getInstance().getWindowWidth(), height);
		cameraView.setLayoutParams(lParams);
		holder = cameraView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Ties the camera's lifetime to the surface, because a preview can only be attached once
		// the surface exists. The camera is released whenever the surface goes away, such as when
		// the activity leaves the screen.
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				closeCamera();
			}

			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				openCamera();
			}

			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		xiangcheImage = (ImageView) findViewById(R.id.xiangcheImage);
		xiangcheImage.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAlbum();
			}

		});
		paizhaoImage = (ImageView) findViewById(R.id.paizhaoImage);
		paizhaoImage.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled until the shot is dealt with, so a second tap cannot start another
				// capture while one is in progress: the upload listener re-enables it, and
				// onPictureTaken does on every other path.
				// No camera when its preview could not be set up: nothing to shoot with.
				if (camera == null)
					return;
				paizhaoImage.setEnabled(false);
				camera.takePicture(null, null, jpegCallback);
			}

		});
		xuanzhuanImage = (ImageView) findViewById(R.id.xuanzhuanImage);
		xuanzhuanImage.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchCamera();
			}

		});
		ImageView quxiaoImage = (ImageView) findViewById(R.id.quxianImage);
		quxiaoImage.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// A saved state is read first, so the flag survives recreation. Otherwise the starting
		// intent must carry the "uselocal" extra.
		if (savedInstanceState != null) {
			useLocal = savedInstanceState.getBoolean("uselocal");
		} else {
			useLocal = getIntent().getExtras().getBoolean("uselocal");
		}

		topView = findViewById(R.id.topView);
		leftView = findViewById(R.id.leftView);

		headImage = (ImageView) findViewById(R.id.headImage);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("uselocal", useLocal);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens the in-app image browser. Its result comes back to onActivityResult as request 111.
	 */
	private void openAlbum() {
		Intent intent = new Intent();
		// 调用自定义的图库
		intent.setClass(this, ImageBrowserActivity.class);
		startActivityForResult(intent, 111);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two-step album flow. Request 111 returns the chosen path, which goes to
		// TakeHeadFromPhotoActivity as request 112. Request 112 returns that activity's result,
		// which is forwarded unchanged on OK.
		if (requestCode == 111) {
			if (Activity.RESULT_OK == resultCode) {
				File photoFile = new File(data.getExtras().getString("image"));
				Intent intn = new Intent();
				intn.setClass(this, TakeHeadFromPhotoActivity.class);
				intn.putExtra("uselocal", useLocal);
				intn.putExtra("photofile", photoFile);
				startActivityForResult(intn, 112);
			}
		} else if (requestCode == 112) {
			if (Activity.RESULT_OK == resultCode) {
				setResult(Activity.RESULT_OK, data);
				finish();
			} else if (resultCode == 1001) {
				openAlbum();
			}
		}
	}

	/**
	 * On the first surface creation no camera has been chosen yet, so switchCamera picks one.
	 * Later recreations reopen the same index and reuse the stored info.
	 */
	private void openCamera() {
		if (cameraInfo == null) {
			switchCamera();
		} else {
			closeCamera();
			camera = Camera.open(cameraIndex);
			startPreview(cameraInfo);
		}
	}

	/**
	 * Each step has its own try, so release still runs if stopPreview throws. The field is cleared
	 * in every case, which the shutter's null check relies on.
	 */
	private void closeCamera() {
		try {
			if (camera != null) {
				camera.stopPreview();
			}
		} catch (Exception e) {
		}
		try {
			if (camera != null) {
				camera.release();
			}
		} catch (Exception e) {
		}
		camera = null;
	}

	/**
	 * The local cameraInfo shadows the field; startPreview copies it into the field. With two or
	 * more cameras, it opens the first one whose facing matches cameraPosition and then flips
	 * cameraPosition, so each call alternates between front and back.
	 */
	private void switchCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = 0;
		cameraCount = Camera.getNumberOfCameras();
		// With a single camera there is nothing to switch to, so the switch button is hidden and
		// camera 0 is used.
		if (cameraCount == 1) {
			xuanzhuanImage.setVisibility(View.INVISIBLE);

			Camera.getCameraInfo(0, cameraInfo);
			closeCamera();
			camera = Camera.open(0);
			cameraIndex = 0;
			startPreview(cameraInfo);

			return;
		}

		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraPosition == 1) {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					closeCamera();
					camera = Camera.open(i);
					cameraIndex = i;
					startPreview(cameraInfo);
					cameraPosition = 0;
					break;
				}
			} else {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					closeCamera();
					camera = Camera.open(i);
					cameraIndex = i;
					startPreview(cameraInfo);
					cameraPosition = 1;
					break;
				}
			}
		}
	}

	/**
	 * Applies the best preview and picture sizes from CameraParams, then resizes the surface to
	 * match. It sets portrait orientation with a 90-degree JPEG rotation, picks a focus mode and
	 * starts the preview on the holder.
	 */
	private void startPreview(final Camera.CameraInfo info) {
		// Stored before the try, so the facing stays known even when setup fails.
		cameraInfo = info;
		try {
			Camera.Parameters parameters = camera.getParameters();
			CameraParams.PPSize psz = CameraParams.getInstance().getBestSize(
					parameters);
			parameters.setPreviewSize(psz.getPreviewSize().width,
					psz.getPreviewSize().height);
			parameters.setPictureSize(psz.getPictureSize().width,
					psz.getPictureSize().height);

			Rect surfaceRect = cameraView.getHolder().getSurfaceFrame();
			// The surface keeps its current width and gets a height of width times the size's
			// rate. For example, a 720-wide frame with rate 1.5 becomes 1080 high.
			int surfaceHeight = Math.round(surfaceRect.width() * psz.getRate());
			cameraView
					.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, surfaceHeight));

			parameters.set("orientation", "portrait");
			parameters.set("rotation", 90);
			// Continuous-video focus is preferred and auto focus is the fallback. If neither is
			// supported, the camera's default mode stays.
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);
			camera.setDisplayOrientation(CameraUtil
					.getCameraDisplayOrientation(
							getWindowManager().getDefaultDisplay()
									.getRotation(), info));
			camera.setPreviewDisplay(holder);
			camera.startPreview();

		} catch (Exception e) {
			// A failed setup is reported and the camera is closed, leaving camera null so the
			// shutter tap does nothing.
			TalviTiaClient.getInstance().reportError(e);
			closeCamera();
		}
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			// Decodes at half resolution to limit memory. After an OutOfMemoryError it retries at
			// quarter size from the start of the data, and a second failure leaves the bitmap null
			// and shows the read-failure message.
			opts.inSampleSize = 2;
			opts.inPurgeable = true;
			Bitmap cameraBmp = null;
			try {
				cameraBmp = BitmapFactory.decodeStream(bais, null, opts);
			} catch (OutOfMemoryError e) {
				opts.inSampleSize = 4;
				bais.reset();
				try {
					cameraBmp = BitmapFactory.decodeStream(bais, null, opts);
				} catch (OutOfMemoryError e2) {
				}
			}
			if (cameraBmp != null) {
				Bitmap cameraBmp2 = null;
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// Front-camera shots are turned 180 degrees, plus any rotation BitmapUtil
					// reports. For example, a reported 270 gives (270 + 180) % 360 = 90.
					int degree = 180;
					// 取得图片旋转角度
					int bitmapDegree = BitmapUtil.getBitmapDegree(cameraBmp);
					if (bitmapDegree > 0) {
						degree = (bitmapDegree + degree) % 360;
					}
					if (degree > 0) {
						cameraBmp2 = BitmapUtil.rotateBitmap(cameraBmp, degree);
					}
					cameraBmp.recycle();
				} else {
					cameraBmp2 = cameraBmp;
				}
				// A landscape result is turned 90 degrees, so the head cut always works on a
				// portrait image.
				if (cameraBmp2.getWidth() > cameraBmp2.getHeight()) {
					cameraBmp2 = BitmapUtil.rotateBitmap(cameraBmp2, 90);
				}

				Rect surfaceFrame = cameraView.getHolder().getSurfaceFrame();
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) headImage
						.getLayoutParams();
				// The head area in surface coordinates. It starts at the left view's width and the
				// top view's height, and its size comes from headImage's layout params.
				Rect headRect = new Rect(leftView.getWidth(),
						topView.getHeight(), leftView.getWidth()
								+ lParams.width, topView.getHeight()
								+ lParams.height);
				Bitmap maskBmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.touxiang);
				Bitmap destBmp = BitmapUtil.getHeadByMask(cameraBmp2,
						surfaceFrame, maskBmp, headRect);
				cameraBmp2.recycle();

				try {
					// Crops the masked result to a fixed box from (60,7) to (540,593), which is
					// 480 wide and 586 high.
					JSONObject jsonObj = new JSONObject(
							"{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}");
					int left = jsonObj.getInt("left");
					int top = jsonObj.getInt("top");
					int right = jsonObj.getInt("right");
					int bottom = jsonObj.getInt("bottom");
					destBmp = Bitmap.createBitmap(destBmp, left, top, right
							- left, bottom - top);
				} catch (JSONException e) {
					Log.w("YCY", e.getMessage());
				}

				File photoFile = ImageManager.saveToTmp(destBmp,
						Bitmap.CompressFormat.PNG);
				// A null file means saving failed, so the save-failure message is shown and the
				// camera stays usable.
				if (photoFile != null) {
					if (useLocal) {
						Intent intn = new Intent();
						intn.putExtra("local", useLocal);
						intn.putExtra("photofile", photoFile.getPath());
						setResult(Activity.RESULT_OK, intn);
						finish();
					} else {
						UploadHeadPhotoTask task = new UploadHeadPhotoTask();
						task.setTaskListener(uploadHeadPhotoListener);
						task.execute(new File[] { photoFile });
						// Returns early so the shutter stays disabled until
						// uploadHeadPhotoListener finishes.
						return;
					}
				} else {
					MessageBox.show(MakeGamePhotoActivity.this, "照片保存失败");
				}
			} else {
				MessageBox.show(MakeGamePhotoActivity.this, "照片读取失败");
			}
			// Off the upload path, what the upload listener does: the shutter back on, the preview
			// restarted with the same camera.
			paizhaoImage.setEnabled(true);
			startPreview(cameraInfo);
		}
	};

	private TaskListener uploadHeadPhotoListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			// Success needs both a transport state of 0 and a server error code of 0. In that case
			// the server's ImageId and ImageUrl go back to the caller.
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					Intent intn = new Intent();
					intn.putExtra("local", useLocal);
					intn.putExtra("imageid", result.getInt("ImageId"));
					intn.putExtra("imageurl", result.getString("ImageUrl"));
					setResult(Activity.RESULT_OK, intn);
					finish();
				} else {
					MessageBox.show(MakeGamePhotoActivity.this,
							result.getErrMsg());
				}
			} else {
				MessageBox.show(MakeGamePhotoActivity.this, "访问异常，请重试");
			}

			// Runs on every outcome, so a failed upload lets the user shoot again with the same
			// camera.
			paizhaoImage.setEnabled(true);
			startPreview(cameraInfo);
		}
	};
}
