/*
 * Carries out camera actions that CameraActivity posts as message codes, on the looper the handler
 * was created on. 1001 sets parameters, disables the shutter and starts autofocus; 1006 is the
 * focus timeout; 1007 reveals the controls, applies the flash mode and starts preview after init.
 */
package com.ksyun.family.camera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

class CameraHandler extends Handler {

	final CameraActivity activity;

	CameraHandler(CameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1001: {
			activity.state = CameraState.FOCUSING;
			activity.setPictureParameters();
			activity.shutterButton.setClickable(false);
			activity.camera.autoFocus(activity);
			break;
		}
		case 1002: {
			activity.switchCamera();
			break;
		}
		case 1003: {
			activity.cycleFlashMode(activity.camera);
			break;
		}
		case 1004: {
			activity.showPreview();
			break;
		}
		case 1005: {
			activity.setPictureParameters();
			activity.takePicture();
			break;
		}
		case 1006: {
			// Acts only if still focusing; a successful focus has already moved state on.
			if (activity.state == CameraState.FOCUSING) {
				activity.state = CameraState.SNAPSHOT_IN_PROGRESS;
				Log.w(CameraActivity.TAG, "check auto focus");
				activity.camera.cancelAutoFocus();
				activity.setPictureParameters();
				activity.takePicture();
			}
			break;
		}
		case 1007:{
			  activity.cameraTop.setVisibility(View.VISIBLE);
			  activity.bottomBar.setVisibility(View.VISIBLE);
			  activity.loadingView.setVisibility(View.GONE);
			  activity.initFlashMode(activity.camera);
			  activity.startPreview(activity.camera);
			  break;
		}
		}
	}

}
