package com.talvitia.ycy.utils;

import android.hardware.Camera;

public class CameraUtil {

	/**
	 * The preview's display orientation in degrees for a display rotation (a Surface.ROTATION_*
	 * constant) and a camera.
	 */
	public static int getCameraDisplayOrientation(int rotation, Camera.CameraInfo info) {
		// ROTATION_0 to ROTATION_270 are 0 to 3; a back camera at 90° under ROTATION_90 gives 0.
		int degrees = rotation * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front camera's preview is mirrored
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}
}
