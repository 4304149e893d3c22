// Stands in for PhotoView's PhotoView: an ImageView that shows its image fitted to the centre, then
// zoomed, panned and rotated by the matrix supp (about the view's centre) that setScale and a
// PhotoViewAttacher change.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	final Matrix supp = new Matrix();

	/**
	 * Touches need a PhotoViewAttacher here; the real PhotoView attaches one itself.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setScale(float scale) {
		supp.setScale(scale, scale);
		update();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	void update() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		float w = getWidth() / 2f, h = getHeight() / 2f;
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w * 2, h * 2), Matrix.ScaleToFit.CENTER);
		m.postTranslate(-w, -h);
		m.postConcat(supp);
		m.postTranslate(w, h);
		setImageMatrix(m);
	}
}
