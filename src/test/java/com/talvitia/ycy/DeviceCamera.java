package com.talvitia.ycy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talvitia.mmx.R;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's back and front cameras and the preview surface, where Robolectric has none: the
 * surface has its view's frame and comes up by up(), as the phone raises it once the screen is laid
 * out; a shot gives the JPEG held up to the lens (none: a picture that can't be read).
 */
public class DeviceCamera {
	/**
	 * The bytes the next shot delivers; empty gives a picture that can't be read.
	 */
	public static byte[] photo = new byte[0];

	/** A shot of one colour, landscape as the sensor gives it. */
	public static byte[] shot(int color) {
		// 800 by 600, wider than tall, as a sensor reports it.
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** The sizes the lens previews in. */
	static String previews;

	public static void up(Activity activity) {
		up(activity, "320x240,640x480");
	}

	/** up() with a lens that previews in these sizes only (e.g. none wider than the screen: no preview). */
	public static void up(Activity activity, String previews) {
		DeviceCamera.previews = previews;
		// A new CameraInfo faces back by default; only the front one needs setting.
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera id 0 is the back lens, 1 the front.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.cameraView);
		// Only the callbacks the activity has already added are told, so this must run after its
		// setup.
		for (SurfaceHolder.Callback c : ((Surface) Shadow.extract(view)).holder.getCallbacks())
			c.surfaceCreated(view.getHolder());
	}

	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		/** The camera that took the last shot. */
		public static Lens last;

		@Override
		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			// The key that getSupportedPreviewSizes parses, as comma-separated widthxheight pairs.
			parameters.set("preview-size-values", previews);
			return parameters;
		}

		/** A shot stops the preview, as the phone's camera does; without a preview it fails, as there. */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (!isPreviewing())
				throw new RuntimeException("takePicture failed");
			last = this;
			// The preview stops before the picture is delivered, so the screen must restart it for
			// another shot.
			stopPreview();
			// Only the JPEG callback fires; the shutter and raw callbacks never do, and the camera
			// argument is null.
			jpeg.onPictureTaken(photo, null);
		}
	}

	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		@RealObject
		SurfaceView view;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				// Measured on every call, so the frame follows the view's size after layout.
				return new Rect(0, 0, view.getWidth(), view.getHeight());
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			// Always the same holder, so the callbacks the activity adds are the ones up() fires.
			return holder;
		}
	}
}
