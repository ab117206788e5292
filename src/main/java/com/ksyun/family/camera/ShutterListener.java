/*
 * Shutter callback passed to takePicture; it takes no action when the shutter fires.
 */
package com.ksyun.family.camera;

import android.hardware.Camera;

class ShutterListener implements Camera.ShutterCallback {

	final CameraActivity activity;

	ShutterListener(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onShutter() {
	}

}
