/*
 * Composites a head image into a downloaded game image on the device and writes the result as a
 * PNG, off the UI thread. The game image is fetched through downImage, which reuses a copy in the
 * cache directory when one exists. The head bitmap is scaled so that its head rectangle matches
 * the game image's target rectangle, drawn onto a white canvas, and then covered by the game
 * image. The output path, or an error, goes back in a DataResult that onPostExecute hands to the
 * listener.
 */
package com.talvitia.ycy.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talvitia.utils.BitmapUtil;
import com.talvitia.utils.MD5Util;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.domain.GameImage;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MakeGameImageLocalTask extends AsyncTask<Object, String, DataResult> {
	
	/**
	 * Receives the result in onPostExecute; if it is still null when the task finishes, the result
	 * is dropped.
	 */
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(Object... params) {
		DataResult dataResult = new DataResult();
		try{
            // The params must be, in order: the GameImage, the path of the head image file, and a
            // JSON object giving the head rectangle with left, top, right and bottom. A wrong type
            // throws ClassCastException, which ends as state -1.
            GameImage gameImg = (GameImage)params[0];
            String headFile = (String)params[1];
            String headRectJson = (String)params[2];
            
            // Null means the download or the cache write failed; that case is reported through
            // result with ErrCode -1, not through state.
            File destFile = downImage(Global.getInstance().getImageUrl(gameImg.getImageUrl2()));
            if (destFile != null)
            {
                // The target rectangle for the head, in the game image's pixel space, comes from
                // the GameImage as JSON with the same four keys.
                JSONObject jsonObj = new JSONObject(gameImg.getTransRect());
                
                RectF destRect = new RectF();
                destRect.left = (float)jsonObj.getDouble("left");
                destRect.top = (float)jsonObj.getDouble("top");
                destRect.right = (float)jsonObj.getDouble("right");
                destRect.bottom = (float)jsonObj.getDouble("bottom");
                
                JSONObject headJsonObj = new JSONObject(headRectJson);
                RectF headRect = new RectF();
                headRect.left = (float)headJsonObj.getDouble("left");
                headRect.top = (float)headJsonObj.getDouble("top");
                headRect.right = (float)headJsonObj.getDouble("right");
                headRect.bottom = (float)headJsonObj.getDouble("bottom");
                
                Bitmap headImg = BitmapUtil.getBitmapFromFile(headFile);
                
                // The scales map the head rectangle's size onto the target's size; the axes are
                // scaled on their own, so the aspect ratio can change. Example: a head 80 wide
                // going into a target 200 wide gives wScale 2.5.
                float wScale = destRect.width() / headRect.width();
                float hScale = destRect.height() / headRect.height();
                Matrix matrix = new Matrix();
                matrix.postScale(wScale, hScale);
                Bitmap scaledHeadImg = Bitmap.createBitmap(headImg, 0, 0, headImg.getWidth(), headImg.getHeight(), matrix, true);
                // The unscaled source is freed at once so that only the scaled copy stays in
                // memory; at scale 1 createBitmap hands back the source itself, which is kept.
                if (scaledHeadImg != headImg)
                    headImg.recycle();
                
                // Puts the head rectangle into the scaled bitmap's coordinates, so the offsets
                // below can use it.
                RectF finalHeadRect = new RectF(headRect.left * wScale, headRect.top * hScale, headRect.right * wScale, headRect.bottom * hScale);
                
                // Places the scaled bitmap so that the head's horizontal centre lands 10 pixels
                // right of the target's centre. Example: target left 100 and width 200 (centre
                // 200), scaled head left 80 and width 160 (centre 160), gives 200 - 160 + 10 = 50.
                int left = (int)(destRect.left + destRect.width()/2 - (finalHeadRect.left + finalHeadRect.width()/2) + 10);
                // The bitmap's top edge sits the scaled head height above the target's bottom.
                // Example: target top 100 and height 300, scaled head height 160, gives 400 - 160
                // = 240. Negative offsets are clamped to 0 below.
                int top = (int)(destRect.top + destRect.height() - finalHeadRect.height());
                if (left < 0)
                    left = 0;
                if (top < 0)
                    top = 0;
                Rect newDestRect = new Rect(left, top, left + scaledHeadImg.getWidth(), top + scaledHeadImg.getHeight());
                
                Paint bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bitPaint.setDither(true);
                bitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                
                Bitmap destImg = BitmapUtil.getBitmapFromFile(destFile.getPath());
                // The canvas is the size of the game image, so any part of the head bitmap lying
                // past its right or bottom edge is cut off.
                Bitmap destBmp = Bitmap.createBitmap(destImg.getWidth(),destImg.getHeight(),Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(destBmp);
                canvas.drawColor(Color.WHITE);
                Rect srcRect = new Rect(0, 0, scaledHeadImg.getWidth(), scaledHeadImg.getHeight());                
                // The head is drawn first and the game image over it with SRC_OVER. As a result
                // the head shows only where the game image is transparent, and white shows where
                // neither one covers.
                canvas.drawBitmap(scaledHeadImg, srcRect, newDestRect, bitPaint);
                scaledHeadImg.recycle();
                
                canvas.drawBitmap(destImg, 0, 0, bitPaint);
                destImg.recycle();
                
                String path = Environment.getExternalStorageDirectory() + Global.getInstance().getTmpDir();
                
                // The name is an MD5 of the head path joined to the image URL, so the same pair
                // always gives the same output path.
                String outfile = path + MD5Util.getMD5String(headFile+gameImg.getImageUrl2()) + ".png";
                ImageManager.saveToTmp(destBmp, Bitmap.CompressFormat.PNG, outfile);
                destBmp.recycle();
                
                dataResult.result = "{\"ErrCode\":0}";
                dataResult.data = outfile;
            }
            else{
            	dataResult.result = "{\"ErrCode\":-1,\"ErrMsg\":\"下载图片失败\"}";
            }
        }
        catch(Exception e){
        	// The exception replaces the result with a fresh one carrying only state -1, so result
        	// and data stay unset.
        	Log.e("YCY", e.getMessage(), e);
        	dataResult = new DataResult();
        	dataResult.state = -1;
        }
		
		return dataResult;
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
	
	 /**
	  * Returns the local file for url, downloading it into the cache directory when it is not
	  * already there. It returns null when the request fails, the status is not 200, or writing
	  * fails.
	  */
	 private File downImage(String url){
         String path = Environment.getExternalStorageDirectory() + Global.getInstance().getCacheDir();
         File destDir = new File(path);
         if (!destDir.exists())
             destDir.mkdirs();

         // The extension is taken from the last '.' in the URL. A URL with no '.' makes substring
         // throw, and doInBackground reports that as state -1.
         String fileext = url.substring(url.lastIndexOf('.'));
         // The cache name is an MD5 of the whole URL, so an existing file for the same URL is
         // returned with no network request.
         String filename = path + MD5Util.getMD5String(url) + fileext;
         File f = new File(filename);
         if (!f.exists()) {
             byte[] bytes = null;
             
			 DefaultHttpClient httpclient = new DefaultHttpClient();
			 HttpGet httpget = new HttpGet(url);
			 
			 try {
				 HttpResponse responce = httpclient.execute(httpget);
				 int statusCode = responce.getStatusLine().getStatusCode();
				 if (HttpStatus.SC_OK == statusCode){
					 bytes = EntityUtils.toByteArray(responce.getEntity());
				 }
			 } catch(Exception e){
				 e.printStackTrace();
			 } finally{
				 // The connection manager is shut down whether execute succeeded, threw, or
				 // returned a non-200 status.
				 httpclient.getConnectionManager().shutdown();
			 }

			 if (bytes != null){
				 FileOutputStream fos = null;
				 try{
					 f.createNewFile();
					 fos = new FileOutputStream(f);
					 fos.write(bytes);
					 fos.flush();
					 fos.close();
					 return f;
				 }
				 catch(Exception e){
					 Log.e("YCY", e.getMessage(), e);
					 // A part written is no cached image: closed and removed, so the next call
					 // downloads it again.
					 try{
						 if (fos != null)
							 fos.close();
					 }
					 catch(Exception e2){
					 }
					 f.delete();
				 }
			 }
             // Reached only when no bytes arrived or the write failed.
             f = null;
         }
         return f;
     }

}
