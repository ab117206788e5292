/*
 * Opens the camera off the main thread, then on the main thread either posts message 1007 to show
 * the preview or finishes the activity. The result is false only if openCamera throws past its own
 * catch.
 */
package com.ksyun.family.camera;

import android.os.AsyncTask;

import cn.sybedor.android.log.LogUtil;

import com.ksyun.family.R;

class InitCameraTask extends AsyncTask<Void, Void, Boolean> {

	final CameraActivity activity;

	InitCameraTask(CameraActivity activity) {
		super();
		this.activity = activity;
	}

	protected Boolean initCamera(Void... params) {
		try {
			activity.openCamera(activity.cameraId);
			return true;
		} catch (Exception e) {
			LogUtil.error(CameraActivity.TAG, "init camera error", e);
			return false;
		}
	}

	protected void handleInitResult(Boolean result) {
		// Runs the base onPostExecute before acting on the result.
		super.onPostExecute(result);
        // openCamera catches its own errors, so a failed open gives true with a null
        // camera. That finishes without the init_camera_error toast.
        if (activity.camera != null && result) {
        	activity.cameraHandler.sendEmptyMessage(1007);
        } else {
        	if (!result) {
        		activity.showToast(R.string.init_camera_error);
        	}
        	activity.finish();
        }
	}

	@Override
	protected Boolean doInBackground(Void[] params) {
		return initCamera(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleInitResult(result);
	}
}
