/*
 * Raw picture callback passed to takePicture; it ignores the data it receives.
 */
package com.ksyun.family.camera;

import android.hardware.Camera;

class EmptyPictureListener implements Camera.PictureCallback {

	final CameraActivity activity;
	
	EmptyPictureListener(CameraActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
	}

}
