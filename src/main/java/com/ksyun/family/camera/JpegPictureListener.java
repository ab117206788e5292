/*
 * Hands each non-null JPEG from a capture to a new SavePhotoTask; null data is ignored.
 */
package com.ksyun.family.camera;

import android.hardware.Camera;

class JpegPictureListener implements Camera.PictureCallback {
	
	final CameraActivity activity;

	JpegPictureListener(CameraActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (data != null) {
			new SavePhotoTask(activity, data).execute();
		}

	}

}
