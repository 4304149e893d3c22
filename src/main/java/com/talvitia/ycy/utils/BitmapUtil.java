/*
 * Static bitmap helpers that read an EXIF rotation angle from an in-memory bitmap or from a file
 * path, rotate or scale a bitmap with a Matrix, and build a 600x600 head image. The head image is
 * made by cutting a region from a resized camera frame and drawing a mask over it. Each method
 * keeps no state and returns either an int angle or a new Bitmap; the in-memory angle read goes
 * through a temporary PNG written by ImageManager.saveToTmp.
 */
package com.talvitia.ycy.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.talvitia.ycy.ImageManager;

import java.io.File;
import java.io.IOException;

public class BitmapUtil {

	// 获取图片的角度
	public static int getBitmapDegree(Bitmap bmp) {
		// -1 is kept only when the temporary file cannot be created or the EXIF read throws, since
		// the catch below is empty; once the orientation is read, any value other than 90, 180 or
		// 270 gives 0.
		int degree = -1;
		File tmpFile = ImageManager.saveToTmp(bmp, Bitmap.CompressFormat.PNG);
		if (tmpFile == null) {
			Log.d("YCY", "Error creating media file");
			return degree;
		}

		try {
			ExifInterface exif = new ExifInterface(tmpFile.getPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
			}
		} catch (Exception e) {

		}

		return degree;
	}

	// 旋转图片
	public static Bitmap rotateBitmap(Bitmap bmp, float degree) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degree); 
		// The whole source is passed and createBitmap applies the matrix with filtering; for 90 or
		// 270 degrees the result has its sides swapped, so 400x300 becomes 300x400.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	// 缩放图片
	public static Bitmap scaleBitmap(Bitmap bmp, int width, int height) {
		Matrix matrix = new Matrix();
		// The cast to float comes before the division, so 200 over 400 gives 0.5 rather than
		// integer 0; the two factors are set independently, so the aspect ratio follows the
		// requested width and height.
		float scaleWidth = ((float) width / bmp.getWidth());  
		float scaleHeight = ((float) height / bmp.getHeight());
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	// 使用mask处理图片
	public static Bitmap getHeadByMask(Bitmap cameraBmp, Rect rect, Bitmap maskBmp, Rect headRect) {
	     Paint bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitPaint.setDither(true);
        // The paint draws both layers with XOR. The first draw lands on an empty canvas and copies
        // the head as is. The second keeps mask pixels only where the head is transparent and head
        // pixels only where the mask is transparent, and clears areas where both are opaque.
        bitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        
         
        // 比较两个Bitmap要统一大小
        Bitmap resizeBmp = cameraBmp;
        // Both axes are scaled to rect's size, but only when the width differs, so headRect is
        // read in rect's coordinates; for example, a 1280x720 frame with a 640x360 rect gets
        // factors 0.5 and 0.5.
        if (cameraBmp.getWidth() != rect.width()) {
        		float scaleWidth = (rect.width() * 1.0f) / cameraBmp.getWidth();
        		float scaleHeight = (rect.height() * 1.0f) / cameraBmp.getHeight();
        		Matrix matrix = new Matrix();
        		matrix.postScale(scaleWidth, scaleHeight); 
        		resizeBmp = Bitmap.createBitmap(cameraBmp, 0, 0, cameraBmp.getWidth(), cameraBmp.getHeight(), matrix, true);
        } 
         
        // The output is 600x600 whatever headRect's size, so the cut region is stretched to fill
        // it.
        Bitmap destBmp = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(destBmp);  
        // headRect must lie inside resizeBmp, or createBitmap throws.
        Bitmap headBmp = Bitmap.createBitmap(resizeBmp, headRect.left, headRect.top, headRect.width(), headRect.height());
         
        // 画头像
        canvas.drawBitmap(headBmp, new Rect(0, 0, headBmp.getWidth(), headBmp.getHeight()), new Rect(0,0,destBmp.getWidth(),destBmp.getHeight()), bitPaint);
        // The cut region is freed right after drawing, since only destBmp is returned.
        headBmp.recycle(); 
  
        // 画边框
        canvas.drawBitmap(maskBmp,new Rect(0, 0, maskBmp.getWidth(), maskBmp.getHeight()), new Rect(0,0,destBmp.getWidth(),destBmp.getHeight()), bitPaint);
   
        return destBmp;
	}
	
	/** 
	   * 读取图片属性：旋转的角度 
	   * @param path 图片绝对路径 
	   * @return degree旋转的角度 
	   */  
	  public static int readBitmapDegree(String path) {  
	      // An unreadable file and an unlisted orientation both leave 0 here; the IOException is
	      // only printed.
	      int degree = 0;  
	      try {  
	              ExifInterface exifInterface = new ExifInterface(path);  
	              int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);  
	              switch (orientation) {  
	              case ExifInterface.ORIENTATION_ROTATE_90:  
	                      degree = 90;  
	                      break;  
	              case ExifInterface.ORIENTATION_ROTATE_180:  
	                      degree = 180;  
	                      break;  
	              case ExifInterface.ORIENTATION_ROTATE_270:  
	                      degree = 270;  
	                      break;  
	              }  
	      } catch (IOException e) {  
	              e.printStackTrace();  
	      }  
	      return degree;  
	} 
	  
	  
}
