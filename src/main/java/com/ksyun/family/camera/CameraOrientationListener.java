/*
 * Keeps CameraActivity's deviceRotation and displayRotation in step with how the device is held,
 * but only while a camera is open. Each sensor reading is rounded against the previous device
 * rotation and added to the screen rotation modulo 360. That sum becomes the display rotation,
 * using the camera's info on API 9 and up or a legacy rule below it.
 */
package com.ksyun.family.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.OrientationEventListener;

/**
 * 摄像头方向监听
 *
 */
class CameraOrientationListener extends OrientationEventListener {
	final CameraActivity activity;

	public CameraOrientationListener(CameraActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (activity.camera != null) {
			// ORIENTATION_UNKNOWN comes when the device lies flat, so the last rotations are kept.
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
				return;
			activity.deviceRotation = CameraUtil
					.roundOrientation(orientation, activity.deviceRotation);
			// E.g. device 270 plus display 180 gives 450 % 360 = 90.
			int dr = (activity.deviceRotation + CameraUtil.getDisplayRotation(activity)) % 360;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(activity.cameraId, info);
				activity.displayRotation = CameraUtil.computeRotation(info, dr);
			} else {
				activity.displayRotation = CameraUtil.computeLegacyRotation(dr);
			}
		}
	}
}
