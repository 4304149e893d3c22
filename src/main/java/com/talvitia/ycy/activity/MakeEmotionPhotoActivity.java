/*
 * Lets the user photograph a face, or pick a photo, for an emotion pack, and passes the cut-out
 * head on to MakeEmotionResultActivity. Surface callbacks open the camera when the preview surface
 * exists and close it when it goes away. A shutter press sends the JPEG to jpegCallback, which
 * decodes, rotates, masks, crops and saves it as a PNG. It then either shows the result at once or
 * uploads the file, and uploadHeadPhotoListener shows the result when the upload ends. The album
 * path goes through ImageBrowserActivity and TakeHeadFromPhotoActivity, chained by request codes
 * in onActivityResult. camera, cameraIndex and cameraInfo are shared: startPreview expects camera
 * to be already opened.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvitia.TalviTiaClient;
import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.domain.EmotionPack;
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

public class MakeEmotionPhotoActivity extends Activity {
	private EmotionPack pack;
	/**
	 * Raw array as received; onSaveInstanceState stores this one, and onCreate rebuilds emotions
	 * from it.
	 */
	private Parcelable[] parcels;
	private Emotion[] emotions;
	private View topView,leftView;
	private ImageView headImage;
	private ImageView xuanzhuanImage,xiangcheImage,paizhaoImage;
	
	/**
	 * 1 makes the next switchCamera look for a front camera, 0 for a back one; switchCamera flips
	 * it on each success, so the first camera opened is the front one.
	 */
	private int cameraPosition = 1;
	private SurfaceView cameraView;
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * Index of the open camera, kept so openCamera can reopen the same one after the surface is
	 * recreated.
	 */
	private int cameraIndex;
	private Camera.CameraInfo cameraInfo;
	/**
	 * Height-to-width ratio for the first preview layout, before a camera is open; startPreview
	 * later replaces it with the chosen size's own rate.
	 */
	private float rate = 1.333f; 
	
	private boolean uselocal = true; //测试本地版
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_make_photo);
		
		// After a restart the bundle written by onSaveInstanceState is used, with the same keys as
		// the launching intent's extras.
		if(savedInstanceState != null){
			pack = (EmotionPack) savedInstanceState.get("pack");
			parcels = savedInstanceState.getParcelableArray("emotions");
		}else{
			pack = (EmotionPack) this.getIntent().getExtras().get("pack");
			parcels = (Parcelable[]) this.getIntent().getExtras().get("emotions");
		}
		emotions = new Emotion[parcels.length];
		for(int i=0;i<emotions.length;i++){
			emotions[i] = (Emotion)parcels[i];
		}
		
		cameraView = (SurfaceView) this.findViewById(R.id.cameraView);
		// For example a 720-pixel-wide window gives 720 × 1.333 = 959.76, rounded to 960.
		int height = Math.round(Global.getInstance().getWindowWidth()*rate);
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(Global.getInstance().getWindowWidth(), height);
		cameraView.setLayoutParams(lParams);
		holder = cameraView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				closeCamera();
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				openCamera();
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {}
		});		
		
		xiangcheImage = (ImageView) this.findViewById(R.id.xiangcheImage);
		xiangcheImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MakeEmotionPhotoActivity.this.openAlbum();				
			}			
		});
		paizhaoImage = (ImageView) this.findViewById(R.id.paizhaoImage);
		paizhaoImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The shutter stays disabled until the shot is dealt with: the upload listener turns
				// it back on, and onPictureTaken does on every other path.
				// No camera when its preview could not be set up: nothing to shoot with.
				if(camera == null)
					return;
				paizhaoImage.setEnabled(false);
				camera.takePicture(null, null, jpegCallback);
			}			
		});
		xuanzhuanImage = (ImageView) this.findViewById(R.id.xuanzhuanImage);
		xuanzhuanImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});		
		ImageView quxiaoImage = (ImageView) this.findViewById(R.id.quxianImage);
		quxiaoImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MakeEmotionPhotoActivity.this.finish();
			}			
		});
		
		topView = findViewById(R.id.topView);
		leftView = findViewById(R.id.leftView);
		headImage = (ImageView) this.findViewById(R.id.headImage);
		
	}

	@Override   
	public void onSaveInstanceState(Bundle outState){  
		outState.putSerializable("pack", pack);
		outState.putParcelableArray("emotions", parcels);
	    super.onSaveInstanceState(outState);  
	} 
	
	@Override    
	public void onRestoreInstanceState(Bundle savedInstanceState){    
	    super.onRestoreInstanceState(savedInstanceState);    
	    pack = (EmotionPack) savedInstanceState.get("pack");
		parcels = savedInstanceState.getParcelableArray("emotions");
	}  	

	
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() 
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			// inSampleSize 2 halves each side, so a quarter of the pixels, and RGB_565 uses two
			// bytes per pixel, keeping the decoded photo small.
			opts.inSampleSize = 2;
			opts.inPurgeable = true;
			Bitmap cameraBmp = null;
			try{
				cameraBmp = BitmapFactory.decodeStream(bais, null, opts);
			}catch(OutOfMemoryError e){
				opts.inSampleSize = 4;
				bais.reset();
				try{
					// The stream has been read by the first decode, so it is reset to the start of the
					// data first. If this fails too, cameraBmp stays null and the "read failed" message
					// is shown.
					cameraBmp = BitmapFactory.decodeStream(bais, null, opts);
				}catch(OutOfMemoryError ee){}
			}
			
			if(cameraBmp !=null){	
				Bitmap cameraBmp2 = null;
				// Front-camera shots get a 180-degree turn added to whatever rotation BitmapUtil
				// reports for the bitmap; a reported 90 gives (90 + 180) % 360 = 270.
				if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
					int degree = 180;
					int bitmapDegree = BitmapUtil.getBitmapDegree(cameraBmp);
					if(bitmapDegree>0)
						degree = (bitmapDegree+degree)%360;
					if(degree>0)
						cameraBmp2 = BitmapUtil.rotateBitmap(cameraBmp, degree);
					cameraBmp.recycle();
				}else{
					cameraBmp2 = cameraBmp;
				}
				
				// A landscape frame is turned a quarter turn so the photo is always handled in
				// portrait.
				if(cameraBmp2.getWidth()>cameraBmp2.getHeight())
					cameraBmp2 = BitmapUtil.rotateBitmap(cameraBmp2, 90);
				
				Rect surfaceFrame = cameraView.getHolder().getSurfaceFrame();
				// The head frame in preview coordinates: it starts where leftView ends
				// horizontally and topView ends vertically, and is as large as headImage.
				Rect headrect = new Rect(leftView.getWidth(), topView.getHeight(), leftView.getWidth()+headImage.getWidth(), topView.getHeight()+headImage.getHeight());
				Bitmap maskBmp = BitmapFactory.decodeResource(getResources(), R.drawable.touxiang);
				Bitmap destBmp = BitmapUtil.getHeadByMask(cameraBmp2, surfaceFrame, maskBmp, headrect);				
				cameraBmp2.recycle();
				
				try {
					// Fixed crop box applied to the masked image: it keeps a region 540 − 60 = 480
					// wide and 593 − 7 = 586 high. If parsing failed, the uncropped image would be
					// saved.
					JSONObject jsonObj = new JSONObject("{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}");	
					int left = jsonObj.getInt("left");						
					int top = jsonObj.getInt("top");						
					int right = jsonObj.getInt("right");						
					int bottom = jsonObj.getInt("bottom");		
					destBmp = Bitmap.createBitmap(destBmp, left, top, right - left, bottom - top);
				} catch (JSONException e) {
					Log.w("YCY", e.getMessage());
				}
				
				File photoFile = ImageManager.saveToTmp(destBmp, Bitmap.CompressFormat.PNG);
				destBmp.recycle();
				if(photoFile != null){
					// With uselocal set, no upload happens: the result screen gets an image id of
					// 0, an empty URL and the saved file's path.
					if(uselocal){
						showResult(0, "", photoFile.getPath(), "{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}");
					}else{
						UploadHeadPhotoTask task = new UploadHeadPhotoTask();
						task.setTaskListener(uploadHeadPhotoListener);
						task.execute(photoFile);
						// Returns early so the shutter and preview stay off until
						// uploadHeadPhotoListener runs.
						return;
					}
				}
				else
					MessageBox.show(MakeEmotionPhotoActivity.this, "照片保存失败");
			}else{
				MessageBox.show(MakeEmotionPhotoActivity.this, "照片读取失败");
			}
			// Off the upload path, what the upload listener does: the shutter back on, the preview
			// restarted with the same camera.
			paizhaoImage.setEnabled(true);
			startPreview(cameraInfo);
		}
	};
	
	private TaskListener uploadHeadPhotoListener = new TaskListener(){
		
		@Override
		public void onComplete(DataResult result) {
			// state 0 means the request itself completed; only then is the server's own error code
			// checked.
			if(result.state == 0){
				if(result.getErrCode() == 0){
					// The server's image id and URL go on with an empty local path, together with
					// the same crop box that jpegCallback uses.
					showResult(result.getInt("ImageId"), result.getString("ImageUrl"), "", "{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}");
				}
				else
					MessageBox.show(MakeEmotionPhotoActivity.this, result.getErrMsg());
			}
			else
				MessageBox.show(MakeEmotionPhotoActivity.this, "访问异常，请重试");
			paizhaoImage.setEnabled(true);
			startPreview(cameraInfo);
		}
	};

	private void openAlbum(){
		Intent intent = new Intent();
		intent.setClass(MakeEmotionPhotoActivity.this, ImageBrowserActivity.class);
		// Request code 111 is answered in onActivityResult, which continues to the head-cutting
		// step.
		startActivityForResult(intent, 111);		
	}	
	/**
	 * Passes every value the result screen needs as extras: the pack, the typed emotions, either
	 * the server image id and URL or a local file path, the head rectangle as JSON text, and the
	 * uselocal flag.
	 */
	private void showResult(int imageId, String imageUrl, String photoFile, String headRect){
		Intent intn = new Intent();
		intn.setClass(MakeEmotionPhotoActivity.this, MakeEmotionResultActivity.class);
		intn.putExtra("pack", pack);
		intn.putExtra("emotions", emotions);
		intn.putExtra("imageid", imageId);
		intn.putExtra("imageurl", imageUrl);
		intn.putExtra("photofile", photoFile);
		intn.putExtra("headrect", headRect);
		intn.putExtra("uselocal", uselocal);
		MakeEmotionPhotoActivity.this.startActivity(intn);			
	}
	
	@Override    
	public void onActivityResult(int requestCode, int resultCode, Intent data){    
	    if(requestCode == 111){	    	
            if(Activity.RESULT_OK == resultCode)
            {
            	// The browser returns the chosen image's path under "image"; it goes to
            	// TakeHeadFromPhotoActivity as a File extra, under request code 112.
            	File photoFile = new File(data.getExtras().getString("image"));
        		Intent intn = new Intent();
        		intn.setClass(MakeEmotionPhotoActivity.this, TakeHeadFromPhotoActivity.class);	        		
        		intn.putExtra("uselocal", uselocal);
        		intn.putExtra("photofile", photoFile);
        		startActivityForResult(intn, 112);
            }
					    
	    }else if(requestCode == 112){	    	
            if(Activity.RESULT_OK == resultCode)
            {
            	// A successful cut returns the same four values showResult takes, so they are
            	// passed straight through.
            	int imageId = data.getExtras().getInt("imageid");
            	String imageUrl = data.getExtras().getString("imageurl");
            	String headRect = data.getExtras().getString("headrect");
            	String photoFile = data.getExtras().getString("photofile");
            	showResult(imageId, imageUrl, photoFile, headRect);
				
            }else if(resultCode == 1001)
            {
            	// retake: pick another photo from the album
            	this.openAlbum();
            	
            }
					    
	    }
	}


	private void openCamera(){
		// On the first surface creation there is no cameraInfo yet, so switchCamera chooses a
		// camera; afterwards the camera last used is reopened by its index.
		if(cameraInfo == null)
			switchCamera();
		else{
			// Releases any camera still held before opening, since Camera.open fails on a camera
			// that is already open.
			closeCamera();
			camera = Camera.open(cameraIndex);
			startPreview(cameraInfo);	
		}
	}
	private void closeCamera(){
    	// Each step has its own try so a failed stopPreview still lets release run; camera is
    	// nulled either way, which makes the shutter click do nothing.
    	try{
    		if(camera != null)
    			camera.stopPreview();
    	}catch(Exception e){}
    	try{
    		if(camera != null)
    			camera.release();
    	}catch(Exception e){}
    	camera = null;	
	}
	private void switchCamera(){
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		// With only one camera there is nothing to switch to, so the toggle button is hidden and
		// camera 0 is opened whichever way it faces.
		if(cameraCount == 1){
			this.xuanzhuanImage.setVisibility(View.INVISIBLE); //不再显示旋转摄像头按钮
			Camera.getCameraInfo(0, cameraInfo);
			closeCamera();
			camera = Camera.open(0);
			cameraIndex = 0;
			startPreview(cameraInfo);
		}else{
			// Walks the cameras in index order and opens the first one facing the wanted way; on
			// success cameraPosition is flipped so the next call looks for the other side.
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if(cameraPosition == 1){
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						closeCamera();
						camera = Camera.open(i);
						cameraIndex = i;
						startPreview(cameraInfo);
						cameraPosition = 0;
						break;
					}
				}else{							
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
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
	}
	private void startPreview(Camera.CameraInfo info){
		// Stored before anything can fail, so jpegCallback and the listener can restart the
		// preview with the same camera.
		this.cameraInfo = info;		    		
	    try {
	    	Camera.Parameters parameters = camera.getParameters();
	    	CameraParams.PPSize psz = CameraParams.getInstance().getBestSize(parameters);
            parameters.setPreviewSize(psz.getPreviewSize().width, psz.getPreviewSize().height);
            parameters.setPictureSize(psz.getPictureSize().width, psz.getPictureSize().height);
			Rect surfaceRect = cameraView.getHolder().getSurfaceFrame();
			// The surface is resized to the chosen size's rate at its current width; a 1080-wide
			// surface at rate 1.333 becomes 1440 high.
			int surfaceHeight = Math.round(surfaceRect.width() * psz.getRate());
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, surfaceHeight);
			cameraView.setLayoutParams(lParams);        
		    parameters.set("orientation", "portrait");
		    // "rotation" turns the saved JPEG by 90 degrees, while setDisplayOrientation below
		    // only turns the on-screen preview.
		    parameters.set("rotation", 90);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is preferred, then auto; if neither is supported the camera's
            // default focus mode is kept.
            if (focusModes.contains("continuous-video"))
                parameters.setFocusMode("continuous-video");
            else if (focusModes.contains("auto"))
            	parameters.setFocusMode("auto");
		    camera.setParameters(parameters);		
            camera.setDisplayOrientation(CameraUtil.getCameraDisplayOrientation(MakeEmotionPhotoActivity.this.getWindowManager().getDefaultDisplay().getRotation(), info));
			camera.setPreviewDisplay(holder);
			camera.startPreview();
	    }catch(Exception e){
			TalviTiaClient.getInstance().reportError(e);
	    	closeCamera();
	    }
		
	}
}
