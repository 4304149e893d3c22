/*
 * Captures an avatar photo with the device camera and returns it as a file path. The camera's life
 * follows the preview surface: surfaceCreated opens one and surfaceDestroyed releases it, while
 * cameraIndex and cameraInfo remember which one to reopen. switchCamera toggles between a front
 * and a back camera, and startPreview sets sizes, orientation and focus for whichever camera is in
 * the field. A shot goes through jpegCallback, which decodes the image, rotates it to portrait and
 * saves it to a temporary file. It then finishes with the path in the "image" extra, or restarts
 * the preview after a failure.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvitia.TalviTiaClient;
import com.talvitia.mmx.R;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.utils.BitmapUtil;
import com.talvitia.ycy.utils.CameraParams;
import com.talvitia.ycy.utils.CameraUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

public class AvatarTakePhotoActivity extends Activity {

	private SurfaceView cameraView;
	private SurfaceHolder holder;
	private ImageView xuanzhuanImage;
	private ImageView paizhaoImage;
	
	private Camera camera;
	private Camera.CameraInfo cameraInfo;
	
	/**
	 * Holds the facing that is currently open, not the one wanted next; at 1, switchCamera looks
	 * for a front camera, so the first opening, which goes through switchCamera, picks the front
	 * camera when the device has more than one.
	 */
	private int cameraPosition = 1; ///< 1 为后置, 0为前置
	
	private int cameraIndex;
	
	private File photoFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_take_photo);
		
		ImageView quxianImage = (ImageView)findViewById(R.id.quxianImage);
		quxianImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		cameraView = (SurfaceView)findViewById(R.id.cameraView);
		holder = cameraView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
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
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
				
			}
		});
		
		paizhaoImage = (ImageView)findViewById(R.id.paizhaoImage);
		paizhaoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// No camera when its preview could not be set up: nothing to shoot with. The shutter
				// stays disabled until the shot is dealt with, so a second tap starts no second shot.
				if (camera == null) {
					return;
				}
				paizhaoImage.setEnabled(false);
				camera.takePicture(null, null, jpegCallback);
			}
		});
		
		xuanzhuanImage = (ImageView)findViewById(R.id.xuanzhuanImage);
		xuanzhuanImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchCamera();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
	}

	private void openCamera(){
		// With no cameraInfo yet no camera has been chosen, so switchCamera picks one; after that,
		// a recreated surface reopens the same cameraIndex and keeps the user's choice.
		if (cameraInfo == null) {
			switchCamera();
		}
		else {
			closeCamera();
			camera = Camera.open(cameraIndex);
			startPreview(cameraInfo);
		}
	}
	
	private void closeCamera(){
		// stopPreview and release each have their own try, so a failing stop still lets release
		// run; camera is nulled in every case, which is how the paizhaoImage listener knows there
		// is no camera.
		try{
			if (camera != null) {
				camera.stopPreview();
			}
		}catch(Exception e){}
		try{
			if (camera != null) {
				camera.release();
			}
		}catch(Exception e){}
		
		camera = null;
	}
	
	private void switchCamera(){
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		int cameraCount = Camera.getNumberOfCameras();
		// With one camera there is nothing to switch to: xuanzhuanImage is hidden and camera 0 is
		// used whatever its facing.
		if (cameraCount == 1) {
			xuanzhuanImage.setVisibility(View.INVISIBLE);
			Camera.getCameraInfo(0, cameraInfo);
			closeCamera();
			camera = Camera.open(0);
			cameraIndex = 0;
			startPreview(cameraInfo);
		}
		else {
			// Takes the first camera whose facing is opposite to cameraPosition. If none matches,
			// nothing is opened and the current camera, or none, stays; with zero cameras the loop
			// does not run and camera stays null.
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				
				if (cameraPosition == 1) {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						if (camera != null) {
							camera.stopPreview();
							camera.release();
							camera = null;
						}
						camera = Camera.open(i);
						cameraIndex = i;
						startPreview(cameraInfo);
						cameraPosition = 0;
						break;
					}
				}
				else {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						if (camera != null) {
							camera.stopPreview();
							camera.release();
							camera = null;
						}
						camera = Camera.open(i);
						cameraIndex = i;
						startPreview(cameraInfo);
						cameraPosition = 1;
						break;
					}	
				}
			}
		}
	}

	private void startPreview(Camera.CameraInfo cameraInfo){
		// Stored before anything can fail, so jpegCallback and a later openCamera use this
		// camera's info even when the setup below throws.
		this.cameraInfo = cameraInfo;
		try{
			Camera.Parameters parameters = camera.getParameters();
			
			CameraParams.PPSize psz = CameraParams.getInstance().getBestSize(parameters);
			
			parameters.setPreviewSize(psz.getPreviewSize().width, psz.getPreviewSize().height);
			parameters.setPictureSize(psz.getPictureSize().width, psz.getPictureSize().height);			
			
			Rect surfaceRect = cameraView.getHolder().getSurfaceFrame();
			// The surface keeps the full width and takes a height of width times the rate of the
			// chosen size pair; e.g. a width of 1080 with a rate of 1.5 gives 1620.
			int surfaceHeight = Math.round(surfaceRect.width() * psz.getRate());
			cameraView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, surfaceHeight));
			
			parameters.set("orientation", "portrait");
			parameters.set("rotation", 90);
			
			// auto focus
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous focus is preferred and plain auto focus is the fallback; with neither,
			// the camera's default mode stays.
			if (focusModes.contains("continuous-video")){
				parameters.setFocusMode("continuous-video");
			}
			else if (focusModes.contains("auto")){
				parameters.setFocusMode("auto");
			}
			
			camera.setParameters(parameters);
			
			camera.setDisplayOrientation(CameraUtil.getCameraDisplayOrientation(this.getWindowManager().getDefaultDisplay().getRotation(), cameraInfo));
			
			camera.setPreviewDisplay(holder);
			
			camera.startPreview();
		}catch(Exception ex){
			TalviTiaClient.getInstance().reportError(ex);
			closeCamera();
		}
	}
	
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
	        
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        // RGB_565 and a sample of 4 keep memory low: a 4000x3000 JPEG decodes to 1000x750, and
	        // the retry at 8 to 500x375.
	        opts.inPreferredConfig = Bitmap.Config.RGB_565;
	        opts.inSampleSize = 4;
	        opts.inPurgeable = true;
	        
	        Bitmap cameraBmp = null;
	        
	        try { 
	        	cameraBmp = BitmapFactory.decodeStream(bais, null, opts);
	        } catch (OutOfMemoryError e) {
	        	opts.inSampleSize = 8;
	        	// the first decode has read the stream: the retry starts again from its start
	        	bais.reset();
	        	try {
	        		cameraBmp = BitmapFactory.decodeStream(bais, null, opts);
	        		
	        	} catch (OutOfMemoryError e1) {
	        		
	        	}
	        }
	        
	        if (cameraBmp != null) {
	        	Bitmap cameraBmp2 = null;
	        	
	        	if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        		// front camera images are rotated before use
	        		int degree = 180;
	        		
	        		// The 180 base is added to any degree BitmapUtil reports for the bitmap,
	        		// modulo 360; e.g. 270 gives (270+180)%360 = 90.
	        		int bitmapDegree = BitmapUtil.getBitmapDegree(cameraBmp);
	        		if (bitmapDegree > 0) {
	        			degree = (bitmapDegree + degree) % 360;
	        		}
	        		
	        		if (degree > 0) {
	        			cameraBmp2 = BitmapUtil.rotateBitmap(cameraBmp, degree);
	        		}
	        		
	        		cameraBmp.recycle();
	        	}
	        	else {
	        		cameraBmp2 = cameraBmp;
	        	}
	        	
	            // Landscape results are turned a quarter turn, so the saved photo is at least as
	            // tall as it is wide; e.g. 1000x750 becomes 750x1000.
	            if (cameraBmp2.getWidth() > cameraBmp2.getHeight()) {
	                // 强制竖排
	                cameraBmp2 = BitmapUtil.rotateBitmap(cameraBmp2, 90);
	            } 
	            
	            // saveToTmp returns null on failure, which is checked below; the bitmap is
	            // recycled either way, since only the file is passed on.
	            photoFile = ImageManager.saveToTmp(cameraBmp2);
	        	cameraBmp2.recycle();
	        	
	        	if (photoFile != null) {
	        		Intent intn = new Intent();
	        		// AvatarActivity reads this path under the same "image" key for request 113.
	        		intn.putExtra("image", photoFile.getPath());
	        		setResult(RESULT_OK, intn);
	        		
	        		finish();
	        		return;
	        	}
	        	else {
	        		MessageBox.show(AvatarTakePhotoActivity.this, "照片保存失败");
	        	}
	        }
	        else {
	        	MessageBox.show(AvatarTakePhotoActivity.this, "照片读取失败");
	        }
	        // The shot stopped the preview: it is restarted with the same camera and the shutter
	        // comes back on for another try.
	        paizhaoImage.setEnabled(true);
	        startPreview(cameraInfo);
		}
	};
}
