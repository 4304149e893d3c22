// Stands in for PhotoView's PhotoViewAttacher: takes the PhotoView's touches; one finger pans, two
// fingers zoom (between the minimum scale and 3) and, when rotatable, turn the image.
package uk.co.senab.photoview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class PhotoViewAttacher implements View.OnTouchListener {
	private final PhotoView view;
	private float minScale = 1f;
	private boolean rotatable;
	private float lastX, lastY, lastDist, lastAngle;

	public PhotoViewAttacher(PhotoView view) {
		this.view = view;
		view.setOnTouchListener(this);
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}

	public void setMinimumScale(float minScale) {
		this.minScale = minScale;
	}

	/** The view as shown, image and background, in a new bitmap of the view's size. */
	public Bitmap getVisibleRectangleBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * No double-tap zoom, fling or edge clamping here; PhotoView's attacher has all three.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		int action = e.getActionMasked(), n = e.getPointerCount();
		if (action == MotionEvent.ACTION_POINTER_UP && n == 2)
			n = 1;
		// A lifted finger leaves the other one as the first pointer.
		int i = action == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == 0 ? 1 : 0;
		float x = e.getX(i), y = e.getY(i), dist = 0, angle = 0;
		if (n > 1) {
			float dx = e.getX(1) - x, dy = e.getY(1) - y;
			dist = (float) Math.hypot(dx, dy);
			angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			x += dx / 2;
			y += dy / 2;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			float[] s = new float[9];
			view.supp.getValues(s);
			float scale = (float) Math.hypot(s[0], s[3]), fx = x - view.getWidth() / 2f, fy = y - view.getHeight() / 2f;
			view.supp.postTranslate(x - lastX, y - lastY);
			if (n > 1 && lastDist > 0) {
				float k = Math.max(minScale / scale, Math.min(3f / scale, dist / lastDist));
				view.supp.postScale(k, k, fx, fy);
				if (rotatable)
					view.supp.postRotate(angle - lastAngle, fx, fy);
			}
			view.update();
		}
		lastX = x;
		lastY = y;
		lastDist = dist;
		lastAngle = angle;
		return true;
	}
}
