/*
 * Builds an emotion image on the device by pasting a head bitmap onto template images: for a GIF
 * template each frame is downloaded, composed and added to a GIF encoder, otherwise one still
 * image is composed and saved as PNG. doInBackground reports per-frame progress through
 * TaskListener2 and delivers a DataResult whose result string is JSON with ErrCode and either
 * EmotionPath or ErrMsg, with the caller's index as data on success. composeEmotion does the
 * placement, GetLocationFromJson reads four anchor points from a transRect string, and downImage
 * caches template files by URL hash.
 */
package com.talvitia.ycy.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talvitia.utils.BitmapUtil;
import com.talvitia.utils.MD5Util;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.domain.GifImageFrame;
import com.talvitia.ycy.utils.AnimatedGifEncoder;
import com.talvitia.ycy.vo.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MakeEmotionLocalTask extends AsyncTask<Object, Integer, DataResult> {
	private TaskListener2 listener;

	public void setTaskListener2(TaskListener2 l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(Object... params) {
		DataResult result = new DataResult();
		try {
			// params order: index (Integer, echoed in progress and data), head image path, head
			// rectangle JSON with numeric left, top, right and bottom, then the Emotion; a wrong
			// type or missing entry ends in the catch with state -1.
			int index = (Integer) params[0];
			String headFile = (String) params[1];
			String headRectJson = (String) params[2];
			Emotion emt = (Emotion) params[3];
			// headRect is the rectangle inside the head bitmap that composeEmotion scales with the
			// head and centers on the target area.
			JSONObject _rect = new JSONObject(headRectJson);
			RectF headRect = new RectF();
			headRect.left = (float) _rect.getDouble("left");
			headRect.top = (float) _rect.getDouble("top");
			headRect.right = (float) _rect.getDouble("right");
			headRect.bottom = (float) _rect.getDouble("bottom");

			// An empty imageUrl2 or one ending in ".gif" takes the frame-by-frame GIF path; any
			// other URL is treated as a single still template.
			String destUrl = emt.getImageUrl2();
			//gif处理
			if (StringUtil.isEmptyOrNull(destUrl) || destUrl.endsWith(".gif")) {
				// 生成文件名
				String path = Environment.getExternalStorageDirectory() + Global.getInstance().getTmpDir();
				// The name is the MD5 of the head file path joined with the emotion id, so making
				// the same emotion from the same head file again writes to the same tmp path.
				String filename = MD5Util.getMD5String(headFile + emt.getId());
				String outfile = path + filename + ".gif";
				List<GifImageFrame> frames = JsonUtil.getGifImageFrames(new JSONArray(emt.getFrames()));
				int delay = 50;
				// Delay in ms is 50 by default, else 1000 divided by the frame rate; e.g. rate 12
				// gives 83, which setDelay below stretches by 1.2 to round(99.6) = 100, while the
				// default 50 becomes 60.
				if(emt.getFrameRate()>0){delay = Math.round((1000 / emt.getFrameRate()));}
				AnimatedGifEncoder enc = new AnimatedGifEncoder();
				boolean started = enc.start(outfile);
				enc.setDelay(Math.round(delay * 1.2f));
				// composeEmotion fills each canvas with this same color, so areas covered by
				// neither head nor template carry the color given to setTransparent.
				enc.setTransparent(Color.rgb(254, 254, 254));
				enc.setRepeat(0);
				// lastloc carries the latest valid anchor points across frames, so a frame with no
				// transRect, or one that fails to parse, reuses the previous frame's position.
				Location loc, lastloc = null;
				int frameCount = 0;
				// The head bitmap is decoded once and shared by every frame, and is recycled only
				// after the loop.
				Bitmap headImg = BitmapUtil.getBitmapFromFile(headFile);
				for (int i = 0; i < frames.size(); i++) {
					GifImageFrame frm = frames.get(i);
					File file = null;
					// A frame whose template download fails adds nothing to the GIF but still
					// reaches the progress report.
					file = downImage(Global.getInstance().getImageUrl(frm.getImageUrl()));
					if (file != null) {
						if (!StringUtil.isEmptyOrNull(frm.getTransRect())) {
							try {
								// Points left empty in this frame's transRect are copied from
								// lastloc, so a frame only needs to give the points that moved.
								loc = GetLocationFromJson(frm.getTransRect(), lastloc);
								if (loc != null) {
									lastloc = loc;
								}
							} catch (Exception ex) {
								// keep the last known location
							}
						}
						// Until some frame has yielded a location, frames are dropped; continue
						// also skips this frame's progress report.
						if (lastloc == null) {
							continue;
						}
						try {
							// composeEmotion returns a new bitmap each call, recycled as soon as
							// the encoder has taken it; a frame that throws here is simply not
							// counted.
							Bitmap bit = composeEmotion(file.getPath(), lastloc, headImg, headRect);
							enc.addFrame(bit);
							bit.recycle();
							// frameCount counts frames actually added, not frames downloaded.
							frameCount++;
						} catch (Exception ex) {
							// frames that fail to compose are skipped
						}
					}

					// Sent once per frame that gets this far, so the second value reaches
					// frames.size() unless a frame was dropped by continue.
					publishProgress(frames.size(), i + 1, index);
				}
				headImg.recycle();
				// The GIF is only reported when at least one frame was written; otherwise an error
				// JSON is returned.
				if (frameCount > 0) {
					enc.finish();
					result.result = "{\"ErrCode\":0,\"EmotionPath\":\"" + outfile + "\"}";
					// The caller's index as data lets the listener tell which of several emotions
					// finished.
					result.data = index;
				} else {
					// The encoder's file, if it could be opened, is closed all the same.
					if (started)
						enc.finish();
					result.result = "{\"ErrCode\":-1,\"ErrMsg\":\"生成表情失败\"}";
				}
			} else {
				File file = downImage(Global.getInstance().getImageUrl(emt.getImageUrl2()));
				if (file != null) {
					Location loc = null;
					// With no earlier location to fall back on, an empty transRect gives null and
					// the error JSON below, while an empty single point stays null and makes
					// composeEmotion throw, ending in state -1.
					loc = GetLocationFromJson(emt.getTransRect(), null);
					if (loc != null) {
						Bitmap headImg = BitmapUtil.getBitmapFromFile(headFile);
						Bitmap bit = composeEmotion(file.getPath(), loc, headImg, headRect);
						headImg.recycle();
						File outfile = ImageManager.saveToTmp(bit, Bitmap.CompressFormat.PNG);
						// The File goes into the JSON through its string form, which is its path.
						result.result = "{\"ErrCode\":0, \"EmotionPath\":\"" + outfile + "\"}";
						result.data = index;
					} else {
						result.result = "{\"ErrCode\":-1,\"ErrMsg\"=\"位置参数不正确\"}";
					}
				} else {
					result.result = "{\"ErrCode\":-1,\"ErrMsg\":\"下载图片失败\"}";
				}
			}
		} catch (Exception e) {
			// Any uncaught failure discards what was built so far and returns a fresh DataResult
			// with only state set to -1.
			Log.e("YCY", e.getMessage(), e);
			result = new DataResult();
			result.state = -1;
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values: frame count, frames done, emotion index
		if (this.listener != null) {
			// Called on the UI thread for each publishProgress above.
			this.listener.onProgress(values[0], values[1], values[2]);
		}
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (this.listener != null) {
			this.listener.onComplete(result);
		}
	}

	/**
	 * Draws bmpHead, rotated and scaled, so that its headRect is centered in the box spanned by
	 * loc's four points, then draws the template from filePath over it, returning a new bitmap the
	 * size of the template. A null point in loc makes this throw.
	 */
	public static Bitmap composeEmotion(String filePath, Location loc, Bitmap bmpHead, RectF headRect) throws Exception {
		PointF leftPt = loc.leftPt;
		PointF topPt = loc.topPt;
		PointF rightPt = loc.rightPt;
		PointF bottomPt = loc.bottomPt;
		// 计算头像角度
		Bitmap _bmpHead = bmpHead;
		// Rotation happens only when the left and right points differ in height; the angle is
		// atan2 of their offset in degrees, e.g. left (100,200) and right (200,300) give 45.
		if (leftPt.y != rightPt.y) {
			double angel = Math.atan2(rightPt.y - leftPt.y, rightPt.x - leftPt.x) * 180 / Math.PI;
			_bmpHead = com.talvitia.ycy.utils.BitmapUtil.rotateBitmap(_bmpHead, (float) angel);
		}
		// 计算怪脸坐标
		float left = leftPt.x;
		float top = topPt.y;
		float height = bottomPt.y - topPt.y;
		float width = rightPt.x - leftPt.x;
		// The scale makes headRect's height equal the target's top-to-bottom height: a target
		// height of 120 with a headRect height of 60 gives scale 2, so a 100x80 head becomes
		// 200x160.
		float scale = height / headRect.height();
		Bitmap scaledHead = Bitmap.createScaledBitmap(_bmpHead, (int) (_bmpHead.getWidth() * scale), (int) (_bmpHead.getHeight() * scale), true);
		// Only the rotated intermediate made here is recycled at this step; the caller's original
		// is not.
		if (_bmpHead != bmpHead) {
			_bmpHead.recycle();
		}
		_bmpHead = scaledHead;
		RectF _headRect = new RectF(headRect.left * scale, headRect.top * scale, headRect.right * scale, headRect.bottom * scale);
		// 计算头像中心点坐标
		float headCenterX = _headRect.left + _headRect.width() / 2;
		float headCenterY = _headRect.top + _headRect.height() / 2;
		// 计算位置中心点坐标
		float posCenterX = left + width / 2;
		float posCenterY = top + height / 2;

		// Places the scaled headRect's center on the box center, shifted 5 px right; e.g. box
		// center (150,260) and headRect center (80,70) give x = 75 and y = 190.
		float x = posCenterX - headCenterX + 5;
		// Clamping to 0 keeps the head's top-left on the canvas, which moves the head off-center
		// when the box lies near the left or top edge.
		if (x < 0)
			x = 0;
		float y = posCenterY - headCenterY;
		if (y < 0)
			y = 0;

		RectF newdestRect = new RectF(x, y, x + _bmpHead.getWidth(), y + _bmpHead.getHeight());
		Paint bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitPaint.setDither(true);
		PorterDuffXfermode mode = new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_OVER);
		bitPaint.setXfermode(mode);

		// 开始合成
		Bitmap destImg = BitmapUtil.getBitmapFromFile(filePath);
		// The output takes the template's size; ARGB_4444 uses half the memory of ARGB_8888 at
		// lower color depth.
		Bitmap bitmap = Bitmap.createBitmap(destImg.getWidth(), destImg.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(bitmap);
		// Order matters: background fill, then head, then template drawn over it, so the head
		// shows only where the template is transparent.
		c.drawColor(Color.rgb(254, 254, 254));
		c.drawBitmap(_bmpHead, new Rect(0, 0, _bmpHead.getWidth(), _bmpHead.getHeight()), newdestRect, bitPaint);
		// The scaled head is freed once drawn; at scale 1 createScaledBitmap may return its source,
		// so without a rotation this can free the caller's bitmap as well.
		_bmpHead.recycle();
		_bmpHead = null;
		c.drawBitmap(destImg, 0, 0, bitPaint);
		destImg.recycle();
		return bitmap;
	}

	/**
	 * Parses transrect, a JSON object whose left, top, right and bottom values are "x,y" strings,
	 * e.g. "left":"10, 20" gives leftPt (10,20); an empty value copies that point from last, and
	 * with last null the point stays null. Returns null for an empty transrect and for any parse
	 * error, such as a missing key, a value without a comma, or a null point in last.
	 */
	public Location GetLocationFromJson(String transrect, Location last) {
		Location location = null;
		boolean hasRect = !StringUtil.isEmptyOrNull(transrect);
		try {
			if (hasRect) {
				location = new Location();
				JSONObject _rect = new JSONObject(transrect);
				String _left = _rect.getString("left");
				if (!StringUtil.isEmptyOrNull(_left)) {
					String[] _lt = _left.split(",");
					location.leftPt = new PointF(Float.parseFloat(_lt[0].trim()), Float.parseFloat(_lt[1].trim()));
				} else if (last != null) {
					location.leftPt = new PointF(last.leftPt.x, last.leftPt.y);
				}

				String _top = _rect.getString("top");
				if (!StringUtil.isEmptyOrNull(_top)) {
					String[] _lt = _top.split(",");
					location.topPt = new PointF(Float.parseFloat(_lt[0].trim()), Float.parseFloat(_lt[1].trim()));
				} else if (last != null) {
					location.topPt = new PointF(last.topPt.x, last.topPt.y);
				}
				String _right = _rect.getString("right");
				if (!StringUtil.isEmptyOrNull(_right)) {
					String[] _lt = _right.split(",");
					location.rightPt = new PointF(Float.parseFloat(_lt[0].trim()), Float.parseFloat(_lt[1].trim()));
				} else if (last != null) {
					location.rightPt = new PointF(last.rightPt.x, last.rightPt.y);
				}
				String _bottom = _rect.getString("bottom");
				if (!StringUtil.isEmptyOrNull(_bottom)) {
					String[] _lt = _bottom.split(",");
					location.bottomPt = new PointF(Float.parseFloat(_lt[0].trim()), Float.parseFloat(_lt[1].trim()));
				} else if (last != null) {
					location.bottomPt = new PointF(last.bottomPt.x, last.bottomPt.y);
				}
			}
		} catch (Exception ex) {
			location = null;
		}
		return location;
	}

	/**
	 * Four anchor points in template pixels; any of them may be null when a value was empty and no
	 * earlier location existed.
	 */
	private class Location {
		public PointF leftPt;
		public PointF topPt;
		public PointF rightPt;
		public PointF bottomPt;
	}

	/**
	 * Returns the cached template file for imgUrl, downloading it first when absent, and null on a
	 * non-200 status, a request error or a failed write. A URL with no '.' makes substring throw,
	 * which the caller's outer catch turns into state -1.
	 */
	private File downImage(String imgUrl) {
		String path = Environment.getExternalStorageDirectory() + Global.getInstance().getCacheDir();
		File dir = new File(path); 
		if(!dir.exists()) dir.mkdirs(); 
		String fileext = imgUrl.substring(imgUrl.lastIndexOf('.'));
		String filename = path + MD5Util.getMD5String(imgUrl) + fileext;
		File dest = new File(filename);
		
		// An existing file is returned as is, with no request made.
		if (!dest.exists()) {
			byte[] imgdata = null;
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet getHttpRequest = new HttpGet(imgUrl);
			try {
				HttpResponse getHttpResponse = client.execute(getHttpRequest);// 执行请求并获取HttpResponse回应
				int statuscode = getHttpResponse.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == statuscode) {
					imgdata = EntityUtils.toByteArray(getHttpResponse.getEntity());
				} else {
					return null;
				}
			} catch (Exception e) {
				// A request exception only prints the trace; imgdata stays null, so the method
				// returns null below.
				e.printStackTrace();
			} finally {
				// The finally shuts the client down on every path, including the early return for
				// a non-200 status.
				client.getConnectionManager().shutdown();
			}
			
			if (null != imgdata) {
				FileOutputStream fous = null;
				try {
					// On a write failure the partial file is closed and removed, so that it is not
					// reused on the next call.
					dest.createNewFile();
					fous = new FileOutputStream(dest);
					fous.write(imgdata);
					fous.flush();
					fous.close();
				} catch (Exception ex) {
					Log.e("YCY", ex.getMessage(), ex);
					try {
						if (fous != null)
							fous.close();
					} catch (Exception ex2) {
					}
					dest.delete();
					return null;
				}
			} else {
				return null;
			}
		}
		return dest;
	}
}
