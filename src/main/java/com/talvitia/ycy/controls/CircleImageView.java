/*
 * Renders the drawable as a circle filled through a BitmapShader, then strokes a ring over the rim
 * when a border width is set. The constructor reads the three attributes once. onDraw rebuilds the
 * bitmap and shader on every pass and reuses one Paint for both fill and ring, switching its style
 * and shader in between.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talvitia.mmx.R;

/**
 * Draws its image centre-cropped into a circle, with an optional border (border_width,
 * border_color, border_overlay).
 */
public class CircleImageView extends ImageView {

	private int borderWidth;
	private int borderColor;
	private boolean borderOverlay;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		borderOverlay = a.getBoolean(R.styleable.CircleImageView_border_overlay, false);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d == null || w == 0 || h == 0) {
			return;
		}
		Bitmap bmp;
		if (d instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable) d).getBitmap();
		} else {
			// Drawables with no backing bitmap are rasterized at their intrinsic size. max(…, 1)
			// keeps the size at least 1x1, because drawables without an intrinsic size report -1,
			// which createBitmap rejects.
			bmp = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
			d.draw(new Canvas(bmp));
		}
		float r = Math.min(w, h) / 2f;
		// Without overlay the image shrinks by the border width so the ring sits outside it. With
		// overlay the ring covers the image's rim.
		float ir = borderOverlay ? r : r - borderWidth;
		// The shorter bitmap side is scaled to the circle's diameter. For example, a 200x100
		// bitmap with ir 40 gives 0.8, or 160x80, and the longer side is cropped.
		float scale = 2 * ir / Math.min(bmp.getWidth(), bmp.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((w - bmp.getWidth() * scale) / 2, (h - bmp.getHeight() * scale) / 2);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(m);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		canvas.drawCircle(w / 2f, h / 2f, ir, paint);
		if (borderWidth > 0) {
			// The shader must be cleared, or the ring would be painted with the image instead of
			// borderColor.
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			paint.setStrokeWidth(borderWidth);
			canvas.drawCircle(w / 2f, h / 2f, r - borderWidth / 2f, paint);
		}
	}
}
