/*
 * Rounds the sensor's orientation to the nearest quarter turn and stores it in
 * CameraVideo.displayRotation for thumbnail rotation, ignoring readings while no camera is open.
 */
package com.ksyun.family.camera.video;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * 方向监听事件
 * 
 */
class VideoOrientationListener extends OrientationEventListener {
	final CameraVideo video;
	public VideoOrientationListener(CameraVideo video,Context context) {
		super(context);
		this.video = video;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (video.camera != null) {
			int rotate = 0;
			// E.g. 30 or 330 give 0, 100 gives 90, 200 gives 180 and 300 gives 270.
			// ORIENTATION_UNKNOWN (-1) matches no branch and yields 0.
			if ((orientation >= 0 && orientation < 45)
					|| (orientation >= 360 || orientation > 315)) {
				rotate = 0;
			} else if (orientation >= 45 && orientation < 135) {
				rotate = 90;
			} else if (orientation >= 135 && orientation < 225) {
				rotate = 180;
			} else if (orientation >= 225 && orientation <= 315) {
				rotate = 270;
			}
			video.displayRotation = rotate;
		}
	}

}
