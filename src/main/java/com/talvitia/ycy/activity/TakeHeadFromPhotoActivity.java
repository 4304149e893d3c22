/*
 * Lets the user frame a photo in a zoomable, rotatable view and cut a head image out of the framed
 * area. onCreate reads the photo file and the useLocal flag, decodes the photo scaled to the
 * window, and wires the album, shoot and cancel buttons. The shoot button calls makeHead, which
 * masks, crops and saves the visible area as a PNG. It then either returns the file path at once
 * or uploads the file and lets uploadHeadPhotoListener return the server's id and URL, with the
 * same four extras on both paths.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talvitia.mmx.R;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.tasks.UploadHeadPhotoTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TakeHeadFromPhotoActivity extends Activity {

	private File photoFile;
	private ImageView paizhaoImage ;
	private ImageView xiangcheImage ;

	private View topView ;
	private View leftView ;

	private ImageView headImage ;
	private PhotoViewAttacher photoAttacher;
	private PhotoView photoView ;
	private Handler mHandler=new Handler() ;
	/**
	 * When true makeHead hands the saved file path straight back; when false it uploads the file
	 * first.
	 */
	private boolean useLocal ;
	/**
	 * Posted after a delay when decoding fails; onDestroy removes it so it cannot run after the
	 * activity is gone.
	 */
	private Runnable mRunnable=new Runnable(){
		@Override
		public void run() {
			MessageBox.show(TakeHeadFromPhotoActivity.this, "打开图片出错") ;
		}
	} ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_head_from_photo);

		// Saved state wins over the intent, so a recreated activity reopens the same photo.
		if (savedInstanceState != null) {
			this.photoFile = (File)savedInstanceState.get("photofile") ;
			useLocal=savedInstanceState.getBoolean("uselocal") ;
		}
		else {
			this.photoFile = (File)getIntent().getExtras().get("photofile") ;
			useLocal=getIntent().getExtras().getBoolean("uselocal") ;
		}


		topView=this.findViewById(R.id.topView) ;
		leftView=this.findViewById(R.id.leftView) ;
		headImage=(ImageView)findViewById(R.id.headImage) ;


		photoView = (PhotoView) findViewById(R.id.photoView);


		//加载图片

		BitmapFactory.Options bmpFactoryOptions=new BitmapFactory.Options() ;
		bmpFactoryOptions.inJustDecodeBounds=true ;
		BitmapFactory.decodeFile(photoFile.getPath(), bmpFactoryOptions) ;

		int winH=Global.getInstance().getWindowHeight() ;
		int winW=Global.getInstance().getWindowWidth() ;

		// Each side is compared with 1.2 times the window and rounded up. Example: a 4000 px tall
		// photo on a 1600 px window gives ceil(4000/1920)=3, and a 3000 px wide photo on a 1000 px
		// window gives ceil(3000/1200)=3.
		int heightRatio=(int)Math.ceil(bmpFactoryOptions.outHeight/(winH*1.2)) ;
		int widthRatio=(int)Math.ceil(bmpFactoryOptions.outWidth/(winW*1.2)) ;

		Bitmap bmp=null ;
		// Subsampling happens only when both ratios exceed 1, using the larger one. A photo that
		// is too large on one side only is decoded at full size in the other branch.
		if (heightRatio > 1 && widthRatio > 1) {
			bmpFactoryOptions.inSampleSize=heightRatio>widthRatio?heightRatio:widthRatio ;
			bmpFactoryOptions.inJustDecodeBounds=false ;
			bmp=BitmapUtil.getBitmapFromFile(photoFile.getPath(), bmpFactoryOptions) ;

			if (bmp == null) {
				// A null bitmap is treated as running out of memory, so one retry is made at
				// double the sample size; if that also fails, bmp stays null.
				bmpFactoryOptions.inSampleSize*=2 ;  //内存不足的处理
				bmp=BitmapUtil.getBitmapFromFile(photoFile.getPath(), bmpFactoryOptions) ;
			}
		}
		else {
			//原始不需要处理，但为了缩放图像时过大的图像有更好的视角效果，作了处理
			bmp=BitmapUtil.getBitmapFromFile(photoFile.getPath()) ; //原始
			if (bmp != null) {
				// Pads the image onto a white canvas, 1.67 times a side shorter than the window
				// and 1.33 times otherwise. Example: an 800 px wide image on a 1080 px window gets
				// w=1336 and is drawn at x=(1336-800)/2=268.
				int w=(int)Math.round(bmp.getWidth()*(bmp.getWidth()<Global.getInstance().getWindowWidth()?1.67:1.33)) ;
				int h=(int)Math.round(bmp.getHeight()*(bmp.getHeight()<Global.getInstance().getWindowHeight()?1.67:1.33)) ;

				Bitmap bmp2=Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565) ;
				bmp2.eraseColor(Color.WHITE) ;  //ARGB
				Canvas canvas=new Canvas(bmp2) ;
				Paint bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				bitPaint.setDither(true);
				canvas.drawBitmap(bmp, (w-bmp.getWidth())/2, (h-bmp.getHeight())/2, bitPaint) ;

				bmp.recycle();
				bmp=bmp2 ;
			}
		}


		if (bmp != null) {
			photoView.setImageBitmap(bmp);
			photoAttacher = new PhotoViewAttacher(photoView) ;
			photoAttacher.setRotatable(true) ;
		}
		else {
			mHandler.postDelayed(mRunnable, 500L) ; //延迟显示错误提示
		}




		//相册
		xiangcheImage=(ImageView)findViewById(R.id.xiangcheImage) ;
		xiangcheImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Result code 1001 with no data lets the caller tell the album button apart from a
				// finished head, which arrives as RESULT_OK.
				setResult(1001) ; 
				finish() ;

			}
		}) ;

		//拍照
		paizhaoImage=(ImageView)findViewById(R.id.paizhaoImage) ;
		paizhaoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Nothing to cut out when the photo could not be read.
				if (photoAttacher == null) return ;

				// The button stays disabled so a second tap cannot start a second crop or upload.
				// On the upload path the listener re-enables it, and a failed save does.
				paizhaoImage.setEnabled(false) ;

				makeHead() ;
			}
		}) ;

		//取消
		ImageView quxiaoImage=(ImageView)findViewById(R.id.quxianImage) ;
		quxiaoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish() ;
			}
		}) ;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putSerializable("photofile", photoFile) ;
		outState.putBoolean("uselocal", useLocal) ;

		super.onSaveInstanceState(outState) ;
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState) ;

		this.photoFile = (File)savedInstanceState.get("photofile") ;
		useLocal=savedInstanceState.getBoolean("uselocal") ;
	}

	@Override
	public void onDestroy(){
		mHandler.removeCallbacks(mRunnable) ;
		super.onDestroy() ;
	}

	private void makeHead() {
		//取得原图头像区域
		Bitmap bitmap=photoAttacher.getVisibleRectangleBitmap() ;
		Rect srcRect=new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) ;

		// The head frame sits right of leftView and below topView, so its rectangle starts at
		// their width and height and has headImage's size.
		Rect destRect=new Rect(leftView.getWidth(), topView.getHeight(), leftView.getWidth()+headImage.getWidth(), topView.getHeight()+headImage.getHeight()) ;
		Bitmap mask=BitmapFactory.decodeResource(getResources(), R.drawable.touxiang) ;
		Bitmap destBmp=com.talvitia.ycy.utils.BitmapUtil.getHeadByMask(bitmap, srcRect, mask, destRect) ;

		bitmap.recycle(); 

		//进行裁剪
		String headRectJsonStr="{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}" ; 
		try {
			JSONObject jsonObj=new JSONObject(headRectJsonStr) ;

			int left=jsonObj.getInt("left") ;
			int top=jsonObj.getInt("top") ;
			int right=jsonObj.getInt("right") ;
			int bottom=jsonObj.getInt("bottom") ;

			destBmp=Bitmap.createBitmap(destBmp, left, top, right-left, bottom-top) ;
		} catch (JSONException e) {
			Log.w("YCY",  e.getMessage()) ;
		}

		//保存成文件
		File photoFile=ImageManager.saveToTmp(destBmp, Bitmap.CompressFormat.PNG) ;
		destBmp.recycle();

		//作头像
		if (photoFile != null) {


			if (useLocal) {
				Intent data=new Intent() ;
				data.putExtra("photofile", photoFile.getPath()) ;
				data.putExtra("imageid", 0) ;
				data.putExtra("imageurl", "") ;
				data.putExtra("headrect", headRectJsonStr) ; 
				setResult(Activity.RESULT_OK, data) ;
				finish() ;
			}
			else {
				UploadHeadPhotoTask task=new UploadHeadPhotoTask() ;
				task.setTaskListener(this.uploadHeadPhotoListener) ;
				task.execute(photoFile) ;
			}

		}
		else {
			MessageBox.show(TakeHeadFromPhotoActivity.this, "图片保存失败") ;
			paizhaoImage.setEnabled(true) ;
		}


	}
	private TaskListener uploadHeadPhotoListener=new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			// state 0 means the request completed and errCode 0 means the server accepted it. A
			// server error shows the server's message, and a failed request shows a generic retry
			// message.
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					//保存信息
					Intent data=new Intent() ;
					data.putExtra("photofile", "") ;
					data.putExtra("imageid", result.getInt("ImageId")) ;
					data.putExtra("imageurl", result.getString("ImageUrl")) ;
					data.putExtra("headrect", "{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}") ;
					setResult(Activity.RESULT_OK, data) ;
					finish() ;
				}
				else {
					MessageBox.show(TakeHeadFromPhotoActivity.this, result.getErrMsg()) ;
				}
			}
			else {
				MessageBox.show(TakeHeadFromPhotoActivity.this, "访问异常，请重试") ;
			}
			// Runs on every outcome, so a failed upload can be tried again.
			paizhaoImage.setEnabled(true) ;
		}
	} ;

}
