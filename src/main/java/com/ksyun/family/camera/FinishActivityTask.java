/*
 * Releases CameraActivity's camera off the main thread. Back on the main thread, it finishes the
 * activity only when the release reports success and finishOnSuccess was set.
 */
package com.ksyun.family.camera;

import android.os.AsyncTask;

/**
 * 完成当前页面
 * 
 */
class FinishActivityTask
		extends
		AsyncTask<Void, Void, Boolean> {

	final CameraActivity activity;

	public FinishActivityTask(CameraActivity activity,
			boolean finishOnSuccess) {
		super();
		this.activity = activity;
		this.finishOnSuccess = finishOnSuccess;
	}

	private boolean finishOnSuccess = false;

	@Override
	protected Boolean doInBackground(Void... params) {
		return activity.releaseCamera();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result && finishOnSuccess) {
			activity.finish();
		}
	}

}
